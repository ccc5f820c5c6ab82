package com.example.deepledger

import android.content.Context
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.LedgerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowToast
import java.nio.file.Path

/** Each job of the app, driven through MainActivity against the stub backend from stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var stub: LedgerStub
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun startStub() {
        stub = LedgerStub(Path.of("stubs/ledger-data.txt"))
        BackendConfig.baseUrl = stub.start(0)
    }

    @After
    fun stopStub() {
        scenario?.close()
        stub.stop()
    }

    private fun prefs() = context.getSharedPreferences("DeepLedger", Context.MODE_PRIVATE)

    private fun launch(screenLock: Boolean = true) {
        val biometrics = Shadow.extract<ShadowBiometricManager>(
            context.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
        )
        biometrics.setCanAuthenticate(screenLock)
        if (screenLock) biometrics.setAuthenticatorType(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Answers the prompt that MainActivity showed, as the system would after a good unlock. */
    private fun unlock() {
        scenario!!.onActivity { activity ->
            val model = ViewModelProvider(activity)[BiometricViewModel::class.java]
            val callback = BiometricViewModel::class.java.getDeclaredMethod("getClientCallback")
                .apply { isAccessible = true }.invoke(model) as BiometricPrompt.AuthenticationCallback
            val result = BiometricPrompt.AuthenticationResult::class.java
                .getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.javaPrimitiveType)
                .apply { isAccessible = true }
                .newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL)
            callback.onAuthenticationSucceeded(result)
        }
    }

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun login(username: String, password: String) {
        launch()
        unlock()
        waitFor("Username")
        compose.onNodeWithText("Username").performTextInput(username)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Login").performClick()
    }

    @Test
    fun deviceLockKeepsTheAppLockedUntilThePromptSucceeds() {
        launch(screenLock = false)
        compose.onNodeWithText("DeepLedger is locked").assertExists()
        assertEquals("Please set a screen lock on this device.", ShadowToast.getTextOfLatestToast())
        scenario!!.close()

        launch()
        compose.onNodeWithText("DeepLedger is locked").assertExists()
        unlock()
        waitFor("Username")
        scenario!!.recreate()
        compose.onNodeWithText("Username").assertExists()
        scenario!!.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("DeepLedger is locked").assertExists()
    }

    @Test
    fun loginStoresTheSessionAndOpensTheWorkerHome() {
        login("ravi", "ravi123")
        waitFor("Hello, Ravi Kumar")
        assertEquals("worker", prefs().getString("user_type", ""))
        assertTrue(prefs().getString("token", "")!!.isNotEmpty())
    }

    @Test
    fun loginRejectsEmptyFieldsAndAWrongPassword() {
        launch()
        unlock()
        waitFor("Username")
        compose.onNodeWithText("Login").performClick()
        compose.onNodeWithText("Please enter username and password.").assertExists()
        compose.onNodeWithText("Username").performTextInput("ravi")
        compose.onNodeWithText("Password").performTextInput("wrong")
        compose.onNodeWithText("Login").performClick()
        waitFor("Invalid username or password")
        assertEquals("", prefs().getString("token", ""))
    }

    @Test
    fun workerHomeListsCustomersWithSearchAndPendingFilter() {
        login("ravi", "ravi123")
        waitFor("Alice Stores")
        compose.onNodeWithText("Customers: 2", substring = true).assertExists()
        compose.onAllNodesWithText("Pending").onFirst().performClick()
        compose.onNodeWithText("Alice Stores").assertDoesNotExist()
        compose.onNodeWithText("Bob Mart").assertExists()
        compose.onNodeWithText("View All").performClick()
        compose.onNodeWithText("Search customer or code").performTextInput("c001")
        compose.onNodeWithText("Bob Mart").assertDoesNotExist()
        compose.onNodeWithText("Alice Stores").assertExists()
    }

    @Test
    fun workerOpensACustomersLedgerFromTheDashboard() {
        login("ravi", "ravi123")
        waitFor("Bob Mart")
        compose.onNodeWithText("Bob Mart").performClick()
        waitFor("Showing 2 of 2 entries")
        compose.onNodeWithText("UPI ref 77").assertExists()
        compose.onNodeWithText("₹ 2000.00").assertExists()
    }

    @Test
    fun workerAddsAReceivingThatTheBackendStores() {
        login("ravi", "ravi123")
        waitFor("Add Receiving")
        compose.onNodeWithText("Add Receiving").performClick()
        waitFor("Search customer")
        compose.onNodeWithText("Save Receiving").performClick()
        compose.onNodeWithText("Please select a customer.").assertExists()
        compose.onNodeWithContentDescription("Customers").performClick()
        compose.onNodeWithText("Alice Stores (C001)").performClick()
        compose.onNodeWithText("Enter amount").performTextInput("-5")
        compose.onNodeWithText("Save Receiving").performClick()
        compose.onNodeWithText("Amount cannot be negative.").assertExists()
        compose.onNodeWithText("-5").performTextClearance()
        compose.onNodeWithText("Enter amount").performTextInput("150")
        compose.onNodeWithText("Enter payment details").performTextInput("Cheque 12")
        compose.onNodeWithText("Save Receiving").performClick()
        waitFor("Receiving saved successfully.")
        compose.onNodeWithText("Customer: Alice Stores (C001)", substring = true).assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("₹ 2850.00")
    }

    @Test
    fun workerLedgerShowsOwnEntriesFiltersAndLogsOut() {
        login("ravi", "ravi123")
        waitFor("My Ledger")
        compose.onNodeWithText("My Ledger").performClick()
        waitFor("Entries: 2 / 2")
        compose.onNodeWithText("₹ 3000.00").assertExists()
        compose.onNodeWithText("Pending Entries").performClick()
        compose.onNodeWithText("Pending: 1").assertExists()
        compose.onNodeWithContentDescription("Logout").performClick()
        waitFor("Username")
        assertEquals("", prefs().getString("token", ""))
    }

    @Test
    fun customerHomeShowsBalancesAndRecentPayments() {
        login("alice", "alice123")
        waitFor("Welcome, Alice Stores")
        compose.onAllNodesWithText("₹3000.00").assertCountEquals(2)
        compose.onNodeWithText("Payment Mode: Cash").assertExists()
        compose.onNodeWithText("Received By: Ravi Kumar").assertExists()
    }

    @Test
    fun customerLedgerListsEntriesAndLogoutClearsTheSession() {
        login("alice", "alice123")
        waitFor("View Ledger")
        compose.onNodeWithText("View Ledger").performClick()
        waitFor("Invoice 1001")
        compose.onNodeWithText("-₹5000.00").assertExists()
        compose.onNodeWithContentDescription("Logout").performClick()
        waitFor("Username")
        assertTrue(prefs().all.isEmpty())
    }

    @Test
    fun anUnknownTokenShowsTheServersMessage() {
        prefs().edit().putString("token", "expired").putString("user_type", "worker").commit()
        launch()
        unlock()
        waitFor("Invalid or expired token")
        compose.onNodeWithText("Retry").assertExists()
    }
}
