/*
 * Bundles a worker's identity, company, own balance and list of customer summaries, while
 * customerCount and totalCustomerBalance are stored as given rather than computed from that list.
 */
package com.example.deepledger

data class WorkerDashboardData(
    val workerName: String,
    val workerCode: String,
    val workerEmail: String,
    val companyCode: String,
    val companyName: String,
    val workerBalance: Double,
    val customerCount: Int,
    val totalCustomerBalance: Double,
    val customers: List<WorkerDashboardCustomer>
)
