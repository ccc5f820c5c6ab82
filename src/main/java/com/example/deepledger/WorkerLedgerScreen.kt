/*
 * Shows the signed-in worker's ledger. The stored token is used to fetch JSON on a background
 * thread. The parsed values are posted back into remembered Compose state on the main thread, and
 * the screen renders a header, a balance card, a filter row, and then one of loading, error, empty
 * or list content. loadLedger runs once on first composition and again from the refresh and retry
 * buttons, and each run resets the loading and error state before it starts. filterMode only
 * narrows the already loaded entries to status "pending" and never triggers a refetch.
 */
package com.example.deepledger

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

@Composable
fun WorkerLedgerScreen(onBack: () -> Unit, onLogout: () -> Unit) {
    // The context is used only to open the shared preferences that hold the login token.
    val context = LocalContext.current
    // These holders survive recomposition through remember, and the writes posted from the worker
    // thread make the screen recompose. isLoading starts true so the first frame shows the spinner
    // before LaunchedEffect has started a request.
    val entries = remember { mutableStateOf<List<WorkerLedgerEntry>>(emptyList()) }
    val workerName = remember { mutableStateOf("") }
    val workerCode = remember { mutableStateOf("") }
    val currentBalance = remember { mutableStateOf(0.0) }
    val totalEntries = remember { mutableStateOf(0) }
    // The value is either "all" or "pending", and every check compares against "pending", so any
    // other value behaves as "all".
    val filterMode = remember { mutableStateOf("all") }
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf("") }

    // This local function captures the state holders. It reads the token synchronously on the
    // calling thread and does all network and parsing work on a new thread.
    fun loadLedger() {
        // getString can return null, and orEmpty turns that into "", so a missing key and a blank
        // token take the same early-return path below.
        val token = context.getSharedPreferences("DeepLedger", Context.MODE_PRIVATE)
            .getString("token", "")
            .orEmpty()

        // With no token, no request is made. Clearing isLoading lets the when block fall through
        // to the error branch, which offers a retry.
        if (token.isBlank()) {
            errorMessage.value = "Login token not found"
            isLoading.value = false
            return
        }

        // These are set before the thread starts so a retry from the error screen switches
        // straight back to the spinner. The error must also be cleared because the when block
        // checks it right after isLoading.
        isLoading.value = true
        errorMessage.value = ""

        // Each call starts its own thread, so repeated taps run requests concurrently and the last
        // result posted is the one shown.
        thread {
            var connection: HttpURLConnection? = null
            try {
                val url = URL("${BackendConfig.baseUrl}v2/fos_ledger.php")
                connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("Accept", "application/json")
                    // Both timeouts are in milliseconds, so connecting and reading may each take
                    // up to 15 seconds.
                    connectTimeout = 15000
                    readTimeout = 15000
                }

                // Reading responseCode is what sends the request and waits for the status line.
                val code = connection.responseCode
                // Non-2xx responses are read from errorStream, which can be null. That body is
                // then discarded by the throw below, so for example a 401 is shown as "Server
                // returned HTTP 401".
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                    ?: "Server error: $code"
                connection.disconnect()

                if (code !in 200..299) {
                    throw Exception("Server returned HTTP $code")
                }

                // A body that is not a JSON object makes the constructor throw, and the catch
                // below shows that exception's message.
                val json = JSONObject(text)
                // A missing "success" key counts as false. The server's "message" is shown when
                // present, otherwise the fixed fallback text.
                if (!json.optBoolean("success", false)) {
                    throw Exception(json.optString("message", "Unable to load worker ledger"))
                }

                // The opt calls return null for absent keys, so a missing section leads to empty
                // strings and zeros below rather than an exception.
                val worker = json.optJSONObject("worker")
                val summary = json.optJSONObject("summary")
                val array = json.optJSONArray("ledger")

                // If worker is null, the safe call yields null and orEmpty makes the name ""; the
                // same applies to the code.
                val name = worker?.optString("name", "").orEmpty()
                val wCode = worker?.optString("code", "").orEmpty()
                val balance = worker?.optDouble("current_balance", 0.0) ?: 0.0
                val total = summary?.optInt("total_entries", 0) ?: 0

                // The list is built fully off the main thread and handed over in one assignment,
                // so the UI never sees a half-filled list.
                val result = ArrayList<WorkerLedgerEntry>()
                if (array != null) {
                    for (i in 0 until array.length()) {
                        // Elements that are not JSON objects are skipped, so the result can be
                        // shorter than the array's length.
                        val item = array.optJSONObject(i) ?: continue
                        result.add(
                            WorkerLedgerEntry(
                                id = item.optInt("id", 0),
                                date = item.optString("date", ""),
                                particulars = item.optString("particulars", ""),
                                fosName = item.optString("fos_name", ""),
                                amount = item.optDouble("amount", 0.0),
                                balance = item.optDouble("balance", 0.0),
                                status = item.optString("status", ""),
                                type = item.optString("type", ""),
                                source = item.optString("source", ""),
                                sourceTable = item.optString("source_table", ""),
                                authStatus = item.optString("auth_status", "")
                            )
                        )
                    }
                }

                // All state writes happen on the main looper, and isLoading is cleared in the same
                // block as the data, so the list appears together with its header values.
                Handler(Looper.getMainLooper()).post {
                    workerName.value = name
                    workerCode.value = wCode
                    currentBalance.value = balance
                    totalEntries.value = total
                    entries.value = result
                    errorMessage.value = ""
                    isLoading.value = false
                }
            } catch (e: Exception) {
                connection?.disconnect()
                Handler(Looper.getMainLooper()).post {
                    errorMessage.value = e.message ?: "Unable to load ledger"
                    isLoading.value = false
                }
            }
        }
    }

    // Because the key is Unit, this runs only when the screen enters composition, not on later
    // recompositions.
    LaunchedEffect(Unit) {
        loadLedger()
    }

    // The system back gesture is routed to the same onBack callback as the top-left button.
    BackHandler {
        onBack()
    }

    // This list is recomputed on every recomposition. The match is case-insensitive, so "Pending"
    // and "PENDING" are both kept.
    val displayed = if (filterMode.value == "pending") {
        entries.value.filter { it.status.equals("pending", true) }
    } else {
        entries.value
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, modifier = Modifier.size(40.dp)) {
                backIcon()
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("My Ledger", fontWeight = FontWeight.Bold, fontSize = 20.sp)
                if (workerName.value.isNotBlank()) {
                    Text(workerName.value, fontSize = 12.sp, color = Color.Gray)
                }
            }
            IconButton(onClick = onLogout, modifier = Modifier.size(40.dp)) {
                logoutIcon()
            }
        }

        Spacer(Modifier.height(10.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp)
        ) {
            Column(modifier = Modifier.padding(14.dp)) {
                Text("Current Balance", fontSize = 13.sp, color = Color.Gray)
                Spacer(Modifier.height(3.dp))
                // The balance is formatted with two decimals using the default locale, so for
                // example 1234.5 becomes "₹ 1234.50".
                Text(
                    text = String.format("₹ %.2f", currentBalance.value),
                    fontWeight = FontWeight.Bold,
                    fontSize = 24.sp
                )
                // The code line stays hidden while the code is blank, which includes the time
                // before the first load finishes.
                if (workerCode.value.isNotBlank()) {
                    Spacer(Modifier.height(3.dp))
                    Text("Code: ${workerCode.value}", fontSize = 12.sp, color = Color.Gray)
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The filter buttons only change filterMode, and the displayed list is derived from
            // entries already in memory.
            OutlinedButton(
                onClick = { filterMode.value = "all" },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp)
            ) {
                allEntriesText()
            }
            Spacer(Modifier.size(8.dp))
            OutlinedButton(
                onClick = { filterMode.value = "pending" },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp)
            ) {
                pendingEntriesText()
            }
            Spacer(Modifier.size(4.dp))
            // Refresh reruns the full load, so the spinner replaces the list until the new result
            // is posted.
            IconButton(onClick = { loadLedger() }) {
                refreshIcon()
            }
        }

        Spacer(Modifier.height(6.dp))

        // In "all" mode this compares the parsed list size with the server's total_entries, which
        // comes from a separate field. For example, 40 parsed entries with a total of 120 shows
        // "Entries: 40 / 120".
        Text(
            text = if (filterMode.value == "pending") "Pending: ${displayed.size}" else "Entries: ${displayed.size} / ${totalEntries.value}",
            fontSize = 13.sp,
            color = Color.Gray,
            modifier = Modifier.padding(horizontal = 4.dp)
        )

        Spacer(Modifier.height(8.dp))

        // The branch order sets the priority: loading first, then error, then empty, then the
        // list. The empty check uses the filtered list, so with the pending filter on and no
        // pending rows, the message is "No pending entries" even when other entries exist.
        when {
            isLoading.value -> {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(12.dp))
                    Text("Loading ledger...")
                }
            }

            errorMessage.value.isNotBlank() -> {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(errorMessage.value, color = Color.Red, fontSize = 15.sp)
                    Spacer(Modifier.height(12.dp))
                    // Retry calls the same loader as the refresh button, which clears the error
                    // before fetching again.
                    Button(onClick = { loadLedger() }) {
                        retryText()
                    }
                }
            }

            displayed.isEmpty() -> {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = if (filterMode.value == "pending") "No pending entries" else "No ledger entries found",
                        color = Color.Gray,
                        fontSize = 15.sp
                    )
                }
            }

            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The key joins sourceTable and id, so entries with the same id from different
                    // source tables get distinct keys. Each such pair must be unique within
                    // displayed, because LazyColumn requires unique item keys.
                    items(
                        count = displayed.size,
                        key = { index -> "${displayed[index].sourceTable}-${displayed[index].id}" }
                    ) { index ->
                        WorkerLedgerItemContent(displayed)(this, index)
                    }
                }
            }
        }
    }
}
