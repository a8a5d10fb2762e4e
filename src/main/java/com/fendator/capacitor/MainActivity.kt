/*
 * Sets up the app's Capacitor bridge activity. Before the bridge exists it registers six plugins
 * and, when the portrait_only resource is true, locks the screen to portrait. After super.onCreate
 * it records the platform status bar height for FendatorUtils. It then copies session cookies
 * found by SessionExtractor into CookieManager and initialises Parse from a bundled config.
 * Intents that arrive later are passed to FendatorParse.
 */
package com.fendator.capacitor

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import com.fendator.capacitor.app.RemoteLogger
import com.fendator.capacitor.app.SessionExtractor
import com.fendator.capacitor.plugin.ImageGallery.FendatorImageGallery
import com.fendator.capacitor.plugin.NativeModal.FendatorNativeModal
import com.fendator.capacitor.plugin.Parse.FendatorParse
import com.fendator.capacitor.plugin.Parse.FendatorParseConfig
import com.fendator.capacitor.plugin.Tabs.FendatorTabs
import com.fendator.capacitor.plugin.Utils.FendatorUtils
import com.fendator.capacitor.plugin.Video.FendatorVideo
import com.getcapacitor.BridgeActivity
import com.getcapacitor.CapConfig
import com.parse.Parse

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered before super.onCreate so that the bridge built there includes them.
        // MainActivityTest looks each one up by name.
        registerPlugins(
            listOf(
                FendatorImageGallery::class.java,
                FendatorNativeModal::class.java,
                FendatorParse::class.java,
                FendatorTabs::class.java,
                FendatorUtils::class.java,
                FendatorVideo::class.java
            )
        )
        // The plugins load in onStart, so FendatorUtils.load sees the orientation set here.
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // super.onCreate builds the bridge, which the migration and the later page load depend on.
        super.onCreate(savedInstanceState)

        // getIdentifier returns 0 when the platform has no such dimen. In that case
        // FendatorUtils.statusBarHeight keeps whatever value it had.
        val statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (statusBarHeightId > 0) {
            FendatorUtils.statusBarHeight = resources.getDimensionPixelSize(statusBarHeightId)
        }

        // The Capacitor config's serverUrl is used twice: as the target of the migration log and
        // as the host of the sid_session cookie.
        migrateSession(CapConfig.loadDefault(this).serverUrl)
        initializeParse()
    }

    // BridgeActivity hands the start intent here too, once the bridge is up.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // While the app is visible, FendatorPushReceiver also hands pushes to
        // FendatorParse.actOnNewIntent.
        FendatorParse.actOnNewIntent(intent)
    }

    // Lays the content out under a transparent status bar.
    fun setLayoutFullscreen() {
        val decorView = window.decorView
        // The OR keeps any flags already set. LAYOUT_FULLSCREEN draws the content under the status
        // bar, and LAYOUT_STABLE keeps the insets from changing when the bars show or hide.
        decorView.systemUiVisibility = decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT
    }

    // Runs before the bridge's WebView loads its page in onStart.
    private fun migrateSession(serverUrl: String) {
        // MigrationTest places the old Cookies database under dataDir and finds the done marker in
        // filesDir.
        val extractor = SessionExtractor(
            applicationInfo.dataDir,
            filesDir,
            WebSettings.getDefaultUserAgent(this),
            RemoteLogger("Android session migration", serverUrl)
        )
        extractor.start()
        // Once migrated, nothing is set and no marker is written again.
        if (extractor.isAlreadyMigrated) return

        val cookieManager = CookieManager.getInstance()
        // Each cookie is set as a bare name=value on its own host, with no attributes.
        extractor.cookiesFound.forEach { cookieManager.setCookie(it.host, "${it.name}=${it.value}") }
        // With no session id found, no sid_session cookie is set.
        extractor.sessionId?.let { cookieManager.setCookie(serverUrl, "sid_session=$it") }
        // Flushed before the marker is written, so a start that stops in between migrates again
        // rather than marking a migration whose cookies were never stored.
        cookieManager.flush()
        // Written even when nothing was found, so later starts skip the scan.
        extractor.writeMigrationDoneMarker()
    }

    // Parse.initialize itself does nothing once Parse is initialised.
    private fun initializeParse() {
        // Must run before the getString calls below, which read the loaded values.
        FendatorParseConfig.load(assets)
        Parse.initialize(
            Parse.Configuration.Builder(applicationContext)
                .applicationId(FendatorParseConfig.getString("applicationId"))
                .clientKey(FendatorParseConfig.getString("clientKey"))
                .server(FendatorParseConfig.getString("server"))
                .build()
        )
    }
}
