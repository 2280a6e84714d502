/*
 * Turns a per-message key function into an index-based one. The index must be valid for items.
 */
package com.zenreno.app

/**
 * Lazy lista items key lambda: az index szerinti elemre alkalmazza a kulcs lambdát.
 */
class ItemKeyLambda(
    private val key: (BmsMessage) -> String,
    private val items: List<BmsMessage>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
