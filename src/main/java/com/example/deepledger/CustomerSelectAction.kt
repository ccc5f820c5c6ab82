/*
 * Binds one customer to the selection callback as a no-argument lambda.
 */
package com.example.deepledger

/** Reports the customer's code to the selection callback. */
class CustomerSelectAction(
    private val onCustomerSelected: (String) -> Unit,
    private val customer: WorkerDashboardCustomer
) : () -> Unit {
    /**
     * Reads customer.code at each call.
     */
    override fun invoke() = onCustomerSelected(customer.code)
}
