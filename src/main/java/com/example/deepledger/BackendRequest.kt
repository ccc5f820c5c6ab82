/*
 * One blocking HTTP+JSON call to the backend, for the screens that came after CustomerHomeScreen and
 * WorkerLedgerScreen: GET without a body, POST with one, the Bearer token when given, and the body
 * of an error status read as well, since the backend answers errors as {"success": false, ...}.
 * Callers run it on a plain thread and post the result to the main looper.
 */
package com.example.deepledger

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal fun backendRequest(path: String, token: String?, body: JSONObject? = null): JSONObject {
    val connection = URL(BackendConfig.baseUrl + path).openConnection() as HttpURLConnection
    connection.requestMethod = if (body == null) "GET" else "POST"
    connection.connectTimeout = 15000
    connection.readTimeout = 15000
    connection.setRequestProperty("Accept", "application/json")
    if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
    val code: Int
    val text: String
    try {
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            OutputStreamWriter(connection.outputStream).use { it.write(body.toString()) }
        }
        code = connection.responseCode
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        text = stream?.bufferedReader()?.use { it.readText() } ?: ""
    } finally {
        connection.disconnect()
    }
    // A body that is not JSON becomes the HTTP status, so the screen says what went wrong.
    return try {
        JSONObject(text)
    } catch (e: Exception) {
        throw Exception("Server returned HTTP $code")
    }
}

/** The server's message when success is not true, else null. */
internal fun JSONObject.failureMessage(fallback: String): String? =
    if (optBoolean("success", false)) null else optString("message", fallback)
