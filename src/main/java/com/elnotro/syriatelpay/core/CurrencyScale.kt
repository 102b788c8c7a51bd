package com.elnotro.syriatelpay.core

/** Currency scale: old SYP, new SYP, or both. */
enum class CurrencyScale { OLD, NEW, BOTH }
