/*
 * The app's theme: a plain Material 3 light theme around the content.
 */
package com.example.deepledger.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun DeepLedgerTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
