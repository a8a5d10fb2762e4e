/*
 * Drives the FendatorTabs plugin through WebApp and inspects the dialog it shows, with its
 * WebView, title and right button. JUnit builds a new instance for each test, so each test gets a
 * fresh MainActivity. Listeners for all five tab events are registered before a tab opens, and the
 * latest dialog is taken as that tab. Tests call plugin methods, fire the WebView's client
 * callbacks by hand and check events, which must carry the tab's id.
 */
package com.fendator.capacitor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.getcapacitor.JSObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TabsTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webApp = WebApp(main.bridge)
    private val events = listOf("closed", "buttonPressed", "loadStarted", "loadFinished", "loadError")
        .associateWith { webApp.listen("FendatorTabs", it) }
    private val tab = webApp.call("FendatorTabs", "open", JSObject().put("url", "https://example.com/a").put("title", "A"))
    private val tabId = tab.data.getString("tabId")
    private val dialog = ShadowDialog.getLatestDialog()
    private val webView = dialog.findViewById<WebView>(R.id.modal_web_view)

    /**
     * Adds the opened tab's tabId to the data, so each test passes only the method's own
     * arguments.
     */
    private fun tabCall(method: String, data: JSObject = JSObject()) = webApp.call("FendatorTabs", method, data.put("tabId", tabId))

    /**
     * Returns the latest delivery of the named event and fails unless it carries this tab's id. It
     * throws if the event was never sent, so calling it alone also asserts that the event
     * happened.
     */
    private fun lastEvent(event: String): JSObject = webApp.events(events.getValue(event)).last().also { assertEquals(tabId, it.getString("tabId")) }

    @Test
    fun opensATabThatTheWebAppDrives() {
        assertTrue(dialog.isShowing)
        assertEquals("https://example.com/a", shadowOf(webView).lastLoadedUrl)

        assertTrue(tabCall("setTitle", JSObject().put("title", "B")).resolved)
        // The title is polled while the looper runs, because the view need not have changed yet
        // when the call resolves.
        webApp.waitFor { dialog.findViewById<TextView>(R.id.modal_title).text == "B" }
        assertTrue(tabCall("openUrl", JSObject().put("url", "https://example.com/b")).resolved)
        assertEquals("https://example.com/b", shadowOf(webView).lastLoadedUrl)
        assertTrue(tabCall("setRightButton", JSObject().put("icon", "share")).resolved)
        val rightButton = dialog.findViewById<Button>(R.id.modal_right_button)
        assertEquals("share", rightButton.text)
        rightButton.performClick()
        lastEvent("buttonPressed")

        assertTrue(tabCall("close").resolved)
        // The close call resolves first; the test then waits for the dialog to be dismissed, and a
        // closed event for the tab must exist.
        webApp.waitFor { !dialog.isShowing }
        lastEvent("closed")

        // A tabId that names no open tab is rejected with a message that names the id.
        val unknown = webApp.call("FendatorTabs", "setTitle", JSObject().put("tabId", "nope").put("title", "C"))
        assertFalse(unknown.resolved)
        assertEquals("No tab found with tabId: nope", unknown.data.getString("message"))
    }

    @Test
    fun sendsThePageLoadEvents() {
        // The shadow exposes the WebView's own client, whose callbacks are called directly. Each
        // call is followed by a check that the matching event reached the web app, with its
        // details under result.
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, "https://example.com/a", null)
        assertEquals("https://example.com/a", lastEvent("loadStarted").getJSONObject("result").getString("url"))
        client.onPageFinished(webView, "https://example.com/a")
        lastEvent("loadFinished")
        // Minimal request and error objects for a failed main-frame load. Only the description is
        // asserted, and it comes back as result.message.
        client.onReceivedError(webView, object : android.webkit.WebResourceRequest {
            override fun getUrl() = Uri.parse("https://example.com/a")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, object : android.webkit.WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        assertEquals("net::ERR_NAME_NOT_RESOLVED", lastEvent("loadError").getJSONObject("result").getString("message"))
    }

    @Test
    fun handsAPickedFileToThePage() {
        var picked: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // Invokes the chrome client's file chooser as the page would, with a callback that stores
        // whatever Uris the plugin hands back.
        shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, ValueCallback { picked = it }, params)
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(90, request.requestCode)
        // Answering the chooser request with one content Uri must reach the page's callback as a
        // one-element array.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        assertEquals("content://media/1", picked!!.single().toString())
    }
}
