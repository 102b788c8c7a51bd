/*
 * Pairs a price with a unit count, both stored as doubles.
 */
package com.elnotro.syriatelpay.core

data class Cat(val price: Double, val units: Double)
