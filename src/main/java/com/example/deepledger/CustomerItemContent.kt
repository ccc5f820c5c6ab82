/*
 * Draws the customer at a lazy-list index as a CustomerDashboardRow with a remembered
 * CustomerSelectAction.
 */
package com.example.deepledger

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Renders one customer row of the dashboard's lazy list. */
class CustomerItemContent(
    private val items: List<WorkerDashboardCustomer>,
    private val onCustomerSelected: (String) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val customer = items[index]
        // Keyed on both the callback and the customer, so a new action is built only when either
        // changes.
        val onSelect = remember(onCustomerSelected, customer) {
            CustomerSelectAction(onCustomerSelected, customer)
        }
        CustomerDashboardRow(customer, onSelect)
    }
}
