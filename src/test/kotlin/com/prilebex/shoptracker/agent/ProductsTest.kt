/*
 * Drives the Products screen against the backend, signed in through a saved session for the seeded
 * owner. It covers the list's order, search and out-of-stock filter, a product's figures, adding,
 * offline editing, bulk price breaks and stock counts. Each step taps or types by visible text, so
 * these labels are what the screens must show. Two tests set a German default locale to check
 * decimals with a comma, and the @After puts US back.
 */
package com.prilebex.shoptracker.agent

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import device.BarcodeScanner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

@OptIn(ExperimentalTestApi::class)
class ProductsTest : AppTest() {

    @Test fun theListPutsLowLinesFirstSearchesAndFilters() {
        savedSession("owner@chanda.test")
        app {
            tap("Products")
            see("Bath Soap")
            val top = { n: String -> onAllNodes(hasText(n, substring = true)).onFirst().fetchSemanticsNode().boundsInRoot.top }
            // A smaller top is higher on screen, so this expects Coca-Cola above Cooking Oil, and
            // Cooking Oil above Bath Soap. The test name calls this putting low lines first.
            assertTrue(top("Cooking Oil 2L") < top("Bath Soap") && top("Coca-Cola 500ml") < top("Cooking Oil 2L"))
            tap("Out of stock")
            see("COKE-500 · out of stock", substring = true)
            assertEquals(0, onAllNodes(hasText("Cooking Oil 2L")).fetchSemanticsNodes().size)
            // The second tap turns the out-of-stock filter off again, so the search below runs
            // over the whole list.
            tap("Out of stock")
            type("Products", "soap")
            see("SOAP-1 · 40 left", substring = true)
            assertEquals(0, onAllNodes(hasText("Coca-Cola 500ml")).fetchSemanticsNodes().size)
            tap("Bath Soap")
            see("Where the stock went")
        }
    }

    @Test fun aProductShowsItsFiguresAndBulkPricesWhereTheBranchUsesThem() {
        savedSession("owner@chanda.test")
        app {
            tap("Products")
            tap("Mealie Meal Breakfast 25kg")
            see("K2,220.00")
            see("6001234000017")
            see("Groceries")
            see("Bulk prices · 1")
        }
    }

    @Test fun aNewProductIsHeldUntilItHasABarcodeThenSaved() {
        savedSession("owner@chanda.test")
        app {
            tap("Products")
            tap("Add a product")
            type("Name", "Sugar 2kg")
            type("Sells for", "48")
            type("Costs", "40")
            type("In stock now", "10")
            tap("Not filed")
            tap("Groceries")
            // Save stays disabled while the form has no barcode, even though every other field is
            // filled.
            onAllNodes(hasText("Save the product") and hasClickAction()).onFirst().assertIsNotEnabled()
            tap("Scan")
            see("Point the camera at the barcode")
            // The scanner is fed a code with spaces, and the next line expects it shown as digits
            // only.
            BarcodeScanner.feed("6009 001 002")
            see("6009001002")
            tap("Save the product")
            see("Sugar 2kg")
            see("6009001002 · 10 left", substring = true)
        }
    }

    @Test fun anEditMadeOfflineWaitsAndGoesWhenTheAppComesBack() {
        savedSession("owner@chanda.test")
        var port = 0
        app { app ->
            tap("Products")
            tap("Cooking Oil 2L")
            tap("Edit this product")
            // The port is kept so the backend can come back on the same address the app saved in
            // prefs.
            port = backend.baseUrl.substringAfterLast(':').toInt()
            backend.stop()
            type("Sells for", "99")
            tap("Save changes")
            see("Waiting to send")
            backend.start(port)
            // Pausing then resuming the activity is what is expected to send the queued edit.
            // After that the new price shows and no "Waiting to send" mark is left.
            app.pause().resume()
            see("K99.00")
            assertEquals(0, onAllNodes(hasContentDescription("Waiting to send")).fetchSemanticsNodes().size)
        }
    }

    @Test fun bulkPricesThatClashAreHeldAndSavedOnesReplaceTheBreaks() {
        savedSession("owner@chanda.test")
        app {
            tap("Products")
            tap("Mealie Meal Breakfast 25kg")
            tap("Bulk prices · 1")
            tap("Add another break")
            type("Qty 1", "10")
            type("Price 1", "170")
            // Giving the new break quantity 10 brings up the clash message. Changing it to 20 on
            // the next step is expected to clear the clash so the breaks can be saved.
            see("Two breaks start at the same quantity.")
            type("Qty 1", "20")
            // Key by key, as a till keyboard types it, on a phone that writes decimals with a comma.
            Locale.setDefault(Locale.GERMANY)
            onAllNodes(hasContentDescription("Price 1") and hasSetTextAction()).onFirst().run {
                performTextClearance()
                "17.5".forEach { performTextInput("$it") }
                // The field must keep the point as typed under the German locale. The saved break
                // then shows as 17.50.
                assert(hasText("17.5"))
            }
            tap("Save the bulk prices")
            // The button now counts two breaks, which shows the saved pair replaced the breaks the
            // product had.
            tap("Bulk prices · 2")
            see("17.50")
        }
    }

    @Test fun aProductEditedOnAPhoneThatWritesDecimalsWithACommaKeepsItsPrices() {
        Locale.setDefault(Locale.GERMANY)
        savedSession("owner@chanda.test")
        app {
            tap("Products")
            tap("Mealie Meal Breakfast 25kg")
            tap("Edit this product")
            tap("Save changes")
            see("Saved, Mealie Meal Breakfast 25kg")
            // Saving unchanged under a comma locale must leave the price reading K150.00.
            see("K150.00")
        }
    }

    /**
     * Locale.setDefault is process-wide, so without this a German default set in one test would
     * carry into the next.
     */
    @After fun backToTheTestLocale() = Locale.setDefault(Locale.US)

    @Test fun stockCameInACountAndTheirHistory() {
        savedSession("owner@chanda.test")
        app {
            tap("Products")
            tap("Cooking Oil 2L")
            tap("Stock came in")
            type("How many came in", "12")
            tap("Add to stock")
            see("K1,425.00")
            tap("Correct the stock count")
            type("Counted on the shelf", "14")
            // Expected 15 after 12 came in means 3 were on hand before, so counting 14 gives a
            // difference of 14 − 15 = −1, recorded as Damaged.
            see("Expected 15 · difference -1")
            tap("Damaged")
            tap("Save the count")
            tap("Where the stock went")
            see("Came in", substring = true)
            see("Counted", substring = true)
        }
    }
}
