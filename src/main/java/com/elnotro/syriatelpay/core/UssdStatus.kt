package com.elnotro.syriatelpay.core

/** نتيجة تنفيذ USSD. */
enum class UssdStatus { SUCCESS, FAILED, UNKNOWN }
