package com.elnotro.syriatelpay.core

/** شبكة الاتصالات. */
enum class Carrier { SYRIATEL, MTN }
