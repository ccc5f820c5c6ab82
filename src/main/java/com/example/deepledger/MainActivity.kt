/*
 * Locks the app behind the device screen lock, then shows the login, worker or customer screens
 * based on Compose state. setupDeviceAuthentication builds the BiometricPrompt in onCreate, so
 * onStart can call authenticateDevice. The prompt callbacks set the observable deviceAuthenticated
 * flag, and Compose then redraws from the locked screen to the routed screens. onStop clears the
 * flag unless the activity is only being recreated for a configuration change, so coming back from
 * the background asks for the lock again. Login state, role, customer details and token are read
 * from the "DeepLedger" SharedPreferences, and each logout clears that whole file.
 */
package com.example.deepledger

import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.example.deepledger.ui.theme.DeepLedgerTheme

/**
 * BiometricPrompt's constructor takes a FragmentActivity, which is why this extends
 * FragmentActivity rather than ComponentActivity.
 */
class MainActivity : FragmentActivity() {

    /**
     * Held in Compose state so that a write from the prompt callback recomposes setContent and
     * swaps DeviceLockedScreen for the routed screens.
     */
    private var deviceAuthenticated by mutableStateOf(false)
    private lateinit var biometricPrompt: BiometricPrompt
    /**
     * A plain flag the UI never reads, used only to stop a second prompt from launching while one
     * is already showing.
     */
    private var authenticationInProgress =  false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A rotation's new instance takes over the unlock that onSaveInstanceState kept.
        deviceAuthenticated = savedInstanceState?.getBoolean("deviceAuthenticated") == true

        enableEdgeToEdge()

        // Must run before onStart, because onStart skips authentication while biometricPrompt is
        // still uninitialized.
        setupDeviceAuthentication()

