/*
 * Adapts a key function over index and item into a key lookup by index alone.
 */
package com.prilebex.shoptracker.agent.ui.screens

class ProductsItemKey(private val key: (Int, Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(i, items[i])
}
