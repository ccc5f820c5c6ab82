/*
 * Singleton lambda that maps any item to null.
 */
package com.example.deepledger

/** Default per-item lambda for lazy lists; always yields null. */
object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type permits only null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
