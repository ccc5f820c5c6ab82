/*
 * Immutable record of one receiving entry, holding payment details, FOS name and code, amount and
 * statuses.
 */
package com.example.deepledger

data class RecentReceiving(
    val id: Int,
    val date: String,
    val paymentDetails: String,
    val fosName: String,
    val fosCode: String,
    val amount: Double,
    val status: String,
    val type: String,
    val authStatus: String
)
