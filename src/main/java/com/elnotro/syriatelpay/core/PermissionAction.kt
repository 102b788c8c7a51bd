/*
 * Three outcomes a permission check can yield: already granted, request prompt, or open settings.
 */
package com.elnotro.syriatelpay.core

enum class PermissionAction { ALREADY_GRANTED, REQUEST_PROMPT, OPEN_SETTINGS }
