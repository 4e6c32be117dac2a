/*
 * Models one chat row for display; each instance gets a random UUID id unless one is passed.
 */
package com.elnono.popitka2

import java.util.UUID

data class ClippyUiMessage(
    val id: String = UUID.randomUUID().toString(),
    val sender: SenderType,
    val text: String,
    val isThinking: Boolean = false
) {
    enum class SenderType { USER, CLIPPY }
}
