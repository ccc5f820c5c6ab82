/*
 * The worker's dashboard: the worker's own balance, buttons to add a receiving and open the own
 * ledger, and the worker's customers, searchable by name or code and filtered to All or Pending.
 * Tapping a customer hands its code to onCustomerDetected, which opens that customer's ledger.
 * loadDashboard fetches the dashboard on a background thread and posts it into the screen's states,
 * through WorkerDashboardLoader on first composition and WorkerDashboardReloader on retry.
 */
package com.example.deepledger

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
 * Placeholder so the screen can render before the first load: every string empty, the numbers zero
 * and no customers. Because of it the dashboard state is never null and the UI needs no null
 * checks.
 */
private val emptyDashboard = WorkerDashboardData("", "", "", "", "", 0.0, 0, 0.0, emptyList())

/**
 * The worker's dashboard. Navigation happens only through the callbacks; a customer's code reaches
 * onCustomerDetected from the row that was tapped.
 */
@Composable
fun WorkerHomeScreen(
    onNavigateToReceive: () -> Unit,
    onNavigateToLedger: () -> Unit,
    onNavigateToCustomerLedger: () -> Unit,
    onCustomerDetected: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // "" means no error here, unlike the null used by WorkerCustLedger. loadDashboard stores
    // failures as non-empty text.
    val errorMessage = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    // Holds the last successful dashboard, starting from the placeholder; failed loads leave it
    // unchanged.
    val dashboard = remember { mutableStateOf(emptyDashboard) }
    val search = remember { mutableStateOf("") }
    // Holds "all" or "pending". Only "pending" narrows the list, so any other value would show
    // every customer.
    val filter = remember { mutableStateOf("all") }
    val singletons = ComposableSingletonsWorkerHomeScreen

    // The Unit key runs this once when the screen is first composed. Later loads happen only
    // through Retry.
    LaunchedEffect(Unit) {
        WorkerDashboardLoader(context, errorMessage, loading, refreshing, dashboard)()
    }

    val data = dashboard.value
    // Worked out again on each composition from the current data, search text and filter, and a
    // customer must pass both tests. For example, search "ab" matches the name "Abel" or the code
    // "XAB1". An empty search matches everyone, because contains("") is true.
    val shown = data.customers.filter {
        (filter.value != "pending" || it.pending) &&
            (it.name.contains(search.value, ignoreCase = true) || it.code.contains(search.value, ignoreCase = true))
    }

    Column(modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp)) {
        // Before the first load this reads "Hello, " with an empty name, from the placeholder.
        Text("Hello, ${data.workerName}", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("${data.workerCode}  ${data.companyName}", fontSize = 12.sp, color = Color.Gray)
        Spacer(Modifier.height(10.dp))
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
            Column(modifier = Modifier.padding(14.dp)) {
                Text("My Balance", fontSize = 13.sp, color = Color.Gray)
                // Two decimals after the rupee sign, so a balance of 500.0 shows as "₹ 500.00".
                Text(String.format("₹ %.2f", data.workerBalance), fontWeight = FontWeight.Bold, fontSize = 24.sp)
                Text(
                    "Customers: ${data.customerCount}   Total: ₹ ${String.format("%.2f", data.totalCustomerBalance)}",
                    fontSize = 12.sp,
                    color = Color.Gray
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(modifier = Modifier.fillMaxWidth()) {
            // Both buttons only invoke their callbacks; this screen keeps no state about where
            // they lead.
            Button(onClick = onNavigateToReceive, modifier = Modifier.weight(1f), content = singletons.addReceivingContent)
            Spacer(Modifier.width(8.dp))
            Button(onClick = onNavigateToLedger, modifier = Modifier.weight(1f), content = singletons.myLedgerContent)
        }
        Spacer(Modifier.height(10.dp))
        // Each keystroke updates search, which recomposes the screen and filters the list again.
        OutlinedTextField(
            value = search.value,
            onValueChange = { search.value = it },
            modifier = Modifier.fillMaxWidth(),
            leadingIcon = singletons.searchIcon,
            placeholder = singletons.searchPlaceholder,
            singleLine = true,
            shape = RoundedCornerShape(10.dp)
        )
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The selected filter is a filled button, the other an outlined one.
            if (filter.value == "all") {
                // Tapping the filter that is already selected writes the same value again, which
                // changes nothing.
                Button(onClick = { filter.value = "all" }, content = singletons.allSelectedText)
            } else {
                OutlinedButton(onClick = { filter.value = "all" }, content = singletons.allText)
            }
            Spacer(Modifier.width(8.dp))
            if (filter.value == "pending") {
                Button(onClick = { filter.value = "pending" }, content = singletons.pendingSelectedText)
            } else {
                OutlinedButton(onClick = { filter.value = "pending" }, content = singletons.pendingText)
            }
            // The weighted spacer pushes the View all button to the right edge.
            Spacer(Modifier.weight(1f))
            // Clears the search and the filter, so every customer shows again.
            TextButton(onClick = { search.value = ""; filter.value = "all" }, content = singletons.viewAllText)
        }
        Spacer(Modifier.height(8.dp))
        when {
            // Both the first load and a retry replace the whole list area with a centred spinner.
            loading.value || refreshing.value -> Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator()
            }
            // A non-blank error hides the list, even when the dashboard still holds data from an
            // earlier load.
            errorMessage.value.isNotBlank() -> Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(errorMessage.value, color = Color.Red, fontSize = 15.sp)
                Spacer(Modifier.height(12.dp))
                // refreshing is set before the coroutine starts, so the spinner replaces the error
                // view at once.
                Button(onClick = {
                    refreshing.value = true
                    scope.launch { WorkerDashboardReloader(context, errorMessage, loading, refreshing, dashboard)() }
                }, content = singletons.retryText)
            }
            // The same message shows whether the worker has no customers or the search and filter
            // match none.
            shown.isEmpty() -> Text("No customers found", color = Color.Gray, modifier = Modifier.padding(8.dp))
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val rowContent = CustomerItemContent(shown, onCustomerDetected)
                // Rows are keyed by customer code, so codes must be unique among the shown
                // customers. Codes missing from the server arrive as "" and would share a key.
                items(count = shown.size, key = { index -> shown[index].code }) { index ->
                    with(rowContent) { invoke(index) }
                }
                // One extra item after the last customer row.
                item(content = singletons.bottomSpacer)
            }
        }
    }
}

