package com.example.deepledger

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import backend.LedgerStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.file.Path

/**
 * Starts the app: MainActivity under Robolectric, pointed at the stub backend from stubs/ (or at
 * -Ddeepledger.baseUrl when given), and prints what its screen shows. Not part of `mvn test`;
 * run it with `mvn -B test -Dtest=AppRun`.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val stub = if (System.getProperty("deepledger.baseUrl") != null) null
        else LedgerStub(Path.of("stubs/ledger-data.txt")).also { BackendConfig.baseUrl = it.start(0) }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            println("Backend: ${BackendConfig.baseUrl}")
            println(compose.onRoot().printToString())
        }
        stub?.stop()
    }
}
