/*
 * Adapts a per-item content-type lambda to lookup by index over a list.
 */
package com.example.deepledger

/** Maps a list index to the content type of the item at that index. */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * A null from contentType passes through, and an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
