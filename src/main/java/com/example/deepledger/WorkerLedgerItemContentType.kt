/*
 * Turns a per-item content-type function into an index lookup; out-of-range indices throw from the
 * list access.
 */
package com.example.deepledger

// Maps a lazy-list index to the content type of the item at that index.
class WorkerLedgerItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
