/*
 * Keeps fixed composable content that reads no state, such as button labels, icons, hint text and
 * list spacing, as fields of one object. Each lambda is therefore created once and shared across
 * recompositions. The RowScope fields are meant to fill row-content slots. The two plain lambdas
 * hold a search icon and hint text. The LazyItemScope field is meant to be a lazy list item.
 */
package com.example.deepledger

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsWorkerHomeScreen {
    val retryText: @Composable RowScope.() -> Unit = {
        Text(text = "Retry")
    }

    /**
     * The icon has a null content description because the Text beside it already names the action.
     * The 6 dp spacer keeps the icon and label apart.
     */
    val addReceivingContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Add, contentDescription = null)
        Spacer(modifier = Modifier.width(width = 6.dp))
        Text(text = "Add Receiving")
    }

    val myLedgerContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.MenuBook, contentDescription = null)
        Spacer(modifier = Modifier.width(width = 6.dp))
        Text(text = "My Ledger")
    }

    val viewAllText: @Composable RowScope.() -> Unit = {
        Text(text = "View All")
    }

    /**
     * This holds the same content as the next field but is a separate object. The two Pending
     * fields below are paired the same way.
     */
    val allSelectedText: @Composable RowScope.() -> Unit = {
        Text(text = "All")
    }

    val allText: @Composable RowScope.() -> Unit = {
        Text(text = "All")
    }

    val pendingSelectedText: @Composable RowScope.() -> Unit = {
        Text(text = "Pending")
    }

    val pendingText: @Composable RowScope.() -> Unit = {
        Text(text = "Pending")
    }

    val searchIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Search, contentDescription = "Search") }

    /**
     * Plain hint text with no parameters or state, so one shared instance serves every use.
     */
    val searchPlaceholder: @Composable () -> Unit = { Text(text = "Search customer or code") }

    /**
     * The LazyItemScope receiver means this is used as a lazy list item that only adds 20 dp of
     * vertical space.
     */
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(height = 20.dp))
    }
}
