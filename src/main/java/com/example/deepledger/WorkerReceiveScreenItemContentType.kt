/*
 * Turns a list index into a content type by applying contentType to the customer at that index.
 */
package com.example.deepledger

class WorkerReceiveScreenItemContentType(private val contentType: (item: WorkerCustomer) -> Any?, private val items: List<WorkerCustomer>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
