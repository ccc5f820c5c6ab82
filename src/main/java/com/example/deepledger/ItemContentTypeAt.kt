/*
 * Works like ItemKeyAt but for content types, and its result may be null, so
 * ItemsDefaultContentType fits as contentType.
 */
package com.example.deepledger

// Maps a list index to the content type of the item at that index.
private class ItemContentTypeAt(
    private val contentType: (WorkerCustomerLedgerEntry) -> Any?,
    private val items: List<WorkerCustomerLedgerEntry>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
