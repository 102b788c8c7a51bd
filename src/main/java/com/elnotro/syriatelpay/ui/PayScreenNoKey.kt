/*
 * Key selector that maps every item to null, whatever the input.
 */
package com.elnotro.syriatelpay.ui

internal
object PayScreenNoKey : (Any?)->Any? {

    override fun invoke(it: Any?): Any? = null

}
