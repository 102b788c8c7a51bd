package com.elnotro.syriatelpay.core

/**
 * A versioned list of categories as served by the server.
 */
data class ServerCategories(
    val version: Int,
    val categories: List<ServerCategory>
)
