package com.elnotro.syriatelpay.core

/** دور في محادثة المساعد. [fromUser] = رسالة المستخدم، وإلا رسالة المساعد. */
data class ChatTurn(val fromUser: Boolean, val text: String)
