package com.fendator.capacitor.plugin.NativeModal

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.fendator.capacitor.R

/**
 * Hosts the shared plugin web view full-screen inside its own activity while a native modal is
 * shown.
 */
class ModalActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Window flags and orientation are set before super.onCreate so they apply before the
        // first frame is drawn.
        setupDecorView()
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        super.onCreate(savedInstanceState)

        // setup Coordinator view on RootView with webView
        val coordinatorView = CoordinatorLayout(this)

        coordinatorView.id = R.id.modal_activity_layout

        // A view can have only one parent, so the shared web view is detached from its current
        // parent before being added here; addView would throw otherwise.
        val webView = FendatorNativeModal.webView
        (webView.parent as? ViewGroup)?.let { parentView ->
            parentView.removeView(webView)
        }
        coordinatorView.addView(webView)
        setContentView(coordinatorView)
    }

    /**
     * Only acts on API 23+, where light status bar icons exist; older versions keep the theme's
     * status bar.
     */
    private fun setupDecorView(fullscreen: Boolean = false) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView

            // Flags are cumulative, so start with the current flags (that may have been set from a theme).
            // Note that mutating the flags from the theme will not work in entirety, since the system may
            // add additional flags for things like navigation buttons. If this step fails, prefer colors
            // that provide sufficient contrast against the system-defined colors.
            var decorFlags = decorView.systemUiVisibility
            // Dark icons are requested because the non-fullscreen status bar below is painted
            // white.
            decorFlags = decorFlags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            if (fullscreen) {
                decorFlags = decorFlags or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
            decorView.systemUiVisibility = decorFlags

            window.statusBarColor = if (fullscreen) Color.TRANSPARENT else Color.WHITE
        }
    }

    /**
     * Re-points the plugin at this activity each time it comes to the front, so work after a
     * nested modal closes targets the visible one.
     */
    override fun onResume() {
        // set the new bridge context to plugin
        FendatorNativeModal.bridgeContext = this

        super.onResume()
    }

    /**
     * Back is swallowed entirely while the plugin says the modal cannot be dismissed; otherwise
     * the will/did hooks bracket the finish.
     */
    override fun onBackPressed() {
        if (!FendatorNativeModal.canDismissModal()) return
        FendatorNativeModal.willExecuteOnBackPressed()
        super.onBackPressed()
        FendatorNativeModal.didExecuteOnBackPressed()
    }
}
