/*
 * Plain value pairing a tab's icon string with its label.
 */
package com.elnotro.syriatelpay

data class TabDef(val icon: String, val label: String)
