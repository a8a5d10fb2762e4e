/*
 * open waits delayToSnapshot seconds, then draws the WebView into a bitmap and lays it over the
 * current layout. It pushes that layout and snapshot onto screensBelow and starts a ModalActivity.
 * moveBack, reached through the companion's back-press hooks, pops the most recent entry, puts the
 * WebView back as that layout's first child, then removes the snapshot. The companion holds the
 * WebView, the activity to start from and the loaded instance, so static callers can reach the
 * plugin. movePending blocks dismissal while either move is in flight.
 */
package com.fendator.capacitor.plugin.NativeModal

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Moves the bridge's one WebView into a new ModalActivity, leaving a snapshot of the page in the
 * screen below until the modal is dismissed and the WebView is back.
 */
@CapacitorPlugin(name = "FendatorNativeModal")
class FendatorNativeModal : Plugin() {
    /**
     * Built in load, so a reload picks up changed plugin config, as NativeModalTest does.
     */
    private lateinit var data: NativeModalData
    // Each modal's screen below: its layout and the snapshot left in it.
    private val screensBelow = ArrayList<Pair<ViewGroup, ImageView>>()
    /**
     * True from open until the modal is started, and from moveBack until the snapshot is removed;
     * canDismissModal reads it.
     */
    private var movePending = false

    override fun load() {
        super.load()
        data = NativeModalData(activity.resources, this)
        webView = bridge.webView
        bridgeContext = activity
        instance = this
    }

    override fun handleOnResume() {
        super.handleOnResume()
        // Keeps bridgeContext on the activity that resumed last, so the next open starts from it.
        bridgeContext = activity
    }

    @PluginMethod
    fun open(call: PluginCall) {
        // The size of screensBelow is the number of open modals. With a limit of 2, the third open
        // is rejected.
        if (screensBelow.size >= data.maxModalDepth) {
            call.reject("Modal depth of ${data.maxModalDepth} reached")
            return
        }
        val delayToSnapshot = call.getDouble("delayToSnapshot") ?: data.defaultDelayToSnapshot
        movePending = true
        // Seconds are turned into milliseconds, for example 0.25 becomes 250. The call resolves
        // only once the activity has been started.
        handler.postDelayed({
            // The parent is the layout that holds the WebView now: the main layout, or the top
            // modal's layout.
            val parent = webView.parent as ViewGroup
            val snapshot = ImageView(parent.context)
            snapshot.setImageBitmap(snapshotOf(webView))
            // Added last, so it draws above the WebView and keeps showing the page after the
            // WebView leaves.
            parent.addView(snapshot, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            screensBelow.add(Pair(parent, snapshot))
            bridgeContext.startActivity(Intent(bridgeContext, ModalActivity::class.java))
            movePending = false
            call.resolve()
        }, (delayToSnapshot * 1000).toLong())
    }

    private fun moveBack() {
        // modalDidDismiss is sent when the move starts, before the WebView is back.
        notifyListeners("modalDidDismiss", JSObject())
        // Pops the most recent screen; this needs at least one open modal.
        val (parent, snapshot) = screensBelow.removeAt(screensBelow.lastIndex)
        movePending = true
        handler.postDelayed({
            (webView.parent as? ViewGroup)?.removeView(webView)
            // Index 0 puts the WebView under the snapshot, which hides the swap until it is
            // removed.
            parent.addView(webView, 0)
            handler.postDelayed({
                parent.removeView(snapshot)
                movePending = false
            }, data.delayToSnapshotRemove)
        }, data.delayToWebViewReplace)
    }

    private fun snapshotOf(view: WebView): Bitmap {
        // Bitmap.createBitmap rejects a width or height of 0, so a WebView that is not yet laid
        // out gives a 1×1 bitmap.
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    companion object {
        lateinit var webView: WebView
        lateinit var bridgeContext: Activity
        private var instance: FendatorNativeModal? = null
        private val handler = Handler(Looper.getMainLooper())

        /**
         * Allows dismissal when no plugin has loaded or no move is pending.
         */
        fun canDismissModal(): Boolean = instance?.movePending != true

        fun willExecuteOnBackPressed() {
            instance?.notifyListeners("modalWillDismiss", JSObject())
        }

        fun didExecuteOnBackPressed() {
            instance?.moveBack()
        }
    }
}
