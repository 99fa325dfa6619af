/*
 * Launches with create() alone so the splash shows while the saved token is checked. A refused
 * token leads to sign-in, and a good one to the shell.
 */
package com.prilebex.shoptracker.agent

import androidx.compose.ui.test.ExperimentalTestApi
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class StartTest : AppTest() {
    @Test fun aSessionTheServerRefusesShowsTheSplashThenSignIn() {
        prefs.edit().putString("token", "expired").commit()
        app(onlyCreated = true) {
            see("Opening your shop…")
            see("Forgot password?")
        }
    }

    @Test fun aSavedSessionGoesFromTheSplashToTheShell() {
        savedSession("owner@chanda.test")
        app(onlyCreated = true) {
            see("Opening your shop…")
            see("Cairo Road")
            see("Products")
        }
    }
}
