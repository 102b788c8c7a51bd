/*
 * Holds a units and price pair as two immutable Double values.
 */
package com.elnotro.syriatelpay.ui

data class SendItem(val units: Double, val price: Double)
