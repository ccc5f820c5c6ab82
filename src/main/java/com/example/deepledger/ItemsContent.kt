/*
 * Draws one lazy-list item by looking up the entry at the given index and showing it as a
 * WorkerCustomerLedgerRow.
 */
package com.example.deepledger

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ItemsContent(private val items: List<WorkerCustomerLedgerEntry>) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val entry = items[index]
        WorkerCustomerLedgerRow(entry)
    }
}
