/*
 * A customer's ledger as the worker sees it, for the code that the dashboard handed on: the
 * customer's name, code and balance, how many entries the backend returned, and the entries, newest
 * first. loadLedgerOnOpen runs when the code arrives; refresh and retry run reloadLedger. Both
 * go through loadCustomerLedger, which fetches on a background thread and posts into the states.
 */
package com.example.deepledger

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Shows one customer's ledger as the worker sees it, keyed by scannedCode. All screen state lives
 * in remembered MutableState objects that are passed by reference into the loading functions,
 * which write the results back into them.
 */
@Composable
fun WorkerCustLedger(scannedCode: String, onNavigateToHome: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // null means no error. loadCustomerLedger sets it back to null before each fetch.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Starts true so the spinner shows before the first result arrives. refreshing is separate and
    // is set only by reload.
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    // Holds the last successful result. A failed reload leaves it in place, so the header and
    // balance card keep the older data while the error shows below.
    val ledgerData = remember { mutableStateOf<WorkerCustomerLedgerData?>(null) }
    val icons = ComposableSingletonsWorkerCustLedger

    // Keyed on scannedCode: a new code runs loadLedgerOnOpen again with the same state objects.
    LaunchedEffect(scannedCode) {
        loadLedgerOnOpen(context, scannedCode, errorMessage, loading, refreshing, ledgerData)
    }
    BackHandler { onNavigateToHome() }

    // refreshing is set at once, before the coroutine starts, so the spinner appears on the next
    // frame.
    fun reload() {
        refreshing.value = true
        scope.launch { reloadLedger(context, scannedCode, errorMessage, loading, refreshing, ledgerData) }
    }

    // Read once per composition so the header, the card and the list all use the same snapshot.
    val data = ledgerData.value
    Column(modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onNavigateToHome, content = icons.backIcon)
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                // Until data arrives, the title falls back to "Customer Ledger" and the second
                // line to the scanned code.
                Text(data?.customerName ?: "Customer Ledger", fontWeight = FontWeight.Bold, fontSize = 20.sp)
                Text(data?.customerCode ?: scannedCode, fontSize = 12.sp, color = Color.Gray)
            }
            IconButton(onClick = { reload() }, content = icons.refreshIcon)
        }
        if (data != null) {
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text("Current Balance", fontSize = 13.sp, color = Color.Gray)
                    // Two decimals after the rupee sign, so a current_balance of 1234.5 shows as
                    // "₹ 1234.50".
                    Text(String.format("₹ %.2f", data.currentBalance), fontWeight = FontWeight.Bold, fontSize = 24.sp)
                    // The summary's "showing" text is shown as it came, and is empty when the
                    // server sent none.
                    Text(data.showing, fontSize = 12.sp, color = Color.Gray)
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        when {
            // The spinner wins over every other branch. refreshing is cleared only when the result
            // is posted, so the list stays hidden for the whole reload.
            loading.value || refreshing.value -> CircularProgressIndicator(modifier = Modifier.padding(24.dp))
            // The error branch comes before the empty check, so a failure always shows its message
            // together with a retry that calls reload.
            errorMessage.value != null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(errorMessage.value.orEmpty(), color = Color.Red, fontSize = 15.sp)
                IconButton(onClick = { reload() }, content = icons.retryIcon)
            }
            // Covers a null result as well as a ledger with no entries.
            data == null || data.ledger.isEmpty() -> Text("No ledger entries found", color = Color.Gray)
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val ledger = data.ledger
                val rowContent = ItemsContent(ledger)
                // One row per entry, keyed by source table and id as in the customer's own ledger,
                // so those pairs must be unique.
                items(
                    count = ledger.size,
                    key = ItemKeyAt({ "${it.sourceTable}-${it.id}" }, ledger),
                    contentType = ItemContentTypeAt(ItemsDefaultContentType, ledger)
                ) { index ->
                    with(rowContent) { Content(index) }
                }
            }
        }
    }
}

