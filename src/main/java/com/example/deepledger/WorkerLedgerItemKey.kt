/*
 * Turns a per-item key function into an index lookup over one list.
 */
package com.example.deepledger

// Maps a lazy-list index to the key of the item at that index.
class WorkerLedgerItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Out-of-range indices throw rather than return null.
        return key(items[index])
    }
}
