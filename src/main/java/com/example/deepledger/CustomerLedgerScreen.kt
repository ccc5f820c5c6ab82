/*
 * The customer's own ledger: fetches the entries with the given token on a background thread and
 * lists them as CustomerLedgerEntry rows, with back to home and logout.
 */
package com.example.deepledger

import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows the signed-in customer's ledger. The token is the only input to the fetch. The two
 * callbacks are only passed on to the buttons and the system back gesture; this function changes
 * no state before calling them.
 */
@Composable
fun CustomerLedgerScreen(token: String, onNavigateToHome: () -> Unit, logoutUser: () -> Unit) {
    // The three states start as loading, with no entries and no error, so the spinner shows until
    // the background thread posts its result.
    var entries by remember { mutableStateOf(emptyList<CustomerLedgerEntry>()) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf("") }

    // Keyed on token, the fetch starts once when first composed and again only when a different
    // token arrives. The effect only starts a plain thread and returns, so its coroutine never
    // waits for the network.
    LaunchedEffect(token) {
        Thread {
            val list = ArrayList<CustomerLedgerEntry>()
            val failure = try {
                // A blank token fails before any request is made and ends up as "Connection error:
                // Login token not found."
                if (token.isBlank()) throw Exception("Login token not found.")
                val json = backendRequest("v1/customer_ledger.php", token)
                // failureMessage returns null only when success is true; run then fills the list
                // and yields null, so failure is null on success and holds the server's message
                // otherwise. For example, {"success":false} with no message gives "Failed to load
                // ledger."
                json.failureMessage("Failed to load ledger.") ?: run {
                    val array = json.optJSONArray("ledger")
                    // A missing "ledger" array counts as length 0, so the loop never runs and the
                    // empty list later shows "No ledger entries found".
                    for (i in 0 until (array?.length() ?: 0)) {
                        // Elements that are not JSON objects are skipped one by one, without
                        // failing the whole load.
                        val obj = array!!.optJSONObject(i) ?: continue
                        list.add(
                            CustomerLedgerEntry(
                                id = obj.optInt("id"),
                                date = obj.optString("date"),
                                particulars = obj.optString("particulars"),
                                fosName = obj.optString("fos_name"),
                                amount = obj.optDouble("amount", 0.0),
                                balance = obj.optDouble("balance", 0.0),
                                status = obj.optString("status"),
                                type = obj.optString("type"),
                                ledgerType = obj.optString("ledger_type"),
                                sourceTable = obj.optString("source_table"),
                                authStatus = obj.optString("auth_status")
                            )
                        )
                    }
                    null
                }
            } catch (e: Exception) {
                "Connection error: ${e.message}"
            }
            // Compose state is written only on the main thread. The worker thread builds list and
            // failure first, then posts all three assignments as one block, so a single
            // recomposition sees them together.
            Handler(Looper.getMainLooper()).post {
                entries = list
                // orEmpty turns the null of success into "", which the when below reads as no
                // error.
                errorMessage = failure.orEmpty()
                isLoading = false
            }
        }.start()
    }
    // The system back gesture goes home, the same as the back icon.
    BackHandler { onNavigateToHome() }

    Column(modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onNavigateToHome, content = backIcon)
            Text("My Ledger", fontWeight = FontWeight.Bold, fontSize = 20.sp, modifier = Modifier.weight(1f))
            IconButton(onClick = logoutUser, content = logoutIcon)
        }
        when {
            // Branch order decides what shows: loading first, then the error, then the empty
            // message. A failure with no entries therefore shows the error text, not "No ledger
            // entries found".
            isLoading -> CircularProgressIndicator(modifier = Modifier.padding(24.dp))
            errorMessage.isNotEmpty() -> Text(errorMessage, color = Color(0xFFDC3545))
            entries.isEmpty() -> Text("No ledger entries found", color = Color.Gray)
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keys join source table and id, so source_table "a" with id 12 gives "a-12". Rows
                // that share an id but come from different tables stay distinct, but LazyColumn
                // needs every key to be unique.
                items(entries, key = { "${it.sourceTable}-${it.id}" }) { entry ->
                    val isCredit = entry.type.equals("credit", ignoreCase = true)
                    // Pending is read from auth_status without regard to case; only such rows get
                    // the pink card background.
                    val isPending = entry.authStatus.equals("pending", ignoreCase = true)
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = if (isPending) Color(0xFFFFEBEE) else Color.White)
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text(entry.date, color = Color.Gray, fontSize = 13.sp)
                                // Sign and colour come only from type. "Credit" in any case shows
                                // green with a plus, for example 250.0 as "+₹250.00"; every other
                                // type, an empty one included, shows red with a minus.
                                Text(
                                    (if (isCredit) "+₹" else "-₹") + String.format("%.2f", entry.amount),
                                    color = if (isCredit) Color(0xFF198754) else Color(0xFFDC3545),
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            Text(entry.particulars, fontWeight = FontWeight.Medium)
                            // The balance is printed with two decimals, then the raw status text
                            // after three spaces.
                            Text("Balance: ₹${String.format("%.2f", entry.balance)}   ${entry.status}", fontSize = 13.sp, color = Color.Gray)
                        }
                    }
                }
            }
        }
    }
}
