/*
 * Turns a list index into a key by applying key to the customer at that index.
 */
package com.example.deepledger

class WorkerReceiveScreenItemKey(private val key: (item: WorkerCustomer) -> Any, private val items: List<WorkerCustomer>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
