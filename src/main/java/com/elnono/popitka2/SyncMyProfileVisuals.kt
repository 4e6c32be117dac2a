/*
 * Refreshes the profile visuals by delegating to the activity's asset loader.
 */
package com.elnono.popitka2

fun syncMyProfileVisuals(activity: DialogsActivity) {
    activity.loadVisualAssets()
}
