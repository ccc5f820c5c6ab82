/*
 * Holds the context and four Compose states and passes them to loadDashboard when invoked.
 */
package com.example.deepledger

import android.content.Context
import androidx.compose.runtime.MutableState

/** Reloads the worker dashboard into the given screen states. */
class WorkerDashboardReloader(
    private val context: Context,
    private val errorMessage: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val dashboard: MutableState<WorkerDashboardData>
) {
    /**
     * It passes the same arguments as WorkerDashboardLoader, so the two behave the same for the
     * same states.
     */
    suspend operator fun invoke() {
        loadDashboard(
            context = context,
            errorMessage = errorMessage,
            loading = loading,
            refreshing = refreshing,
            dashboard = dashboard
        )
    }
}
