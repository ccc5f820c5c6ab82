/*
 * Signs a user in: checks that both fields are filled, posts them to the backend's login on a
 * background thread, and on success stores token, user_type, customer_name and customer_code in the
 * "DeepLedger" preferences that MainActivity and the screens read, then calls onLoginSuccess. A
 * failure shows the server's message.
 */
package com.example.deepledger

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * The login form. context is used only to write the SharedPreferences, and onLoginSuccess runs on
 * the main thread, only after those writes have been committed.
 */
@Composable
fun LoginScreen(context: Context, onLoginSuccess: () -> Unit) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // True while a request is in flight. It disables the button, swaps its label for a spinner,
    // and blocks a second submit.
    var isSubmitting by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("") }

    // A local function that the button calls. It checks the fields first, then guards against a
    // double submit, then starts the request thread.
    fun login() {
        // Whitespace-only input counts as blank, so a username of "  " is rejected here without
        // any request.
        if (username.isBlank() || password.isBlank()) {
            errorMessage = "Please enter username and password."
            return
        }
        // Covers a second call that comes before recomposition has disabled the button, so only
        // one request runs at a time.
        if (isSubmitting) return
        isSubmitting = true
        errorMessage = ""
        // Only the username is trimmed. The password is sent exactly as typed, spaces included.
        val body = JSONObject().put("username", username.trim()).put("password", password)
        Thread {
            val failure = try {
                // With a null token no Authorization header is sent, and the body makes this a
                // POST.
                val json = backendRequest("v2/login.php", null, body)
                // Preferences are written only when success is true. A field missing from the
                // reply is stored as "", since optString defaults to an empty string. commit
                // writes synchronously on this thread, so the values are saved before
                // onLoginSuccess runs.
                json.failureMessage("Login failed.") ?: run {
                    context.getSharedPreferences("DeepLedger", Context.MODE_PRIVATE).edit()
                        .putString("token", json.optString("token"))
                        .putString("user_type", json.optString("user_type"))
                        .putString("customer_name", json.optString("customer_name"))
                        .putString("customer_code", json.optString("customer_code"))
                        .commit()
                    null
                }
            } catch (e: Exception) {
                "Connection error: ${e.message}"
            }
            // The result goes back to the main looper, because Compose state and the success
            // callback must be touched on the main thread.
            Handler(Looper.getMainLooper()).post {
                isSubmitting = false
                // isSubmitting is cleared in both cases. On success errorMessage stays empty,
                // because it was cleared before the request started.
                if (failure == null) onLoginSuccess() else errorMessage = failure
            }
        }.start()
    }

    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("DeepLedger", fontSize = 26.sp, fontWeight = FontWeight.Bold, color = Color(0xFF0B3D91))
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            label = { Text("Username") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(20.dp))
        // Disabled while submitting, so taps are ignored until the result is posted.
        Button(onClick = { login() }, enabled = !isSubmitting, modifier = Modifier.fillMaxWidth()) {
            if (isSubmitting) CircularProgressIndicator(color = Color.White) else Text("Login")
        }
        // The error line and its spacer appear only while there is a message, so the form does not
        // shift when empty.
        if (errorMessage.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(errorMessage, color = Color(0xFFDC3545))
        }
    }
}
