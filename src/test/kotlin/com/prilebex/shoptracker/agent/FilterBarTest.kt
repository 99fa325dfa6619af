/*
 * Tests FilterBar on its own, hosted by runComposeUiTest, with the Filters value held in Compose
 * state that onChange writes back, so each assertion reads what the bar last handed out. The sheet
 * opens from the node described "Filters". Choices are tapped by their text, and the test expects
 * picks to stay inside the sheet until "Show these" hands them on.
 */
package com.prilebex.shoptracker.agent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.prilebex.shoptracker.agent.ui.theme.FilterBar
import com.prilebex.shoptracker.agent.ui.theme.FilterGroup
import com.prilebex.shoptracker.agent.ui.theme.Filters
import com.prilebex.shoptracker.agent.ui.theme.Period
import com.prilebex.shoptracker.agent.ui.theme.Span
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class FilterBarTest : AppTest() {
    @Test fun theSheetChoosesClearsAGroupAndClearsEverything() = runComposeUiTest {
        val groups = listOf(FilterGroup("cat", "Category", listOf("Drinks", "Soap")), FilterGroup("sup", "Supplier", listOf("Zambeef")))
        var filters by mutableStateOf(Filters(Span(Period.Week)))
        setContent { FilterBar(filters, groups, onChange = { filters = it }) }
        // Kept as a lambda because the sheet is opened twice: once to choose and once to clear
        // everything.
        val openSheet = { onAllNodes(hasContentDescription("Filters") and hasClickAction()).onFirst().performClick() }
        openSheet()
        tap("Drinks")
        tap("Soap")
        tap("Zambeef")
        see("2 of 2")
        // The expected value on the next assert keeps only sup to Zambeef, so this Clear is
        // expected to empty the Category group alone and leave Supplier as picked.
        tap("Clear")
        see("1 of 1")
        tap("Show these")
        assertEquals(Filters(Span(Period.Week), mapOf("sup" to setOf("Zambeef"))), filters)
        see("Showing only some of the list.")
        openSheet()
        tap("Clear everything")
        assertEquals(Filters(Span(Period.Week)), filters)
    }
}
