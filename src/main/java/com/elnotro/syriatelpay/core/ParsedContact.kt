/*
 * Pairs a name with a phone string; as a data class, equality compares both fields.
 */
package com.elnotro.syriatelpay.core

data class ParsedContact(val name: String, val phone: String)
