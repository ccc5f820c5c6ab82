/*
 * Immutable record of one customer ledger row, holding amount, balance, statuses, ledger type and
 * source table.
 */
package com.example.deepledger

data class CustomerLedgerEntry(
    val id: Int,
    val date: String,
    val particulars: String,
    val fosName: String,
    val amount: Double,
    val balance: Double,
    val status: String,
    val type: String,
    val ledgerType: String,
    val sourceTable: String,
    val authStatus: String
)
