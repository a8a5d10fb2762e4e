/*
 * Exercises the FendatorVideo plugin's requestVideo flow, from the choice dialog through either
 * the camera app or the video picker and then the player screen. Each test gets a new MainActivity
 * and a small file in its cache that serves as the chosen video. The helpers play the system's
 * part: they pick a dialog item, answer activities started for a result, and run
 * VideoPlayerActivity, whose result is fed back to the main activity. The test then reads the
 * original call's answer by its callbackId.
 */
package com.fendator.capacitor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import com.fendator.capacitor.plugin.Video.VideoController
import com.fendator.capacitor.plugin.Video.VideoPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webApp = WebApp(main.bridge)
    /**
     * The bytes 0 to 63 only make the file non-empty; the tests compare paths, not contents.
     */
    private val video = File(main.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64) { it.toByte() }) }

    /** Asks for a video and picks item [choice] of the dialog; returns the call's callbackId. */
    private fun requestVideo(choice: Int): String {
        val callbackId = webApp.start("FendatorVideo", "requestVideo")
        webApp.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The items come in a fixed order, so choice 0 records, 1 picks from videos and 2 cancels.
        assertEquals(listOf("Record", "From Videos", "Cancel"), (0..2).map { list.adapter.getItem(it).toString() })
        // performItemClick returns true only when a click listener is set, so this waits until the
        // list can take the click.
        webApp.waitFor { list.performItemClick(null, choice, choice.toLong()) }
        return callbackId
    }

    /** The activity that the app started for a result, answered with [resultCode] and [data]. */
    private fun answerStartedActivity(resultCode: Int, data: Intent?): Intent {
        val request = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(request.intent, resultCode, data)
        return request.intent
    }

    private fun clickInPlayer(button: Int) {
        val picker = answerStartedActivity(Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
        assertEquals(Intent.ACTION_PICK, picker.action)
        // After the picker answers, the plugin must start VideoPlayerActivity for a result.
        // Peeking leaves that request queued, so the answer at the end of this helper consumes it.
        val playerIntent = shadowOf(main).peekNextStartedActivityForResult().intent
        assertEquals(VideoPlayerActivity::class.java.name, playerIntent.component!!.className)
        // Robolectric only records started activities, so the player is built here from the intent
        // the plugin sent.
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, playerIntent).setup().get()
        val controller = VideoPlayerActivity::class.java.getDeclaredField("mediaController").apply { isAccessible = true }.get(player) as VideoController
        (controller.getChildAt(button) as ImageButton).performClick()
        assertTrue(player.isFinishing)
        answerStartedActivity(shadowOf(player).resultCode, null)
    }

    @Test
    fun recordsWithTheCameraApp() {
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        val capture = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Capture" } }
        // Registers an activity for the capture intent so the plugin finds a camera app to start.
        shadowOf(main.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_VIDEO_CAPTURE), capture)
        val callbackId = requestVideo(0)
        webApp.waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        answerStartedActivity(Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
        val answer = webApp.answer(callbackId)
        assertEquals(video.absolutePath, answer.data.getString("path"))
        assertTrue(answer.data.getString("webPath")!!.endsWith(video.absolutePath))
    }

    @Test
    fun rejectsWhenCameraPermissionIsDeniedOrTheDialogCancelled() {
        val recording = requestVideo(0)
        webApp.waitFor { shadowOf(main).lastRequestedPermission != null }
        val request = shadowOf(main).lastRequestedPermission
        // This test grants no CAMERA permission, so the plugin asks for it. The denial is passed
        // straight to the activity and must reject the recording call with this message.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Unable to access camera, user denied permission request", webApp.answer(recording).data.getString("message"))

        assertFalse(webApp.answer(requestVideo(2)).resolved)
    }

    @Test
    fun picksAVideoConfirmedInThePlayerOrPicksAgain() {
        shadowOf(main.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val callbackId = requestVideo(1)
        webApp.waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        clickInPlayer(2) // cancel: the picker again
        clickInPlayer(1) // confirm
        assertEquals(video.absolutePath, webApp.answer(callbackId).data.getString("path"))
    }
}
