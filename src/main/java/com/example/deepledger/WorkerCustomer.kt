/*
 * A data class of id, code, name and balance, so equality compares all four fields.
 */
package com.example.deepledger

data class WorkerCustomer(
    val id: Int,
    val code: String,
    val name: String,
    val currentBalance: Double
)
