/*
 * Holds three composable lambdas that show a single icon each and read no state. Because they are
 * fields of one object, each lambda is built once and reused wherever an icon slot needs it.
 */
package com.example.deepledger

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsWorkerCustLedger {
    val backIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Back") }

    val refreshIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Refresh, contentDescription = "Refresh") }

    /**
     * Same Refresh icon as the field above, but its content description says Retry, so
     * accessibility services announce a different action.
     */
    val retryIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Refresh, contentDescription = "Retry") }
}
