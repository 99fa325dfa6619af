package com.prilebex.shoptracker.agent.ui.screens

import kotlin.jvm.internal.Lambda

class ProductsItemContentType(private val items: List<Any?>) : Lambda<Any?>(1),
    (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The read still throws on an out-of-range index, but every item gets a null content type.
        items[i]
        return null
    }
}
