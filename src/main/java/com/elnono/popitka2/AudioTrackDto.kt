/*
 * Holds one audio track's data: file path, optional sort position, owner details and an added
 * flag.
 */
package com.elnono.popitka2

data class AudioTrackDto(
    val id: Int,
    val title: String,
    val artist: String,
    val file_path: String,
    val created_at: String?,
    val sort_order: Int? = 0,  // <--- ПОЛЕ ПОРЯДКА
    val owner_id: Int? = null,
    val owner_name: String? = null,
    val is_added: Boolean? = false
)
