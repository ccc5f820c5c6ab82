/*
 * Suspend wrapper that hands its six arguments, in the same order, straight to loadCustomerLedger
 * and returns whatever that call returns.
 */
package com.example.deepledger

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun loadLedgerOnOpen(
    context: Context,
    customerCode: String,
    errorMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    ledgerData: MutableState<WorkerCustomerLedgerData?>
) = loadCustomerLedger(context, customerCode, errorMessage, loading, refreshing, ledgerData)
