/*
 * Turns a per-message content-type function into an index-based one. The index must be within
 * items.
 */
package com.zenreno.app

/**
 * Lazy lista items contentType lambda: az index szerinti elemre alkalmazza a contentType lambdát.
 */
class ItemContentTypeLambda(
    private val contentType: (BmsMessage) -> String,
    private val items: List<BmsMessage>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
