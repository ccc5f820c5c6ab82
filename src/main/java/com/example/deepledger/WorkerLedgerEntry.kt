/*
 * Immutable record of one worker ledger row, with value equality and copy from the data class.
 */
package com.example.deepledger

data class WorkerLedgerEntry(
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
