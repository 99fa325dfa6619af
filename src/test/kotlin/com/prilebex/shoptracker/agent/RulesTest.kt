/*
 * Checks rules the screens rest on, with no UI or backend. It covers how much of a sold line can
 * still come back and what that refunds, the dates each Period spans, and when a catalogue line
 * counts as low, out of stock or losing money. Values are built by hand so each assertion traces
 * to the numbers given.
 */
package com.prilebex.shoptracker.agent

import com.prilebex.shoptracker.agent.data.Payment
import com.prilebex.shoptracker.agent.data.Sale
import com.prilebex.shoptracker.agent.data.SaleLine
import com.prilebex.shoptracker.agent.ui.screens.CatalogueItem
import com.prilebex.shoptracker.agent.ui.screens.CountLine
import com.prilebex.shoptracker.agent.ui.screens.comingLines
import com.prilebex.shoptracker.agent.ui.screens.marginNotice
import com.prilebex.shoptracker.agent.ui.screens.refundOf
import com.prilebex.shoptracker.agent.ui.screens.take
import com.prilebex.shoptracker.agent.ui.theme.Period
import com.prilebex.shoptracker.agent.ui.theme.Span
import com.prilebex.shoptracker.agent.ui.theme.span
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.DayOfWeek
import java.time.LocalDate

/** The rules the jobs rest on, without a screen. */
class RulesTest {
    @Test fun whatCanComeBackIsWhatWasSoldLessWhatIsBackAndTheRefundFollowsIt() {
        val sale = Sale("S-1", "T-1", "09:00", 50.0, false,
            listOf(SaleLine(1, "Soap", 5.0, 4.0, 2.0), SaleLine(2, "Oil", 1.0, 30.0, 1.0)), listOf(Payment("cash", 50.0)))
        // Soap sold 5 with 2 already back leaves 3 that can come back. Oil sold 1 with 1 back
        // leaves 0.
        val (soap, oil) = comingLines(sale)
        assertEquals(3.0, soap.canTake, 0.0)
        // take clamps the amount asked into 0..canTake: 7 becomes 3, and −1 becomes 0.
        assertEquals(3.0, soap.take(7.0).taking, 0.0)
        assertEquals(0.0, soap.take(-1.0).taking, 0.0)
        assertEquals(0.0, oil.take(1.0).taking, 0.0)
        // The refund sums units taken times unit price: 2 soap at 4.0 is 8.0, and oil adds nothing
        // because none of it can be taken.
        assertEquals(8.0, refundOf(listOf(soap.take(2.0), oil.take(1.0))), 0.0)
    }

    @Test fun rangesRunFromTheirFirstDayToTodayAndCustomEndsMoveOneAtATime() {
        val today = LocalDate.now()
        assertEquals(today.toString() to today.toString(), Period.Today.span().range())
        // Today spans a single day, Week starts on this week's Monday, and LastMonth runs from the
        // first to the last day of the previous month.
        assertEquals(today.with(DayOfWeek.MONDAY).toString(), Period.Week.span().range().first)
        val lastMonth = today.minusMonths(1)
        assertEquals(lastMonth.withDayOfMonth(1).toString() to lastMonth.withDayOfMonth(lastMonth.lengthOfMonth()).toString(),
            Period.LastMonth.span().range())
        val custom = Period.Today.span().withStart("2026-01-05").withEnd("2026-01-09")
        assertEquals("2026-01-05" to "2026-01-09", custom.range())
        // Moving an end makes a span count as narrowed for its period; a span built straight from
        // a period does not.
        assertTrue(custom.isNarrowed(Period.Today))
        assertFalse(Span(Period.Month).isNarrowed(Period.Month))
    }

    @Test fun aLineIsLowAtItsReorderLevelAndLosingWhenItCostsAsMuchAsItSells() {
        val item = { stock: Int, reorder: Int -> CatalogueItem(1, "Oil", "OIL", null, null, null, 50.0, 40.0, stock, reorder) }
        assertTrue(item(6, 6).low)
        assertFalse(item(7, 6).low)
        // Stock at the reorder level is low, one above it is not, and empty stock is both out and
        // low. With reorder 0, an empty line is not low.
        assertTrue(item(0, 6).out && item(0, 6).low)
        assertFalse(item(0, 0).low)
        // Margin is (50 − 40) / 50 = 20%.
        assertEquals(20.0, item(1, 0).marginPct, 1e-9)
        assertTrue(marginNotice(50.0, 40.0, -25.0).contains("loses"))
        // diff is counted minus expected: 8 − 10 = −2. With no count given, diff is 0.
        assertEquals(-2, CountLine("Oil", 10, 8).diff)
        assertEquals(0, CountLine("Oil", 10).diff)
    }
}
