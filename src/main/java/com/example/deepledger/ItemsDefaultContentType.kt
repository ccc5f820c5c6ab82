/*
 * A function object that returns null for any ledger entry and ignores its argument.
 */
package com.example.deepledger

// Default content type for list items: none.
internal object ItemsDefaultContentType : (WorkerCustomerLedgerEntry) -> Any? {
    override fun invoke(item: WorkerCustomerLedgerEntry): Any? = null
}
