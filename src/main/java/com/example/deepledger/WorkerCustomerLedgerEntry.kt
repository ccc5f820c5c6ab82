/*
 * Holds one ledger row as immutable values, with dates, status and type kept as strings and
 * amounts as doubles.
 */
package com.example.deepledger

data class WorkerCustomerLedgerEntry(
    val id: Int,
    val date: String,
    val particulars: String,
    val fosName: String,
    val amount: Double,
    val balance: Double,
    val status: String,
    val type: String,
    val source: String,
    val sourceTable: String,
    val authStatus: String
)
