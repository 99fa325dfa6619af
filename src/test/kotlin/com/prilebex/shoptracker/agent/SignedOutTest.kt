/*
 * Runs the screens shown before sign-in, with no saved token: signing in and its refusals,
 * creating a shop, the forgot-password link, and the first setup of a new shop. Each test launches
 * the app fresh against the backend's seeded accounts.
 */
package com.prilebex.shoptracker.agent

import androidx.compose.ui.test.ExperimentalTestApi
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class SignedOutTest : AppTest() {
    @Test fun theSeededOwnerSignsInToTheShell() = app {
        type("Email", "owner@chanda.test")
        type("Password", "counter1")
        tap("Sign in")
        see("Cairo Road")
    }

    /**
     * Order matters: empty fields are refused before any request, the wrong password needs the
     * backend up, and only after stopping it does the no-connection message show.
     */
    @Test fun signInRefusesEmptyFieldsAWrongPasswordAndNoConnection() = app {
        tap("Sign in")
        see("Enter your email and password.")
        type("Email", "owner@chanda.test")
        type("Password", "wrong")
        tap("Sign in")
        see("That email and password do not match.")
        backend.stop()
        tap("Sign in")
        see("Signing in needs a connection.")
    }

    @Test fun registeringMakesAShopThatSetsUpOnItsPlan() = app {
        tap("Create a shop")
        type("Shop name", "Banda Hardware")
        type("Your name", "Esther Banda")
        // The seeded owner's email is used first to draw the duplicate refusal, then replaced
        // while the other fields keep their values.
        type("Email", "owner@chanda.test")
        type("Phone", "0955000222")
        type("Password", "secret99")
        tap("Mobile money booth · K90.00 a month")
        tap("Create the shop")
        see("That email already has a shop.")
        type("Email", "esther@banda.test")
        tap("Create the shop")
        see("Set up the shop")
        see("Plan: momo booth", substring = true)
        see("Shop phone")
    }

    @Test fun forgotPasswordSendsTheLinkThenGoesBackToSignIn() = app {
        tap("Forgot password?")
        type("Email", "nobody@chanda.test")
        tap("Send the link")
        see("No shop uses that email.")
        type("Email", "cashier@chanda.test")
        tap("Send the link")
        see("The link is on its way", substring = true)
        // backend.forgotRequests is expected to hold only the email that was accepted, not the
        // unknown one.
        assertEquals(listOf("cashier@chanda.test"), backend.forgotRequests)
        tap("Back to sign in")
        see("Forgot password?")
    }

    @Test fun setupHoldsAnEmptyFieldThenStoresTheAnswersAndOpensTheShell() {
        // Registers a shop on the "shop" plan through the API and keeps its session, so the app
        // opens on setup; this plan asks for the M-Pesa till details first.
        api("/register", JSONObject().put("shopName", "Tembo Store").put("ownerName", "Joe Tembo")
            .put("email", "joe@tembo.test").put("phone", "0977555444").put("password", "counter1").put("plan", "shop"))
        savedSession("joe@tembo.test")
        app {
            see("Take M-Pesa payments")
            // Each setup step holds on an empty required field and names it until it is filled.
            see("Needs the till short code.")
            type("Till short code", "174379")
            type("Passkey", "pk")
            type("Consumer key", "ck")
            tap("Next")
            see("Shop phone")
            tap("Next")
            type("What do you mostly sell?", "Hardware")
            type("How many people work the till?", "2")
            see("Needs when the day ends.")
            type("When does the day end?", "18:00")
            tap("Finish setup")
            see("Sales")
        }
    }
}
