/*
 * The one setting for where the backend lives. Every request is built as baseUrl + its path, so
 * pointing the app at another server (such as the stub in stubs/) changes only this value. It is
 * read from the system property deepledger.baseUrl when that is set.
 */
package com.example.deepledger

object BackendConfig {
    var baseUrl: String = System.getProperty("deepledger.baseUrl") ?: "https://backend.example/Ledger/api/"
}
