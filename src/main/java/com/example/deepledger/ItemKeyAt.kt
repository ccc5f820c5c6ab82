/*
 * Lets callers that work by list index reuse a per-entry key function; the index must lie within
 * items.
 */
package com.example.deepledger

/** Maps a list index to the key of the item at that index. */
class ItemKeyAt(
    private val key: (WorkerCustomerLedgerEntry) -> Any,
    private val items: List<WorkerCustomerLedgerEntry>
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
