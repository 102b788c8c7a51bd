/*
 * Turns an item key selector into an index-based key function by looking up items[i].
 */
package com.elnotro.syriatelpay.ui

internal
class PayScreenItemKey(private val key: (Any?)->Any? ,
		private val items: List<*>) : (Int)->Any? {

    override fun invoke(i: Int): Any? = key( items[ i ] )

}
