/*
 * Content-type function that returns null for any item it is given.
 */
package com.example.deepledger

object WorkerReceiveScreenItemDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
