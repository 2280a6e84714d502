/*
 * Gives every lazy-list item the same null content type.
 */
package com.zenreno.app

/**
 * Alapértelmezett items contentType lambda (elem -> null).
 */
object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
