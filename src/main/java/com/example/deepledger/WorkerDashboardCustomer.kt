/*
 * Immutable per-customer summary holding a code, name, current balance and pending flag.
 */
package com.example.deepledger

data class WorkerDashboardCustomer(
    val code: String,
    val name: String,
    val currentBalance: Double,
    val pending: Boolean
)
