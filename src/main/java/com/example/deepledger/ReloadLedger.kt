/*
 * Has the same signature and body as loadLedgerOnOpen, so it also passes the same four state
 * holders to loadCustomerLedger unchanged.
 */
package com.example.deepledger

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun reloadLedger(
    context: Context,
    customerCode: String,
    errorMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    ledgerData: MutableState<WorkerCustomerLedgerData?>
) = loadCustomerLedger(context, customerCode, errorMessage, loading, refreshing, ledgerData)
