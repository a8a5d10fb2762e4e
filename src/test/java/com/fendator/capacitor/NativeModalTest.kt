/*
 * Robolectric tests of FendatorNativeModal on a started MainActivity. Opening a modal moves the
 * WebView into the ModalActivity and leaves a snapshot as the main layout's last child. Back
 * presses send each dismiss event once and return the WebView before the snapshot is removed. A
 * third nested open is rejected at depth 2, and an integer delay in the config still opens a
 * modal.
 */
package com.fendator.capacitor

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import com.fendator.capacitor.plugin.NativeModal.ModalActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NativeModalTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webApp = WebApp(main.bridge)
    private val webView = main.bridge.webView
    private val mainLayout = webView.parent as ViewGroup

    private fun openModal(from: Activity): ModalActivity {
        assertTrue(webApp.call("FendatorNativeModal", "open").resolved)
        // The ModalActivity is built from the intent the plugin started on the given activity.
        return Robolectric.buildActivity(ModalActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
    }

    @Test
    fun movesTheWebViewIntoAModalAndBackAfterTheDelays() {
        val willDismiss = webApp.listen("FendatorNativeModal", "modalWillDismiss")
        val didDismiss = webApp.listen("FendatorNativeModal", "modalDidDismiss")
        val modal = openModal(main)
        assertSame(modal.findViewById(R.id.modal_activity_layout), webView.parent)
        // The snapshot is the last child, drawn over the main layout.
        assertTrue(mainLayout.getChildAt(mainLayout.childCount - 1) is ImageView)

        modal.onBackPressed()
        assertTrue(modal.isFinishing)
        modal.onBackPressed() // the move back is pending: ignored
        // Two presses still give one modalWillDismiss and one modalDidDismiss.
        assertEquals(1, webApp.events(willDismiss).size)
        assertEquals(1, webApp.events(didDismiss).size)

        // After 350 ms the WebView is back, but the snapshot is still on top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
        assertSame(mainLayout, webView.parent)
        assertTrue(mainLayout.getChildAt(mainLayout.childCount - 1) is ImageView)
        // 50 ms later the snapshot is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        assertFalse(mainLayout.getChildAt(mainLayout.childCount - 1) is ImageView)
    }

    @Test
    fun rejectsOpeningBeyondTheMaximumDepth() {
        // The second modal's intent is read from the first modal, the activity it is started from.
        openModal(openModal(main))
        assertEquals("Modal depth of 2 reached", webApp.call("FendatorNativeModal", "open").data.getString("message"))
    }

    @Test
    fun takesAWholeNumberSnapshotDelayFromTheConfig() {
        // The delay is stored as the integer 0; reloading the plugin rebuilds its NativeModalData
        // from this config.
        main.bridge.config.getPluginConfiguration("FendatorNativeModal").configJSON.put("defaultDelayToSnapshot", 0)
        main.bridge.getPlugin("FendatorNativeModal").instance.load()
        // The test passes as long as openModal's assertion that the call resolves holds.
        openModal(main)
    }
}