/** One entry of a customer's ledger: date, particulars, who collected it, amount, balance, status. */
@Composable
fun WorkerCustomerLedgerRow(entry: WorkerCustomerLedgerEntry) {
    // Pending comes from auth_status without regard to case, and only pending rows get the pink
    // background.
    val isPending = entry.authStatus.equals("pending", ignoreCase = true)
    // Any type other than "credit", in any case, is shown as a red debit with a minus sign.
    val isCredit = entry.type.equals("credit", ignoreCase = true)
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = if (isPending) Color(0xFFFFEBEE) else Color.White)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(entry.date, color = Color.Gray, fontSize = 13.sp)
                Text(
                    (if (isCredit) "+₹" else "-₹") + String.format("%.2f", entry.amount),
                    color = if (isCredit) Color(0xFF198754) else Color(0xFFDC3545),
                    fontWeight = FontWeight.Bold
                )
            }
            Text(entry.particulars, fontWeight = FontWeight.Medium)
            // The "By:" line is left out when fos_name is empty or only whitespace.
            if (entry.fosName.isNotBlank()) Text("By: ${entry.fosName}", fontSize = 13.sp, color = Color.DarkGray)
            Text("Balance: ₹${String.format("%.2f", entry.balance)}   ${entry.status}", fontSize = 13.sp, color = Color.Gray)
        }
    }
}

/**
 * Fetches the ledger of customerCode with the stored token on a background thread and posts the
 * result into the given states on the main looper; a failure leaves its message in errorMessage.
 */
suspend fun loadCustomerLedger(
    context: Context,
    customerCode: String,
    errorMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    ledgerData: MutableState<WorkerCustomerLedgerData?>
) {
    // The token is read on the calling thread before the worker starts; a missing one becomes ""
    // and fails the blank check below.
    val token = context.getSharedPreferences("DeepLedger", Context.MODE_PRIVATE).getString("token", "").orEmpty()
    // Cleared before the fetch, so a retry does not keep showing the old error while it loads.
    errorMessage.value = null
    // The function returns as soon as this thread starts, not when the data is posted, so a caller
    // cannot await the result.
    Thread {
        var data: WorkerCustomerLedgerData? = null
        val failure = try {
            // The token is checked before the customer code. Both messages reach the screen as
            // they stand, with no prefix.
            if (token.isBlank()) throw Exception("Login token not found")
            if (customerCode.isBlank()) throw Exception("No customer selected")
            // Encoded as a query value, so "A B&1" is sent as "A+B%261" and cannot split the
            // query.
            val code = java.net.URLEncoder.encode(customerCode, "UTF-8")
            val json = backendRequest("v2/customer_ledger.php?customer_code=$code", token)
            // Parsing happens only when success is true; otherwise the server's message, or this
            // fallback, becomes the failure.
            json.failureMessage("Unable to load customer ledger") ?: run {
                val customer = json.optJSONObject("customer")
                val summary = json.optJSONObject("summary")
                val array = json.optJSONArray("ledger")
                // A missing "ledger" array gives zero entries, and elements that are not objects
                // are dropped.
                val entries = (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it) }.map {
                    WorkerCustomerLedgerEntry(
                        id = it.optInt("id", 0),
                        date = it.optString("date", ""),
                        particulars = it.optString("particulars", ""),
                        fosName = it.optString("fos_name", ""),
                        amount = it.optDouble("amount", 0.0),
                        balance = it.optDouble("balance", 0.0),
                        status = it.optString("status", ""),
                        type = it.optString("type", ""),
                        source = it.optString("source", ""),
                        sourceTable = it.optString("source_table", ""),
                        authStatus = it.optString("auth_status", "")
                    )
                }
                // A missing customer or summary object gives empty strings and zeros instead of a
                // failure. For example, no "customer" at all leaves currentBalance at 0.0.
                data = WorkerCustomerLedgerData(
                    customerName = customer?.optString("name", "").orEmpty(),
                    customerCode = customer?.optString("code", "").orEmpty(),
                    companyCode = customer?.optString("company_code", "").orEmpty(),
                    currentBalance = customer?.optDouble("current_balance", 0.0) ?: 0.0,
                    totalEntries = summary?.optInt("total_entries", 0) ?: 0,
                    returnedEntries = summary?.optInt("returned_entries", 0) ?: 0,
                    showing = summary?.optString("showing", "").orEmpty(),
                    ledger = entries
                )
                null
            }
        } catch (e: Exception) {
            // The exception's own message is shown; the fallback applies only when the message is
            // null.
            e.message ?: "Unable to load customer ledger"
        }
        // All state writes are posted together to the main looper, so one recomposition sees the
        // final values.
        Handler(Looper.getMainLooper()).post {
            // Replaced only on success, so a failed reload keeps the previous ledger.
            data?.let { ledgerData.value = it }
            // failure is null on success, which also clears any earlier error.
            errorMessage.value = failure
            // Both flags are cleared whatever the outcome, so the spinner never stays up after a
            // result.
            loading.value = false
            refreshing.value = false
        }
    }.start()
}
