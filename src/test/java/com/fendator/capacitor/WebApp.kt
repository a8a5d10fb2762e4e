package com.fendator.capacitor

import android.os.Looper
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Calls plugins through the bridge as the web app does, and captures their answers: the one way the
 * tests read what a plugin resolved, rejected or sent as an event.
 */
class WebApp(private val bridge: Bridge) : MessageHandler(bridge, bridge.webView, null) {
    class Answer(val resolved: Boolean, val data: JSObject)

    private val answers = ConcurrentHashMap<String, MutableList<Answer>>()
    private var lastId = 0

    override fun sendResponseMessage(call: PluginCall, successResult: PluginResult?, errorResult: PluginResult?) {
        // Resolved exactly when there is no errorResult. Data is the error or success payload, or
        // {} when both are null.
        val answer = Answer(errorResult == null, JSObject((errorResult ?: successResult)?.toString() ?: "{}"))
        // Answers are listed per callbackId because a listener receives many. The concurrent
        // collections allow answers from other threads.
        answers.getOrPut(call.callbackId) { CopyOnWriteArrayList() }.add(answer)
    }

    /** Starts a call and returns its callbackId. */
    fun start(plugin: String, method: String, data: JSObject = JSObject()): String {
        // Ids run cb1, cb2, … and are unique only within one WebApp.
        val callbackId = "cb${++lastId}"
        bridge.callPluginMethod(plugin, method, PluginCall(this, plugin, callbackId, method, data))
        return callbackId
    }

    /** Calls and waits for the first answer, running the main looper meanwhile. */
    fun call(plugin: String, method: String, data: JSObject = JSObject()): Answer = answer(start(plugin, method, data))

    fun answer(callbackId: String): Answer {
        waitFor { answers[callbackId]?.isNotEmpty() == true }
        // Only the first answer is returned. Later ones, such as events, are read through
        // events().
        return answers[callbackId]!!.first()
    }

    /** Registers for an event; its deliveries are read with [events]. */
    fun listen(plugin: String, event: String): String {
        val callbackId = "cb${++lastId}"
        val call = PluginCall(this, plugin, callbackId, "addListener", JSObject().put("eventName", event))
        bridge.callPluginMethod(plugin, "addListener", call)
        // Waits until the bridge has saved the listener call, so events sent after this returns
        // are captured.
        waitFor { bridge.getSavedCall(callbackId) != null }
        return callbackId
    }

    fun events(callbackId: String): List<JSObject> = answers[callbackId].orEmpty().map { it.data }

    /**
     * Polls, running the main looper so posted work proceeds. Throws IllegalStateException "timed
     * out" after timeoutMs (10 s by default).
     */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
