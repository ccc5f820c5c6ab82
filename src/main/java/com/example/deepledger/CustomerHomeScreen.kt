/*
 * Builds a customer home screen that fetches balances and recent payment receivings from a backend
 * using a stored bearer token. It then shows one of three views: a loading spinner, an error
 * message, or a scrolling list with a balance card, up to five payment cards and a ledger button.
 * CustomerHomeScreen keeps five remembered state values. A background thread performs the request
 * and posts every state change back to the main looper, where recomposition reads it. Rendering
 * checks loading first, then a non-empty error, then draws the content, and PaymentCard draws each
 * receiving from its authStatus and type.
 */
package com.example.deepledger

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The caller supplies customerName and customerCode, which are shown exactly as passed and never
 * replaced from the server response; onViewLedger fires only from the button at the end of the
 * success view.
 */
@Composable
fun CustomerHomeScreen(
    context: Context,
    customerName: String,
    customerCode: String,
    onViewLedger: () -> Unit
) {
    // Both balances start at 0.0 and change only on a successful response; a missing customer
    // object or field keeps 0.0, so an absent authorized_balance shows ₹0.00.
    var authorizedBalance by remember { mutableStateOf(0.0) }
    var roughBalance by remember { mutableStateOf(0.0) }
    var payments by remember { mutableStateOf(emptyList<RecentReceiving>()) }
    // Starts true so the first frame shows the spinner; every exit path of the loader sets it to
    // false, and only that lets the screen leave the loading branch.
    var isLoading by remember { mutableStateOf(true) }
    // An empty string means no error, because rendering tests isNotEmpty; any non-empty text here
    // replaces the whole content with the message.
    var errorMessage by remember { mutableStateOf("") }

    // Keyed on context, so the same loader survives recomposition and is rebuilt only when a
    // different Context is passed.
    val loadPayments = remember(context) {
        suspend {
            // The blocking HttpURLConnection work runs on a plain Thread; the suspend block starts
            // that thread and returns without waiting for the result.
            Thread {
                var connection: HttpURLConnection? = null
                try {
                    // The token is read from the private DeepLedger preferences under the key
                    // token; a null or blank value ends the load before any request is made.
                    val prefs = context.getSharedPreferences("DeepLedger", Context.MODE_PRIVATE)
                    val token = prefs.getString("token", null)

                    if (token.isNullOrBlank()) {
                        // Remembered state is never written directly from this worker thread; each
                        // write in the loader is posted to the main looper like this one.
                        Handler(Looper.getMainLooper()).post {
                            isLoading = false
                            errorMessage = "Login token not found."
                        }
                        return@Thread
                    }

                    val url = URL("${BackendConfig.baseUrl}v1/recent_receiving.php")
                    connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    // Both limits are 10000 ms; if either is exceeded an exception is thrown, and
                    // the outer catch reports it as a connection error.
                    connection.connectTimeout = 10000
                    connection.readTimeout = 10000
                    connection.setRequestProperty("Authorization", "Bearer $token")
                    connection.setRequestProperty("Accept", "application/json")

                    val responseCode = connection.responseCode

                    // A non-2xx response reads the error stream, so an error body that carries
                    // success false and a message still reaches the JSON handling below.
                    val stream = if (responseCode in 200..299) {
                        connection.inputStream
                    } else {
                        connection.errorStream
                    }

                    // use closes the reader once the whole body has been read into one string,
                    // before the connection is disconnected.
                    val responseText = stream.bufferedReader().use { reader ->
                        reader.readText()
                    }

                    connection.disconnect()

                    // Parsing happens inside the posted block, so malformed JSON is caught there
                    // and reported as an invalid server response, not as a connection error.
                    Handler(Looper.getMainLooper()).post {
                        try {
                            val json = JSONObject(responseText)

                            // optBoolean returns false when success is absent or not a boolean, so
                            // any response without a true flag fails with the server's message or
                            // the default text.
                            if (!json.optBoolean("success")) {
                                isLoading = false
                                errorMessage = json.optString("message", "Failed to load payments.")
                                return@post
                            }

                            val customer = json.optJSONObject("customer")

                            // The customer fields authorized_balance and current_balance feed
                            // authorizedBalance and roughBalance respectively.
                            authorizedBalance =
                                customer?.optDouble("authorized_balance", 0.0) ?: 0.0
                            roughBalance =
                                customer?.optDouble("current_balance", 0.0) ?: 0.0

                            val paymentsArray = json.optJSONArray("payments")
                            val list = ArrayList<RecentReceiving>()

                            if (paymentsArray != null) {
                                // Only the first five entries are kept: an array of 8 yields
                                // indices 0 to 4, and an array of 3 yields all three.
                                val limit = minOf(paymentsArray.length(), 5)

                                for (i in 0 until limit) {
                                    // getJSONObject throws when an element is not an object; the
                                    // catch below then reports the error, the balances already
                                    // assigned above stay set, and payments keeps its previous
                                    // value.
                                    val obj = paymentsArray.getJSONObject(i)

                                    // Missing string fields become empty strings, a missing id
                                    // becomes 0 and a missing amount becomes 0.0.
                                    list.add(
                                        RecentReceiving(
                                            id = obj.optInt("id"),
                                            date = obj.optString("date"),
                                            paymentDetails = obj.optString("payment_details"),
                                            fosName = obj.optString("fos_name"),
                                            fosCode = obj.optString("fos_code"),
                                            amount = obj.optDouble("amount", 0.0),
                                            status = obj.optString("status"),
                                            type = obj.optString("type"),
                                            authStatus = obj.optString("auth_status")
                                        )
                                    )
                                }
                            }

                            // The success path clears the loading flag and the error together, so
                            // the next composition draws the list.
                            payments = list
                            isLoading = false
                            errorMessage = ""

                        } catch (e: Exception) {
                            isLoading = false
                            errorMessage = "Invalid server response: ${e.message}"
                        }
                    }

                } catch (e: Exception) {
                    // Any exception thrown before the post, including while opening the connection
                    // or reading the body, is shown as a connection error with its message.
                    connection?.disconnect()
                    Handler(Looper.getMainLooper()).post {
                        isLoading = false
                        errorMessage = "Connection error: ${e.message}"
                    }
                }
            }.start()
        }
    }

    // Keyed on Unit, so loading starts once when the screen enters composition and is not repeated
    // on recomposition.
    LaunchedEffect(Unit) {
        loadPayments()
    }

    // Loading is checked before the error, and the early return skips everything below while the
    // spinner is shown.
    if (isLoading) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF5F7FA))
                .statusBarsPadding(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(color = Color(0xFF0B3D91))
            Spacer(modifier = Modifier.height(12.dp))
            Text("Loading...", color = Color.Gray)
        }
        return
    }

    // Reached only after loading ends; the message replaces the balances, the list and the ledger
    // button, so onViewLedger cannot be reached from this view.
    if (errorMessage.isNotEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF5F7FA))
                .statusBarsPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = errorMessage,
                color = Color(0xFFDC3545),
                fontSize = 15.sp
            )
        }
        return
    }

    // The insets padding keeps content clear of system bars and cutouts, and contentPadding adds
    // the inner margins on top of that.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F7FA))
            .windowInsetsPadding(WindowInsets.safeDrawing),
        contentPadding = PaddingValues(
            start = 16.dp,
            top = 16.dp,
            end = 16.dp,
            bottom = 24.dp
        ),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // This empty item adds one extra 10.dp spacedBy gap above the welcome header.
        item {}

        item {
            Column {
                Text(
                    text = "Welcome, $customerName",
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.height(3.dp))

                Text(
                    text = customerCode,
                    color = Color.Gray,
                    fontSize = 14.sp
                )
            }
        }

        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
            ) {
                Column(
                    modifier = Modifier.padding(18.dp)
                ) {
                    Text(
                        text = "Authorized Balance",
                        color = Color.Gray,
                        fontSize = 14.sp
                    )

                    Spacer(modifier = Modifier.height(5.dp))

                    // Amounts are formatted to two decimals in the default locale, so 1234.5 shows
                    // as ₹1234.50.
                    Text(
                        text = "₹${"%.2f".format(authorizedBalance)}",
                        color = Color(0xFF0B3D91),
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    Text(
                        text = "Rough Balance",
                        color = Color.Gray,
                        fontSize = 13.sp
                    )

                    Spacer(modifier = Modifier.height(3.dp))

                    Text(
                        text = "₹${"%.2f".format(roughBalance)}",
                        color = Color.DarkGray,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }

        item {
            Text(
                text = "Recent Payment Receivings",
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // Each card is keyed by its payment id so Compose can track cards across updates.
        items(payments, key = { it.id }) { payment ->
            PaymentCard(payment)
        }

        // The empty message shows when the response had no payments array or an empty one.
        if (payments.isEmpty()) {
            item {
                Text(
                    text = "No recent payment receivings found.",
                    color = Color.Gray,
                    modifier = Modifier.padding(top = 10.dp)
                )
            }
        }

        // The ledger button is always the last item and appears only in the success view.
        item {
            Spacer(modifier = Modifier.height(6.dp))

            Button(
                onClick = { onViewLedger() },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF0B3D91)
                )
            ) {
                Text("View Ledger")
            }
        }
    }
}

/**
 * Draws one receiving as a card. An authStatus equal to pending, ignoring case, changes the card
 * background and amount color and shows a pending authorization line. Otherwise the type decides
 * the amount's sign and color: only Credit, ignoring case, counts as a credit, so any other value,
 * including an empty type, shows as a minus.
 */
@Composable
fun PaymentCard(payment: RecentReceiving) {
    val isPending = payment.authStatus.equals("pending", ignoreCase = true)
    val isCredit = payment.type.equals("Credit", ignoreCase = true)

    val cardColor = if (isPending) {
        Color(0xFFFFEBEE)
    } else {
        Color.White
    }

    // Pending takes precedence over type, so a pending credit gets the same amount color as a
    // debit while still showing a plus sign.
    val amountColor = when {
        isPending -> Color(0xFFDC3545)
        isCredit -> Color(0xFF198754)
        else -> Color(0xFFDC3545)
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = cardColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = payment.date,
                    color = Color.Gray,
                    fontSize = 13.sp
                )

                // The sign comes only from type, not from authorization status; for example, a
                // non-credit amount of 250.0 shows as -₹250.00.
                Text(
                    text = if (isCredit) {
                        "+₹${"%.2f".format(payment.amount)}"
                    } else {
                        "-₹${"%.2f".format(payment.amount)}"
                    },
                    color = amountColor,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = "Payment Received",
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(10.dp))

            Text(
                text = "Payment Mode: ${payment.paymentDetails}",
                color = Color.DarkGray,
                fontSize = 14.sp
            )

            Spacer(modifier = Modifier.height(5.dp))

            Text(
                text = "Received By: ${payment.fosName}",
                color = Color.DarkGray,
                fontSize = 14.sp
            )

            Spacer(modifier = Modifier.height(5.dp))

            Text(
                text = "FOS Code: ${payment.fosCode}",
                color = Color.Gray,
                fontSize = 13.sp
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = "Status: ${payment.status}",
                color = Color.Gray,
                fontSize = 13.sp
            )

            // Each card shows exactly one authorization line: pending when authStatus matches, and
            // authorized for any other value, including an empty one.
            if (isPending) {
                Spacer(modifier = Modifier.height(7.dp))

                Text(
                    text = "AUTHORIZATION: PENDING",
                    color = Color(0xFFDC3545),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            } else {
                Spacer(modifier = Modifier.height(7.dp))

                Text(
                    text = "AUTHORIZATION: AUTHORIZED",
                    color = Color(0xFF198754),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
