/*
 * Holds one imported customer: name, tel and note, all plain strings.
 */
package com.elnotro.syriatelpay.core

data class ImportedCustomer(val name: String, val tel: String, val note: String)
