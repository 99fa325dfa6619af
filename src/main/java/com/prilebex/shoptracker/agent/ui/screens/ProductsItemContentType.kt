/*
 * Gives every product-list row a null content type, whatever item sits at that index.
 */
package com.prilebex.shoptracker.agent.ui.screens

class ProductsItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
