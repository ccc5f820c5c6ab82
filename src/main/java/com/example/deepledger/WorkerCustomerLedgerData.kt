/*
 * Bundles a customer's name and codes, balance, two entry counts, a showing text and the list of
 * ledger entries.
 */
package com.example.deepledger

data class WorkerCustomerLedgerData(
    val customerName: String,
    val customerCode: String,
    val companyCode: String,
    val currentBalance: Double,
    val totalEntries: Int,
    val returnedEntries: Int,
    val showing: String,
    val ledger: List<WorkerCustomerLedgerEntry>
)
