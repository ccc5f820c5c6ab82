/*
 * Draws one customer row for a lazy list, looking the customer up by index in the list it was
 * built with. The three MutableState holders are shared with whoever creates this object. A tap
 * writes all three together, so the caller's selection, search text and dropdown visibility change
 * at once and recompose whatever reads them.
 */
package com.example.deepledger

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class WorkerReceiveScreenItemContent(private val items: List<WorkerCustomer>, private val selectedCustomer: MutableState<WorkerCustomer?>, private val customerSearch: MutableState<String>, private val dropdownExpanded: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie inside items or this lookup throws, so the lazy list should be sized
        // from this same list.
        val customer: WorkerCustomer = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Picking a customer clears the search text and closes the dropdown
                    selectedCustomer.value = customer
                    customerSearch.value = ""
                    dropdownExpanded.value = false
                }
                .padding(12.dp)
        ) {
            // Shows the name, then the code in brackets: name X and code C01 read "X (C01)".
            Text(
                text = customer.name + " (" + customer.code + ")",
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )
            // %.2f rounds to two decimals using the default locale, so 1234.5 shows as 1234.50.
            Text(
                text = "Balance: \u20b9" + String.format("%.2f", customer.currentBalance),
                color = Color.Gray,
                fontSize = 12.sp
            )
        }
    }
}
