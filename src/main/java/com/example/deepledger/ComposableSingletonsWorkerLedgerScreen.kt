package com.example.deepledger

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Fixed content of [WorkerLedgerScreen]. */
internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, "Back")
}

/** Fixed content of [WorkerLedgerScreen]. */
internal val logoutIcon: @Composable () -> Unit = {
    Icon(Icons.Default.PowerSettingsNew, "Logout")
}

/** Fixed content of [WorkerLedgerScreen]. */
internal val allEntriesText: @Composable RowScope.() -> Unit = {
    Text("All Entries")
}

/** Fixed content of [WorkerLedgerScreen]. */
internal val pendingEntriesText: @Composable RowScope.() -> Unit = {
    Text("Pending Entries")
}

/** Fixed content of [WorkerLedgerScreen]. */
internal val refreshIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, "Refresh")
}

/** Fixed content of [WorkerLedgerScreen]. */
internal val retryText: @Composable RowScope.() -> Unit = {
    Text("Retry")
}
