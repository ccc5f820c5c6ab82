/*
 * Wraps a suspend call to loadDashboard in an object holding the context and four Compose states,
 * so callers run the load with a plain call.
 */
package com.example.deepledger

import android.content.Context
import androidx.compose.runtime.MutableState

/** Loads the worker dashboard into the given screen states. */
class WorkerDashboardLoader(
    private val context: Context,
    private val errorMessage: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val dashboard: MutableState<WorkerDashboardData>
) {
    /**
     * Suspends, so it must be called from a coroutine.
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
