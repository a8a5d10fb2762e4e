/*
 * Exposes device helpers to JavaScript, most of which just resolve on Android. `load` records
 * whether the activity was locked to portrait, and the two orientation methods act only in that
 * case. `getStatusBarInfo` reports the shared companion `statusBarHeight`. When that height is
 * known, it also reapplies the fullscreen layout on the UI thread.
 */
package com.fendator.capacitor.plugin.Utils

import android.content.pm.ActivityInfo
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.MainActivity

@CapacitorPlugin(name = "FendatorUtils", permissions = [])
class FendatorUtils : Plugin() {
    /**
     * Set once in `load` from the activity's requested orientation at that moment. When false,
     * both orientation methods leave the orientation untouched.
     */
    private var isPortraitDevice = false

    companion object {
        /**
         * Shared static value. While it is null, `getStatusBarInfo` reports a null height and
         * skips the layout change.
         */
        var statusBarHeight: Int? = null
    }

    override fun load() {
        super.load()
        isPortraitDevice = activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    // just resolve calls on Android
    @PluginMethod
    fun disableScrolling(call: PluginCall) {
        call.resolve()
    }

    // composeMail not yet supported on Android
    @PluginMethod
    fun composeMail(call: PluginCall) {
        call.resolve()
    }

    @PluginMethod
    fun allowAnyOrientation(call: PluginCall) {
        if (isPortraitDevice) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }

        call.resolve()
    }

    @PluginMethod
    fun forcePortrait(call: PluginCall) {
        if (isPortraitDevice) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        call.resolve()
    }

    @PluginMethod
    fun setStatusBarStyle(call: PluginCall) {
        // not supported on Android
        call.resolve()
    }

    @PluginMethod
    fun showStatusBar(call: PluginCall) {
        // not supported on Android
        call.resolve()
    }

    @PluginMethod
    fun hideStatusBar(call: PluginCall) {
        // not supported on Android
        call.resolve()
    }

    @PluginMethod
    fun getStatusBarInfo(call: PluginCall) {
        // The answer is sent before the layout work is posted, so JavaScript does not wait for the
        // UI thread.
        call.resolve(JSObject().put("height", statusBarHeight))

        if (statusBarHeight != null) {
            // Set the fullscreen layout every time the status bar info is queried
            val mainActivity = bridge.activity as MainActivity
            mainActivity.runOnUiThread {
                mainActivity.setLayoutFullscreen()
            }
        }
    }
}
