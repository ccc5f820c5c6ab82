/*
 * Lays out the fields of one worker ledger entry inside the card that WorkerLedgerItemContent draws,
 * in the text color that the card chose for its background.
 */
package com.example.deepledger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun WorkerLedgerEntryContent(entry: WorkerLedgerEntry, textColor: Color) {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(entry.date, color = textColor, fontSize = 13.sp)
            Text("${entry.type} ₹${String.format("%.2f", entry.amount)}", color = textColor, fontWeight = FontWeight.Bold)
        }
        Text(entry.particulars, color = textColor, fontWeight = FontWeight.Medium)
        Text("Balance: ₹${String.format("%.2f", entry.balance)}", color = textColor, fontSize = 13.sp)
        Text("Status: ${entry.status}", color = textColor, fontSize = 13.sp)
    }
}
