/*
 * Checks the signed-in shell: switching branch, writes queued in the outbox, a paused shop,
 * refresh on resume, and the in-app update flow. Tests share AppTest's backend and prefs. Pausing
 * then resuming the activity is treated as the app coming back, so several tests use it to send
 * queued writes or reload data.
 */
package com.prilebex.shoptracker.agent

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@OptIn(ExperimentalTestApi::class)
class ShellTest : AppTest() {
    @Test fun switchingBranchLoadsThatBranchAndWhatItOffers() {
        savedSession("owner@chanda.test")
        app {
            see("2 sales · K421.00 taken")
            tap("Switch branch")
            see("Stall · takes Cash")
            tap("Kamwala Market")
            see("1 sale · K170.00 taken")
            tap("Products")
            tap("Rice 5kg")
            see("Where the stock went")
            // This branch's product has no bulk prices button.
            assertEquals(0, onAllNodes(hasText("Set bulk prices")).fetchSemanticsNodes().size)
        }
    }

    @Test fun writesWaitingToSendShowUntilTheyAreSent() {
        // A queued product write that renames product 4 to Bath Soap Large. It shows as waiting
        // until the resume sends it, and then the new name is listed.
        prefs.edit().putString("outbox", """[{"method":"POST","path":"/products","body":{"branch":1,"id":4,"name":"Bath Soap Large",
            "sku":"SOAP-1","barcode":"","price":16,"cost":9,"stock":40,"reorderAt":10,"categoryId":3}}]""").commit()
        savedSession("owner@chanda.test")
        app { app ->
            see("Waiting to send")
            app.pause().resume()
            tap("Products")
            see("Bath Soap Large")
            assertEquals(0, onAllNodes(hasContentDescription("Waiting to send")).fetchSemanticsNodes().size)
        }
    }

    @Test fun aStalledShopShowsWhyEvenOfflineAndCanOnlySignOut() {
        savedSession("lapsed@mwila.test")
        // The first launch, online, lets the app learn the shop is paused. The second runs with
        // the backend stopped and must still show the reason it kept, and signing out must work
        // without a connection.
        app { see("The subscription ended on 30 Nov", substring = true) }
        backend.stop()
        app {
            see("This shop is paused")
            see("The subscription ended on 30 Nov", substring = true)
            tap("Sign out")
            see("Forgot password?")
        }
    }

    @Test fun resumingTheAppRefreshesItsData() {
        savedSession("owner@chanda.test")
        app { app ->
            see("2 sales · K421.00 taken")
            // Signs in again and voids S-1002 as another device would, so only a refresh can bring
            // the total down to K370.00.
            val otherPhone = api("/signin", JSONObject().put("email", "owner@chanda.test").put("password", "counter1")).getString("token")
            api("/sales/S-1002/void", JSONObject().put("reason", "Rung up twice"), otherPhone)
            app.pause().resume()
            see("2 sales · K370.00 taken")
        }
    }

    @Test fun anUpdateAsksForPermissionThenDownloadsAndGoesToTheInstaller() {
        savedSession("owner@chanda.test")
        app { app ->
            val activity = app.get()
            tap("Download")
            see("Waiting for your permission", substring = true)
            // Without install permission, Download sends the user to the unknown-sources setting.
            // The test then grants the permission through the package manager shadow and resumes.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
            shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
            app.pause().resume()
            tap("Download")
            tap("Install")
            val install = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            // Install starts ACTION_VIEW on the downloaded file, which must not be empty.
            assertTrue(File(install.data!!.path!!).length() > 0)
        }
    }
}
