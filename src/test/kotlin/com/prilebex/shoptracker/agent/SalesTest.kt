/*
 * Drives the Sales screen as signed-in users. It covers the list and its total for a chosen range,
 * a sale still in the outbox, voiding, a return approved by PIN, printing a receipt and closing
 * the day, including a branch that closes by category. The counts and kwacha totals expected here
 * come from the backend's seeded sales.
 */
package com.prilebex.shoptracker.agent

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.prilebex.shoptracker.agent.ui.theme.Period
import com.prilebex.shoptracker.agent.ui.theme.span
import device.ReceiptPrinter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

@OptIn(ExperimentalTestApi::class)
class SalesTest : AppTest() {
    @Test fun theListShowsTheChosenRangeAndAQueuedSaleSaysItIsNotSent() {
        // The outbox is written to prefs before launch as a queued POST, so the app opens holding
        // a sale it has not sent yet.
        prefs.edit().putString("outbox", """[{"method":"POST","path":"/sales","body":{"ref":"L-7","total":12,"time":"12:00","items":1}}]""").commit()
        savedSession("owner@chanda.test")
        app { app ->
            see("3 sales · K421.00 taken")
            tap("L-7")
            see("This one has not reached Horizon yet", substring = true)
            tap("Last 90 days")
            see("6 sales · K2,486.00 taken")
            tap("Today")
            see("3 sales · K421.00 taken")
            // What DateFilter hands on for dates picked by hand.
            app.get().store.readSalesOver(Period.Today.span().withStart(LocalDate.now().minusDays(3).toString()))
            see("5 sales · K2,296.00 taken")
        }
    }

    @Test fun theOwnerVoidsASaleWithABranchReason() {
        savedSession("owner@chanda.test")
        app {
            tap("S-1002")
            see("Mobile money")
            see("K51.00")
            tap("Void this sale")
            tap("Rung up twice")
            tap("Void it")
            see("The sale is void.")
            // Voiding S-1002 takes its K51.00 out of the total: 421 − 51 = 370.
            see("2 sales · K370.00 taken")
            // What the void put back on the shelf shows without a resume, once the word on it has gone.
            mainClock.advanceTimeBy(10_000)
            tap("Products")
            see("COKE-500 · 3 left", substring = true)
        }
    }

    @Test fun aCashierTakesAReturnOnceWithTheirPin() {
        savedSession("cashier@chanda.test")
        app {
            tap("S-1001")
            // A cashier's session offers no Void on the sale.
            assertEquals(0, onAllNodes(hasText("Void this sale")).fetchSemanticsNodes().size)
            tap("Take a return")
            see("Sold 2 · 0 back", substring = true)
            tap("+")
            tap("+")
            tap("+")
            tap("Damaged")
            type("PIN", "1111")
            tap("Refund K370.00")
            see("That PIN is not right.")
            type("PIN", "4321")
            // A second tap before the answer sends the same key, and the server takes it once.
            onAllNodes(hasText("Refund K370.00") and hasClickAction()).onFirst().performClick().performClick()
            see("All back already")
            assertEquals(0, onAllNodes(hasText("can still come back", substring = true)).fetchSemanticsNodes().size)
            type("Sale reference", "S-9999")
            tap("Find the sale")
            see("No sale with that reference", substring = true)
        }
    }

    @Test fun theReceiptPrintsWithTheShopsNameAndPhone() {
        savedSession("owner@chanda.test")
        app {
            tap("S-1001")
            tap("Receipt")
            tap("Print")
            see("Sent to the printer.")
            // Advancing 10 seconds clears the printer message, so the second Print shows it again.
            // ReceiptPrinter.printed keeps each printed text, and the last one is checked.
            mainClock.advanceTimeBy(10_000)
            assertEquals(0, onAllNodes(hasText("Sent to the printer.")).fetchSemanticsNodes().size)
            tap("Print")
            see("Sent to the printer.")
            val printed = ReceiptPrinter.printed.last()
            assertTrue(printed, "Chanda General Store" in printed && "0977123456" in printed && "S-1001" in printed)
        }
    }

    @Test fun theDayIsRecordedAndLoadsBackAsTheDaysStanding() {
        savedSession("owner@chanda.test")
        app {
            tap("Close the day")
            see("Nothing recorded for this day yet.")
            type("Cash", "300")
            type("Bank", "121")
            type("Note", "Till counted at six")
            tap("Record the day")
            // Recording the day returns to the sales list. Reopening the day then shows the
            // amounts just entered.
            see("S-1001")
            tap("Close the day")
            see("Already recorded: cash K300.00, bank K121.00, other K0.00")
            tap("Earlier")
            // Earlier moves to the previous day, which has no record.
            see("Nothing recorded for this day yet.")
        }
    }

    @Test fun aBranchThatClosesByCategoryRecordsTheCashOfEach() {
        savedSession("owner@chanda.test")
        app {
            tap("Switch branch")
            tap("Kamwala Market")
            see("1 sale · K170.00 taken")
            tap("Close the day")
            type("Cash for Produce", "60")
            type("Cash for Grains", "110")
            tap("Record the day")
            tap("Close the day")
            // The per-category cash of 60 and 110 is expected to be stored as cash K170.00.
            see("Already recorded: cash K170.00, bank K0.00, other K0.00")
        }
    }
}
