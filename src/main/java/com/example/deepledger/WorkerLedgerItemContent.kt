/*
 * Renders one ledger entry as a full-width card with 12dp corners, picking background and text
 * colors from the entry's auth status and type, then hands the layout of its fields to
 * WorkerLedgerEntryContent.
 */
package com.example.deepledger

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class WorkerLedgerItemContent(
    private val items: List<WorkerLedgerEntry>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // Pending entries get a dark red card with white text; otherwise the tint depends on credit/debit.
        val isPending = entry.authStatus.equals("pending", ignoreCase = true)
        // Pending is checked first, so a pending credit still gets the dark red card; any type
        // other than credit, in any letter case, falls to the last tint.
        val surfaceColor = when {
            isPending -> Color(0xFF8B0000)
            entry.type.equals("credit", ignoreCase = true) -> Color(0xFFFFE5E5)
            else -> Color(0xFFE5F6E5)
        }
        val primaryTextColor = if (isPending) Color(0xFFFFFFFF) else Color(0xFF000000)

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = surfaceColor),
        ) {
            // Receives the chosen text color so the fields stay readable on the card's background.
            WorkerLedgerEntryContent(entry, primaryTextColor)
        }
    }
}