        setContent {
            DeepLedgerTheme {
                val sharedPrefs = getSharedPreferences("DeepLedger", MODE_PRIVATE)
                var isUserLoggedIn by remember {
                    // A user counts as logged in when a non-empty token is stored; this initial
                    // value is read once, and later changes come only from the login and logout
                    // lambdas.
                    mutableStateOf(!sharedPrefs.getString("token", "").isNullOrEmpty())
                }


                // Route names: the worker side uses "home", "receive", "ledger" and "customer",
                // and the customer side uses "home" and "ledger".
                var customerDashboardState by remember { mutableStateOf("home") }
                var workerDashboardState by remember { mutableStateOf("home") }

                var scannedCode by remember { mutableStateOf("") }

                if (!deviceAuthenticated) {
                    DeviceLockedScreen()
                } else if (!isUserLoggedIn) {
                    // Wrapped in remember so the same lambda instance is passed on each
                    // recomposition; it also resets both routes so a new login always starts at
                    // home.
                    val onLoginSuccess = remember { {
                            isUserLoggedIn = true
                            customerDashboardState = "home"
                            workerDashboardState = "home"
                        }
                    }
                    LoginScreen(
                        context = this,
                        onLoginSuccess = onLoginSuccess
                    )
                } else {
                    // A missing user_type falls back to customer, and the check ignores case, so
                    // "Worker" also opens the worker screens.
                    val role = sharedPrefs.getString("user_type", "customer") ?: "customer"

                        if (role.equals("worker", ignoreCase = true)) {

                            when (workerDashboardState) {
                                "home" -> {
                                    val onNavigateToReceive = remember { {workerDashboardState = "receive"} }
                                    val onNavigateToLedger = remember { {workerDashboardState = "ledger"} }
                                    val onNavigateToCustomerLedger = remember { {workerDashboardState = "customer"} }

                                    // Stores the scanned code before switching route so that
                                    // WorkerCustLedger receives it on the next composition.
                                    val onCustomerDetected = remember { { code: String ->
                                            scannedCode = code
                                            workerDashboardState = "customer"
                                        }
                                    }

                                    WorkerHomeScreen(
                                        onNavigateToReceive, onNavigateToLedger, onNavigateToCustomerLedger, onCustomerDetected
                                        )
                                }
                                "receive" -> {
                                    val onNavigateToHome = remember { {workerDashboardState = "home" } }
                                    WorkerReceiveScreen(onNavigateToHome)
                                }
                                "ledger" -> {
                                    val onNavigateToHome = remember { {workerDashboardState = "home" } }
                                    // Clearing the preferences removes the token too; setting
                                    // isUserLoggedIn to false then brings back LoginScreen.
                                    val onLogout = remember(sharedPrefs) { {sharedPrefs.edit().clear().apply()
                                            workerDashboardState = "home"
                                            customerDashboardState = "home"
                                            isUserLoggedIn = false
                                        }
                                    }
                                    WorkerLedgerScreen(onBack = onNavigateToHome, onLogout)
                                }
                                "customer" -> {
                                    val onNavigateToHome = remember { {workerDashboardState = "home" } }
                                    WorkerCustLedger(scannedCode, onNavigateToHome)
                                }
                                else -> {workerDashboardState = "home"}
                        }
                    } else {
                        // Missing values become empty strings, so CustomerHomeScreen never
                        // receives null.
                        val customerName = sharedPrefs.getString("customer_name", "") ?: ""
                        val customerCode = sharedPrefs.getString("customer_code", "") ?: ""
                        if (customerDashboardState == "home") {
                            val onNavigateToLedger = remember { {
                                    customerDashboardState = "ledger"
                                }
                            }
                            CustomerHomeScreen(
                                this,
                                customerName = customerName,
                                customerCode = customerCode,
                                onViewLedger = onNavigateToLedger
                            )
                        } else if (customerDashboardState == "ledger") {
                            // Read again on each composition, so the ledger always uses the token
                            // currently stored.
                            val token = sharedPrefs.getString("token", "") ?: ""
                            val onNavigateToHome = remember { {customerDashboardState = "home" } }
                            val logoutUser = remember(sharedPrefs) { {sharedPrefs.edit().clear().apply()
                                    customerDashboardState = "home"
                                    isUserLoggedIn = false
                                }
                            }
                            CustomerLedgerScreen(
                                token, onNavigateToHome, logoutUser)
                        }
                    }
                }
            }
        }
    }

    private fun setupDeviceAuthentication() {
        val executor = ContextCompat.getMainExecutor(this)
        // The callbacks run on the main executor, so their writes to Compose state and flags
        // happen on the main thread.
        biometricPrompt = BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                deviceAuthenticated =  true
                authenticationInProgress = false
            }

            // A rejected attempt leaves the system prompt open for another try, so neither flag
            // changes here.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
            }

            // Errors such as a user cancel leave the app locked but clear the in-progress flag, so
            // the next onStart can show the prompt again.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                authenticationInProgress = false
                deviceAuthenticated = false
            }
        })
    }

    private fun authenticateDevice() {
        // Stops a duplicate prompt when onStart runs again while one is already showing or after
        // unlock.
        if(deviceAuthenticated || authenticationInProgress) {
            return
        }
        val biometricManager =  BiometricManager.from(this)

        // Strong biometrics or the device PIN/pattern/password are accepted
        when (biometricManager.canAuthenticate(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)) {
            // Reached only when a strong biometric or a device PIN, pattern or password is usable.
            BiometricManager.BIOMETRIC_SUCCESS -> {
                authenticationInProgress = true
                val promptInfo =  BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Unlock DeepLedger")
                    .setSubtitle("Authenticate to access your account")
                    .setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
                    .build()
                biometricPrompt.authenticate(promptInfo)
            }
            else -> {
                // Without a usable screen lock the app stays on DeviceLockedScreen, and this toast
                // shows on every onStart.
                deviceAuthenticated = false
                Toast.makeText(this, "Please set a screen lock on this device.", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on each return to the foreground; the isInitialized guard avoids a lateinit
        // exception.
        if (this::biometricPrompt.isInitialized && !deviceAuthenticated) {
            authenticateDevice()
        }
    }

    override fun onStop() {
        super.onStop()
        // A rotation keeps the user unlocked, while a real move to the background locks the app
        // again.
        if (!isChangingConfigurations) {
            deviceAuthenticated = false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("deviceAuthenticated", deviceAuthenticated && isChangingConfigurations)
    }



}
