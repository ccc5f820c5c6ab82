/*
 * Works like ItemKeyAt but for content types, and its result may be null, so
 * ItemsDefaultContentType fits as contentType.
 */
package com.example.deepledger

/** Maps a list index to the content type of the item at that index. */
class ItemContentTypeAt(
    private val contentType: (WorkerCustomerLedgerEntry) -> Any?,
    private val items: List<WorkerCustomerLedgerEntry>
) : (Int) -> Any? {
    /**
     * A null from contentType passes through, and an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
