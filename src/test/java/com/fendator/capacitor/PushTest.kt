/*
 * Exercises the FendatorParse plugin through a real MainActivity and its Capacitor bridge, reading
 * every result and event through WebApp. One test checks that channel subscriptions are saved on
 * the Parse server by querying that server over HTTP. The other two hand the app a push, either as
 * a broadcast while the activity runs or as the activity's start intent, and expect it as a
 * messagePushed event.
 */
package com.fendator.capacitor

import android.content.BroadcastReceiver
import android.content.Intent
import com.fendator.capacitor.plugin.Parse.FendatorParse
import com.getcapacitor.JSObject
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Builds a push as the tests deliver it. The payload is a JSON string in the com.parse.Data
     * extra, and its alert "hi" and threadId 7 are the values the tests later find in the event.
     */
    private fun pushIntent(action: String) = Intent(action).putExtra("com.parse.Data", "{\"alert\":\"hi\",\"threadId\":7}")

    @Test
    fun subscribesAndUnsubscribesChannelsOnTheParseServer() {
        val webApp = WebApp(Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge)
        // The installation id is kept so the device's record can be found on the server below.
        val id = webApp.call("FendatorParse", "installationInfo").data.getString("id")
        assertTrue(webApp.call("FendatorParse", "subscribe", JSObject().put("channel", "news")).resolved)
        assertTrue(webApp.call("FendatorParse", "subscribe", JSObject().put("channel", "sports")).resolved)
        assertTrue(webApp.call("FendatorParse", "unsubscribe", JSObject().put("channel", "sports")).resolved)
        // Subscribing to news and sports and then dropping sports must leave exactly news, in this
        // JSON form.
        assertEquals("[\"news\"]", webApp.call("FendatorParse", "subscribedChannels").data.getJSONArray("channels").toString())

        val where = URLEncoder.encode("{\"installationId\":\"$id\"}", "UTF-8")
        val request = Request.Builder().url("http://127.0.0.1:1337/parse/installations?where=$where")
            .header("X-Parse-Application-Id", "fendator").header("X-Parse-Master-Key", "fendator-master").build()
        // Asks the server itself, with the master key, for the installation whose installationId
        // matches. The channels are then checked where they were saved, not only in the plugin's
        // local answer, and the first result is taken as that record.
        val saved = JSONObject(OkHttpClient().newCall(request).execute().body!!.string()).getJSONArray("results")
        assertEquals("[\"news\"]", saved.getJSONObject(0).getJSONArray("channels").toString())

        val rejected = webApp.call("FendatorParse", "subscribe")
        assertFalse(rejected.resolved)
        assertEquals("`channel` not provided", rejected.data.getString("message"))
    }

    @Test
    fun aPushReceivedWhileOnScreenReachesTheWebApp() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webApp = WebApp(activity.bridge)
        val events = webApp.listen("FendatorParse", "messagePushed")
        // Robolectric does not deliver to manifest receivers: deliver as the system does, to the one declared.
        val push = pushIntent("com.parse.push.intent.RECEIVE").setPackage(activity.packageName)
        val receiver = activity.packageManager.queryBroadcastReceivers(push, 0).single().activityInfo.name
        (Class.forName(receiver).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(activity, push)
        // Delivery to the web app is not immediate, so the main looper runs until an event
        // arrives.
        webApp.waitFor { webApp.events(events).isNotEmpty() }
        assertEquals(7, webApp.events(events).single().getInt("threadId"))
    }

    @Test
    fun aStartIntentWaitsForNotifyReadyForMessages() {
        // A fresh process: no FendatorParse has resumed yet.
        FendatorParse::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val activity = Robolectric.buildActivity(MainActivity::class.java, pushIntent(Intent.ACTION_MAIN)).setup().get()
        val webApp = WebApp(activity.bridge)
        val events = webApp.listen("FendatorParse", "messagePushed")
        assertTrue(webApp.events(events).isEmpty())
        assertTrue(webApp.call("FendatorParse", "notifyReadyForMessages").resolved)
        assertEquals("hi", webApp.events(events).single().getString("alert"))

        listOf("registerForNotifications", "getPushStatus", "getBadgeNumber", "setBadgeNumber")
            .forEach { assertTrue(it, webApp.call("FendatorParse", it).resolved) }
    }
}
