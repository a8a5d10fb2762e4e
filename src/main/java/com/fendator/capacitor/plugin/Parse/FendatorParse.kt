/*
 * Exposes Parse push features to JavaScript as a Capacitor plugin: reading the installation id,
 * subscribing to and unsubscribing from channels, and listing them. Incoming intents reach the
 * plugin through the static actOnNewIntent. While no instance has resumed, the intent is parked in
 * pendingIntent, and notifyReadyForMessages replays it once the web side is listening. A delivered
 * intent whose extras carry a "com.parse.Data" JSON string is emitted as a messagePushed event.
 * Resume and pause are also reported to Parse's VisibilityManager counters.
 */
package com.fendator.capacitor.plugin.Parse

import android.content.Intent
import android.os.Bundle
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.parse.ParseInstallation
import com.parse.ParsePush
import com.parse.SaveCallback
import com.parse.VisibilityManager

@CapacitorPlugin(name = "FendatorParse", permissions = [])
class FendatorParse : Plugin() {
    enum class Event(val eventName: String) {
        MESSAGE_PUSHED("messagePushed")
    }

    override fun handleOnResume() {
        super.handleOnResume()
        Logger.debug("com.parse.push onResume")
        // The instance is only registered on resume, so intents that arrive before the first
        // resume are queued rather than delivered.
        _instance = this
        VisibilityManager.countResumed()
    }

    override fun handleOnPause() {
        super.handleOnPause()
        Logger.debug("com.parse.push onPause")
        VisibilityManager.countPaused()
    }

    @PluginMethod
    fun installationInfo(call: PluginCall) {
        val returnObject = JSObject()
        returnObject.put("id", ParseInstallation.getCurrentInstallation().getInstallationId())
        call.resolve(returnObject)
    }

    @PluginMethod
    fun subscribe(call: PluginCall) {
        val channel = call.getString("channel")
        if (channel == null) {
            call.reject("`channel` not provided")
            return
        }
        // The call settles asynchronously from Parse's callback: a null exception means success,
        // and otherwise the localized message becomes the rejection reason.
        ParsePush.subscribeInBackground(channel, SaveCallback { e ->
            if (e == null) {
                Logger.debug("com.parse.push successfully subscribed to: $channel")
                call.resolve()
            } else {
                Logger.error("com.parse.push failed to subscribe to $channel: ${e.message}")
                call.reject(e.localizedMessage)
            }
        })
    }

    @PluginMethod
    fun unsubscribe(call: PluginCall) {
        val channel = call.getString("channel")
        if (channel == null) {
            call.reject("`channel` not provided")
            return
        }
        ParsePush.unsubscribeInBackground(channel, SaveCallback { e ->
            if (e == null) {
                Logger.debug("com.parse.push successfully unsubscribed to: $channel")
                call.resolve()
            } else {
                Logger.error("com.parse.push failed to unsubscribe to $channel: ${e.message}")
                call.reject(e.localizedMessage)
            }
        })
    }

    @PluginMethod
    fun subscribedChannels(call: PluginCall) {
        val returnArray = JSArray()
        // Channels are copied into the array before the null check, so a null list leads to a
        // rejection while an empty list resolves with an empty array.
        val channels = ParseInstallation.getCurrentInstallation().getList<String>("channels")
        channels?.forEach { channel ->
            returnArray.put(channel)
        }
        if (channels == null) {
            call.reject("Listing Parse channels failed. SubscribedChannels list is null.")
            return
        }

        val returnObject = JSObject().put("channels", returnArray)
        call.resolve(returnObject)
    }

    /**
     * registerForNotifications, getPushStatus and getBadgeNumber resolve immediately without
     * returning any data.
     */
    @PluginMethod
    fun registerForNotifications(call: PluginCall) {
        call.resolve()
    }

    @PluginMethod
    fun notifyReadyForMessages(call: PluginCall) {
        actOnNewIntent(pendingIntent)
        call.resolve()
    }

    @PluginMethod
    fun getPushStatus(call: PluginCall) {
        call.resolve()
    }

    @PluginMethod
    fun getBadgeNumber(call: PluginCall) {
        call.resolve()
    }

    @PluginMethod
    fun setBadgeNumber(call: PluginCall) {
        // no-op on Android
        call.resolve()
    }

    private fun notifyListenersForParseData(extras: Bundle?) {
        if (extras == null) {
            return
        }
        // Only extras carrying this key produce an event and clear the pending intent; other
        // intents leave pendingIntent as it was.
        if (extras.get("com.parse.Data") != null) {
            val data = JSObject(extras.getString("com.parse.Data"))
            notifyListeners(Event.MESSAGE_PUSHED.eventName, data)
            pendingIntent = null
        }
    }

    companion object {
        private var _instance: FendatorParse? = null
        private var pendingIntent: Intent? = null

        fun actOnNewIntent(intent: Intent?) {
            // Only the latest intent is kept, so a second intent arriving before any resume
            // replaces the first.
            if (_instance == null) {
                pendingIntent = intent
                return
            }
            val extras: Bundle? = intent?.extras
            if (extras == null) {
                return
            }
            _instance!!.notifyListenersForParseData(extras)
        }
    }
}
