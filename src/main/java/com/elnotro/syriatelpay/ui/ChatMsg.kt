/*
 * One chat line: its text and whether the user sent it.
 */
package com.elnotro.syriatelpay.ui

internal data class ChatMsg(val fromUser: Boolean, val text: String)