/** One customer of the dashboard: name, code, balance and a pending mark; a tap calls onSelect. */
@Composable
fun CustomerDashboardRow(customer: WorkerDashboardCustomer, onSelect: () -> Unit) {
    // The whole card is the tap target, and pending customers get the pink background.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = if (customer.pending) Color(0xFFFFEBEE) else Color.White)
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(customer.name, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Text(customer.code, color = Color.Gray, fontSize = 12.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                // Balance with two decimals, for example 75.5 as "₹ 75.50".
                Text(String.format("₹ %.2f", customer.currentBalance), fontWeight = FontWeight.Medium)
                // The red "Pending" mark follows only the pending flag, which defaults to false
                // when the server omits it.
                if (customer.pending) Text("Pending", color = Color(0xFFDC3545), fontSize = 12.sp)
            }
        }
    }
}

/**
 * Fetches the worker dashboard with the stored token on a background thread and posts the result
 * into the given states on the main looper; loading and refreshing both end when it is posted.
 */
suspend fun loadDashboard(
    context: Context,
    errorMessage: MutableState<String>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    dashboard: MutableState<WorkerDashboardData>
) {
    // Read on the calling thread; a missing token becomes "" and fails the blank check below.
    val token = context.getSharedPreferences("DeepLedger", Context.MODE_PRIVATE).getString("token", "").orEmpty()
    // Cleared before the fetch, so the spinner replaces the old error rather than showing with it.
    errorMessage.value = ""
    // The function returns as soon as this thread starts; the result arrives later through the
    // post.
    Thread {
        var data: WorkerDashboardData? = null
        val failure = try {
            if (token.isBlank()) throw Exception("Login token not found")
            // GET with the stored token. A reply that is not JSON throws, and its message becomes
            // the failure shown.
            val json = backendRequest("v2/worker_dashboard.php", token)
            json.failureMessage("Unable to load dashboard") ?: run {
                val worker = json.optJSONObject("worker")
                val company = json.optJSONObject("company")
                val summary = json.optJSONObject("summary")
                val array = json.optJSONArray("customers")
                // A missing "customers" array gives an empty list, and elements that are not
                // objects are dropped.
                val customers = (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it) }.map {
                    WorkerDashboardCustomer(
                        code = it.optString("code", ""),
                        name = it.optString("name", ""),
                        currentBalance = it.optDouble("current_balance", 0.0),
                        pending = it.optBoolean("pending", false)
                    )
                }
                // Missing worker, company or summary objects fall back to empty strings and zeros
                // instead of failing.
                data = WorkerDashboardData(
                    workerName = worker?.optString("name", "").orEmpty(),
                    workerCode = worker?.optString("code", "").orEmpty(),
                    workerEmail = worker?.optString("email", "").orEmpty(),
                    companyCode = company?.optString("code", "").orEmpty(),
                    companyName = company?.optString("name", "").orEmpty(),
                    workerBalance = worker?.optDouble("current_balance", 0.0) ?: 0.0,
                    customerCount = summary?.optInt("customer_count", 0) ?: 0,
                    totalCustomerBalance = summary?.optDouble("total_customer_balance", 0.0) ?: 0.0,
                    customers = customers
                )
                null
            }
        } catch (e: Exception) {
            // The exception's message is shown as it is, or the fallback when that message is
            // null.
            e.message ?: "Unable to load dashboard"
        }
        Handler(Looper.getMainLooper()).post {
            // Replaced only on success, so a failed retry keeps the earlier dashboard.
            data?.let { dashboard.value = it }
            // A null failure becomes "", which clears the error view.
            errorMessage.value = failure.orEmpty()
            loading.value = false
            // Both flags end together when the result is posted, whatever the outcome.
            refreshing.value = false
        }
    }.start()
}
