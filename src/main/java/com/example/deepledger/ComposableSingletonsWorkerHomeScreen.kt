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

internal object `ComposableSingletons$WorkerHomeScreenKt` {
    val `lambda$-254459842`: @Composable RowScope.() -> Unit = {
        Text(text = "Retry")
    }

    /**
     * The icon has a null content description because the Text beside it already names the action.
     * The 6 dp spacer keeps the icon and label apart.
     */
    val `lambda$-1837671333`: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Add, contentDescription = null)
        Spacer(modifier = Modifier.width(width = 6.dp))
        Text(text = "Add Receiving")
    }

    val `lambda$-1208765436`: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.MenuBook, contentDescription = null)
        Spacer(modifier = Modifier.width(width = 6.dp))
        Text(text = "My Ledger")
    }

    val `lambda$1306803085`: @Composable RowScope.() -> Unit = {
        Text(text = "View All")
    }

    /**
     * This holds the same content as the next field but is a separate object. The two Pending
     * fields below are paired the same way.
     */
    val `lambda$-1874478050`: @Composable RowScope.() -> Unit = {
        Text(text = "All")
    }

    val `lambda$477849523`: @Composable RowScope.() -> Unit = {
        Text(text = "All")
    }

    val `lambda$-1009113465`: @Composable RowScope.() -> Unit = {
        Text(text = "Pending")
    }

    val `lambda$424886492`: @Composable RowScope.() -> Unit = {
        Text(text = "Pending")
    }

    val `lambda$-1968611794`: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Search, contentDescription = "Search") }

    /**
     * Plain hint text with no parameters or state, so one shared instance serves every use.
     */
    val `lambda$234825965`: @Composable () -> Unit = { Text(text = "Search customer or code") }

    /**
     * The LazyItemScope receiver means this is used as a lazy list item that only adds 20 dp of
     * vertical space.
     */
    val `lambda$-625819695`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(height = 20.dp))
    }
}
