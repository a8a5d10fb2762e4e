/*
 * Robolectric checks on a started MainActivity. One test confirms all six plugins are registered
 * and the screen is locked to portrait. The other drives FendatorUtils through the bridge: it
 * switches orientation, reports a positive status bar height, lays the content under a transparent
 * status bar and resolves its other methods.
 */
package com.fendator.capacitor

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webApp = WebApp(activity.bridge)

    @Test
    fun startsWithItsPluginsOnThePortraitLockedBridge() {
        val plugins = listOf("FendatorImageGallery", "FendatorNativeModal", "FendatorParse", "FendatorTabs", "FendatorUtils", "FendatorVideo")
        plugins.forEach { assertNotNull(it, activity.bridge.getPlugin(it)) }
        // Portrait is expected here because the portrait_only resource is true in this build.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        println("MainActivity started; plugins: " + plugins.joinToString() + "; loaded: " + activity.bridge.serverUrl)
    }

    @Test
    fun utilsTogglesOrientationAndGivesTheStatusBar() {
        assertTrue(webApp.call("FendatorUtils", "allowAnyOrientation").resolved)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
        assertTrue(webApp.call("FendatorUtils", "forcePortrait").resolved)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)

        val info = webApp.call("FendatorUtils", "getStatusBarInfo")
        assertTrue(info.data.getInt("height") > 0)
        // The colour change is awaited with waitFor rather than checked at once.
        webApp.waitFor { activity.window.statusBarColor == Color.TRANSPARENT }
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN != 0)

        // For these methods, only that each call resolves is checked.
        listOf("disableScrolling", "composeMail", "setStatusBarStyle", "showStatusBar", "hideStatusBar")
            .forEach { assertTrue(it, webApp.call("FendatorUtils", it).resolved) }
    }
}
