/*
 * Holds modal timing and depth settings, taking delays from a constant plus a resource and limits
 * from the plugin's configuration, with fallbacks when a key is absent.
 */
package com.fendator.capacitor.plugin.NativeModal

import android.content.res.Resources
import android.util.TypedValue
import com.getcapacitor.Plugin
import com.fendator.capacitor.R

data class NativeModalData(val resources: Resources, val plugin: Plugin) {
    val delayToSnapshotRemove = 50L

    val delayToWebViewReplace: Long
    /**
     * The replace delay is the snapshot removal delay plus the raw data of the slide-down duration
     * resource, so the replace follows the snapshot removal.
     */
    init {
        val typedValue = TypedValue()
        resources.getValue(R.dimen.slide_down_animation_duration, typedValue, true)
        delayToWebViewReplace = delayToSnapshotRemove + typedValue.data
    }

    val maxModalDepth: Int = plugin.getConfigValue("maxModalDepth") as Int? ?: 2
    val defaultDelayToSnapshot: Double = (plugin.getConfigValue("defaultDelayToSnapshot") as Number?)?.toDouble() ?: 0.0
}
