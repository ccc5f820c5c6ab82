/*
 * Shows a form that records a payment received from a customer and sends it to the ledger backend.
 * On first composition it fetches the customer list on a background thread, and the user picks a
 * customer through a searchable dropdown, then enters an amount and payment details. Submitting
 * validates the inputs on the main thread, posts a JSON payload from a worker thread, and hands
 * each outcome back through a Handler on the main looper, where the state values are then written.
 * All state lives in remembered MutableState values local to the composable, and a successful save
 * clears the form for the next entry.
 */
package com.example.deepledger

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material3.Icon
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar

/**
 * onBack is invoked both by the header button and by the system back gesture; the screen keeps no
 * navigation state of its own.
 */
@Composable
fun WorkerReceiveScreen(onBack: () -> Unit) {
    val context = LocalContext.current

    // Customer list filled by loadCustomers; written only from its main-looper callbacks and read
    // through filteredCustomers.
    val customers = remember { mutableStateOf<List<WorkerCustomer>>(emptyList()) }
    // Starts true so the loading card shows on the first frame, before LaunchedEffect has started
    // the fetch; each fetch outcome sets it back to false.
    val customersLoading = remember { mutableStateOf(true) }
    // A non-blank value switches the picker area to the error text and retry button; cleared at
    // the start of each fetch.
    val customersError = remember { mutableStateOf("") }

    // Customer chosen from the dropdown; null means none, which submitReceiving rejects first.
    val selected = remember { mutableStateOf<WorkerCustomer?>(null) }
    // While true the field is editable and shows searchQuery with the list below it; while false
    // it is read-only and shows the current selection.
    val showDropdown = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    val paymentDetails = remember { mutableStateOf("") }
    // Sent as the entry's type and shown in the success message; put back to "Credit" after a
    // save.
    val depositType = remember { mutableStateOf("Credit") }
    // Set for the whole life of a request; it disables the save button and makes submitReceiving
    // return early.
    val isSubmitting = remember { mutableStateOf(false) }
    // Blank hides the message area; otherwise the text is shown in red or green depending on
    // isError.
    val resultMessage = remember { mutableStateOf("") }
    // True when resultMessage describes a failure
    val isError = remember { mutableStateOf(false) }

    // Read on each recomposition; an absent key or a null value becomes an empty string, which
    // both network functions treat as not logged in.
    val prefs = context.getSharedPreferences("DeepLedger", Context.MODE_PRIVATE)
    val loginToken = prefs.getString("token", "") ?: ""

    // Fetches customers in the background and reports through customers, customersLoading and
    // customersError; an HTTP error status, a non-JSON body and a false success flag all end in
    // the same catch and set customersError.
    fun loadCustomers() {
        if (loginToken.isBlank()) {
            customersError.value = "Login token not found. Please login again."
            customersLoading.value = false
            return
        }

        customersLoading.value = true
        customersError.value = ""

        // HttpURLConnection blocks, so the request runs on a plain thread and every result is
        // posted back to the main looper.
        Thread {
            var connection: HttpURLConnection? = null
            try {
                connection =
                    URL("${BackendConfig.baseUrl}v2/customers_list.php").openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                connection.setRequestProperty("Authorization", "Bearer $loginToken")
                connection.setRequestProperty("Accept", "application/json")

                val responseCode = connection.responseCode
                // Error bodies come from errorStream, which can be null, so the read below falls
                // back to an empty string.
                val stream = if (responseCode in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }

                val responseText = stream?.bufferedReader()?.use { it.readText() } ?: ""
                connection.disconnect()

                // Checked after the body has been read; the thrown message reaches customersError
                // through the catch below.
                if (responseCode !in 200..299) {
                    throw Exception("Server returned HTTP $responseCode")
                }

                // A body that is not a JSON object throws here and is reported the same way as an
                // HTTP failure.
                val json = JSONObject(responseText)
                val success = json.optBoolean("success", false)

                if (!success) {
                    throw Exception(json.optString("message", "Unable to load customers."))
                }

                // A missing customers array leaves the list empty while still counting as a
                // successful load.
                val customersArray = json.optJSONArray("customers")
                val loadedCustomers = mutableListOf<WorkerCustomer>()

                if (customersArray != null) {
                    for (i in 0 until customersArray.length()) {
                        // Entries that are not JSON objects are skipped; missing fields fall back
                        // to 0, empty strings or 0.0.
                        val item = customersArray.optJSONObject(i) ?: continue

                        loadedCustomers.add(
                            WorkerCustomer(
                                id = item.optInt("id", 0),
                                code = item.optString("code", ""),
                                name = item.optString("name", ""),
                                currentBalance = item.optDouble("current_balance", 0.0)
                            )
                        )
                    }
                }

                // List and loading flag are written together in one posted block on the main
                // thread.
                Handler(Looper.getMainLooper()).post {
                    customers.value = loadedCustomers
                    customersLoading.value = false
                }
            } catch (e: Exception) {
                connection?.disconnect()
                Handler(Looper.getMainLooper()).post {
                    customersError.value = e.message ?: "Unable to load customers."
                    customersLoading.value = false
                }
            }
        }.start()
    }

    // Validates in a fixed order (customer, blank amount, number format, sign, payment details,
    // token), stopping at the first failure with a red message; only input that passes all checks
    // starts the POST.
    fun submitReceiving() {
        val customer = selected.value

        if (customer == null) {
            resultMessage.value = "Please select a customer."
            isError.value = true
            return
        }

        if (amount.value.isBlank()) {
            resultMessage.value = "Please enter amount."
            isError.value = true
            return
        }

        // For example "12.5" parses to 12.5, while "12,5" or "abc" give null and stop at the next
        // check.
        val amountValue = amount.value.toDoubleOrNull()

        if (amountValue == null) {
            resultMessage.value = "Please enter a valid amount."
            isError.value = true
            return
        }

        // Only values below zero are rejected here.
        if (amountValue < 0.0) {
            resultMessage.value = "Amount cannot be negative."
            isError.value = true
            return
        }

        if (paymentDetails.value.isBlank()) {
            resultMessage.value = "Please enter payment details."
            isError.value = true
            return
        }

        // Sits after the field checks, so validation messages can still appear while a request is
        // running.
        if (isSubmitting.value) return

        if (loginToken.isBlank()) {
            resultMessage.value = "Login token not found. Please login again."
            isError.value = true
            return
        }

        // Set before the thread starts so a second call sees it at once; every path inside the
        // thread posts it back to false.
        isSubmitting.value = true
        resultMessage.value = ""
        isError.value = false

        Thread {
            var connection: HttpURLConnection? = null
            try {
                // Calendar.MONTH is zero-based, so the +1 turns month index 2 into "03", giving a
                // zero-padded year-month-day string.
                val calendar = Calendar.getInstance()
                val today = String.format(
                    "%04d-%02d-%02d",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH)
                )

                connection =
                    URL("${BackendConfig.baseUrl}v2/single_receiving.php").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                connection.setRequestProperty("Authorization", "Bearer $loginToken")
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")

                // The customer code goes out as dealer_code, and the details text is trimmed so
                // surrounding whitespace is not sent.
                val payload = JSONObject().apply {
                    put("receiving_date", today)
                    put("dealer_code", customer.code)
                    put("amount", amountValue)
                    put("type", depositType.value)
                    put("payment_details", paymentDetails.value.trim())
                }

                // The body must be written before responseCode is read; use closes the writer and
                // with it the request stream.
                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(payload.toString())
                    writer.flush()
                }

                // Reading responseCode sends the request and waits for the status line.
                val responseCode = connection.responseCode
                val stream = if (responseCode in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }

                val responseText = stream?.bufferedReader()?.use { it.readText() } ?: ""
                connection.disconnect()

                // Parsing happens inside the posted block, so a malformed body is caught by the
                // inner catch and reported as an invalid response, not as a connection error.
                Handler(Looper.getMainLooper()).post {
                    try {
                        val json = JSONObject(responseText)
                        val success = json.optBoolean("success", false)

                        // A non-2xx response whose error body still parses as JSON lands in the
                        // else branch with the server's message.
                        if (success) {
                            val receiving = json.optJSONObject("receiving")
                            // Falls back to the locally known name when the response has no
                            // receiving object or no customer_name; the id likewise falls back to
                            // 0.
                            val customerName = receiving?.optString("customer_name", customer.name) ?: customer.name
                            val id = receiving?.optInt("id", 0) ?: 0

                            // The amount is shown with two decimals, so 1500.0 prints as 1500.00;
                            // customer and amount are the values captured when the submit began.
                            resultMessage.value =
                                "Receiving saved successfully.\n" +
                                "Customer: $customerName (${customer.code})\n" +
                                "Amount: ₹${String.format("%.2f", amountValue)}\n" +
                                "Type: ${depositType.value}\n" +
                                "Status: Pending\n" +
                                "ID: $id"

                            isError.value = false

                            // The form is cleared only on success; selected becomes null, so the
                            // next submit needs a new pick.
                            selected.value = null
                            searchQuery.value = ""
                            amount.value = ""
                            paymentDetails.value = ""
                            depositType.value = "Credit"
                        } else {
                            resultMessage.value = json.optString("message", "Receiving failed.")
                            isError.value = true
                        }

                        isSubmitting.value = false
                    } catch (e: Exception) {
                        isSubmitting.value = false
                        resultMessage.value = "Invalid server response."
                        isError.value = true
                    }
                }
            } catch (e: Exception) {
                // Connection failures, timeouts and stream errors end here; a null exception
                // message prints as "null" inside the template.
                connection?.disconnect()
                Handler(Looper.getMainLooper()).post {
                    isSubmitting.value = false
                    resultMessage.value = "Connection error: ${e.message}"
                    isError.value = true
                }
            }
        }.start()
    }

    // The Unit key runs the fetch once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        loadCustomers()
    }

    // Sends the system back action to the same callback as the header button.
    BackHandler {
        onBack()
    }

    // Recomputed on every recomposition; matches name or code case-insensitively, so the query
    // "ab" keeps both a customer named "Abacus Traders" and one with code "X-AB1".
    val filteredCustomers = if (searchQuery.value.isBlank()) {
        customers.value
    } else {
        customers.value.filter {
            it.name.contains(searchQuery.value, ignoreCase = true) ||
            it.code.contains(searchQuery.value, ignoreCase = true)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Two equal weighted spacers plus a 40 dp spacer matching the back button's width keep the
        // title centred.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.size(40.dp)
            ) {
                Icon(Icons.Default.ArrowBack, contentDescription = "Back")
            }

            Spacer(modifier = Modifier.weight(1f))

            Text(
                "Add Receiving",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.weight(1f))
            Spacer(modifier = Modifier.size(40.dp))
        }

        Spacer(Modifier.height(16.dp))

        Text(
            "Select Customer",
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(Modifier.height(6.dp))

        // Exactly one of three views is shown: the loading card, the error text with retry, or the
        // picker.
        if (customersLoading.value) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F5F5))
            ) {
                Row(
                    modifier = Modifier.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = Color(0xFF2260FF)
                    )
                    Spacer(Modifier.width(10.dp))
                    Text("Loading customers...")
                }
            }
        } else if (customersError.value.isNotBlank()) {
            Text(
                customersError.value,
                color = Color.Red,
                fontSize = 13.sp
            )
            Spacer(Modifier.height(6.dp))
            // Retry calls loadCustomers again, which clears the error and shows the loading card
            // while it runs.
            OutlinedButton(onClick = { loadCustomers() }) {
                Text("Retry")
            }
        } else {
            // When open, the field shows the live search text; when closed, it shows the selection
            // as "name (code)", or nothing if none is picked.
            val displayText = if (showDropdown.value) {
                searchQuery.value
            } else {
                selected.value?.let {
                    "${it.name} (${it.code})"
                } ?: ""
            }

            // Typing always opens the dropdown, so search text and the visible list stay in step.
            OutlinedTextField(
                value = displayText,
                onValueChange = {
                    searchQuery.value = it
                    showDropdown.value = true
                },
                modifier = Modifier.fillMaxWidth(),
                readOnly = !showDropdown.value,
                placeholder = {
                    Text("Search customer")
                },
                trailingIcon = {
                    IconButton(
                        onClick = {
                            showDropdown.value = !showDropdown.value
                            if (!showDropdown.value) {
                                // Closing through the trailing icon drops the search text, so
                                // reopening starts with the full list.
                                searchQuery.value = ""
                            }
                        }
                    ) {
                        Icon(
                            if (showDropdown.value) Icons.Default.ArrowDropUp else Icons.Default.ArrowDropDown,
                            contentDescription = "Customers"
                        )
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(10.dp)
            )

            if (showDropdown.value) {
                Spacer(Modifier.height(4.dp))

                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp),
                    shape = RoundedCornerShape(10.dp),
                    elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
                ) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // Rows index into filteredCustomers as computed in this recomposition, so
                        // the list follows the search text; a pick stores the customer, clears the
                        // search and closes the list.
                        val rowContent = WorkerReceiveScreenItemContent(filteredCustomers, selected, searchQuery, showDropdown)
                        items(filteredCustomers.size) { index ->
                            rowContent(this, index)
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        Text(
            "Amount",
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(Modifier.height(6.dp))

        OutlinedTextField(
            value = amount.value,
            onValueChange = { amount.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = {
                Text("Enter amount")
            },
            singleLine = true,
            shape = RoundedCornerShape(10.dp)
        )

        Spacer(Modifier.height(14.dp))

        Text(
            "Payment Details",
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(Modifier.height(6.dp))

        OutlinedTextField(
            value = paymentDetails.value,
            onValueChange = { paymentDetails.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .height(110.dp),
            placeholder = {
                Text("Enter payment details")
            },
            shape = RoundedCornerShape(10.dp)
        )

        Spacer(Modifier.height(20.dp))

        // Disabled while a submit is running; together with the isSubmitting check in
        // submitReceiving it blocks duplicate requests.
        Button(
            onClick = { submitReceiving() },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            enabled = !isSubmitting.value,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF3675E8)
            )
        ) {
            // The spinner replaces the label for as long as isSubmitting stays true.
            if (isSubmitting.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } else {
                Text(
                    "Save Receiving",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // Validation, server and connection messages all share this area, and one blank message
        // hides it.
        if (resultMessage.value.isNotBlank()) {
            Spacer(Modifier.height(16.dp))

            Text(
                text = resultMessage.value,
                color = if (isError.value) Color.Red else Color(0xFF167A35),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
