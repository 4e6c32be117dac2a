/*
 * Holds an achievement's title and icon, either of which may be null.
 */
package com.elnono.popitka2

data class AchievementDto(
    val title: String?,
    val icon: String?
)
