/*
 * Lets the user record a video or pick one from the gallery, then resolves with its file path and
 * a web path. A dialog routes to the camera branch or the picker branch. Each branch first asks
 * for its permission alias, and the permission callback re-enters the branch. The camera result
 * resolves directly. A picked video opens `VideoPlayerActivity` for preview, and only a confirmed
 * preview resolves; anything else reopens the picker. `fetchResult` and `formatResponse` share one
 * pair of fields across all calls, so the most recent stored URI is the one formatted.
 */
package com.fendator.capacitor.plugin.Video

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AlertDialog
import com.getcapacitor.FileUtils
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.File

@CapacitorPlugin(
    name = "FendatorVideo",
    permissions = [
        Permission(
            strings = [Manifest.permission.CAMERA],
            alias = "camera"
        ),
        Permission(
            strings = [Manifest.permission.READ_EXTERNAL_STORAGE],
            alias = "readExternalStorage"
        ),
        Permission(
            strings = [Manifest.permission.WRITE_EXTERNAL_STORAGE],
            alias = "writeExternalStorage"
        )
    ]
)
class FendatorVideo : Plugin() {
    private var videoFileSavePath: String? = null
    private var videoFileUri: Uri? = null

    @PluginMethod
    fun requestVideo(call: PluginCall) {
        // create dialog and display
        val title = call.getString("promptLabelHeader", "Videos")
        val options: Array<CharSequence?> = arrayOf(
            call.getString("promptLabelRecord", "Record"),
            call.getString("promptLabelVideo", "From Videos"),
            call.getString("promptLabelCancel", "Cancel")
        )
        // Views belong on the main thread, as in the other plugins.
        bridge.executeOnMainThread {
            val builder = AlertDialog.Builder(activity)
            // `item` is the index into `options`: 0 records, 1 picks from videos, 2 cancels.
            builder.setTitle(title).setItems(options) { dialog, item ->
                when (item) {
                    0 -> openCamera(call)
                    1 -> openVideos(call)
                    2 -> call.reject("User cancelled videos app")
                }
            }
            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * Stores the returned URI in plugin fields; a result without a data URI clears the URI and
     * rejects the call.
     */
    private fun fetchResult(call: PluginCall, result: Intent?) {
        // Cleared first so callers can test `videoFileUri` afterwards. A null value means this
        // method has already rejected the call.
        videoFileUri = null
        if (result == null) {
            call.reject("User cancelled videos app")
            return
        }
        // Handle the result
        val uri = result.data
        if (uri != null) {
            videoFileUri = uri
            videoFileSavePath = uri.path
        } else {
            call.reject(UNABLE_TO_PROCESS_VIDEO)
        }
    }

    /**
     * Converts the content URI to a filesystem path with `RealPathUtil`. `webPath` is then built
     * from that file relative to the bridge's local URL.
     */
    private fun formatResponse(): JSObject {
        val ret = JSObject()
        // Callers reach this only once a URI is stored.
        val realPath = RealPathUtil.getRealPath(activity, videoFileUri!!)
        val newFile = File(realPath)
        ret.put("path", newFile.absolutePath)
        ret.put(
            "webPath",
            FileUtils.getPortablePath(context, bridge.localUrl, Uri.fromFile(newFile))
        )
        return ret
    }

    private fun openCamera(call: PluginCall) {
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            // The string must name a `@PermissionCallback` method, because Capacitor looks the
            // callback up by name.
            requestPermissionForAlias("camera", call, "cameraPermsCallback")
            return
        }
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        // A value of 1 requests high quality capture.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
        // Returns null when no installed app handles video capture.
        if (intent.resolveActivity(activity.packageManager) != null) {
            startActivityForResult(call, intent, "cameraResult")
        } else {
            call.reject(NO_CAMERA_ACTIVITY_ERROR)
        }
    }

    @PermissionCallback
    private fun cameraPermsCallback(call: PluginCall) {
        if (getPermissionState("camera") == PermissionState.GRANTED) {
            openCamera(call)
        } else {
            call.reject(PERMISSION_DENIED_ERROR)
        }
    }

    @ActivityCallback
    private fun cameraResult(call: PluginCall, result: ActivityResult) {
        // Only `RESULT_CANCELED` short-circuits. Any other code goes through `fetchResult`.
        if (result.resultCode == Activity.RESULT_CANCELED) {
            call.reject("Activity canceled")
            return
        }
        // Handle the result
        fetchResult(call, result.data)
        // fetchResult has already rejected a result without a URI.
        if (videoFileUri != null) {
            call.resolve(formatResponse())
        }
    }

    private fun openVideos(call: PluginCall) {
        if (getPermissionState("readExternalStorage") != PermissionState.GRANTED) {
            requestPermissionForAlias("readExternalStorage", call, "readStoragePermsCallback")
            return
        }

        val intent = Intent(Intent.ACTION_PICK)

        // Limits the picker to video content.
        intent.type = "video/*"
        startActivityForResult(call, intent, "chooseVideoResult")
    }

    @PermissionCallback
    private fun readStoragePermsCallback(call: PluginCall) {
        if (getPermissionState("readExternalStorage") == PermissionState.GRANTED) {
            openVideos(call)
        } else {
            call.reject(PERMISSION_DENIED_ERROR)
        }
    }

    @ActivityCallback
    private fun chooseVideoResult(call: PluginCall, result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_CANCELED) {
            call.reject("Activity canceled")
            return
        } else {
            fetchResult(call, result.data)
            // Preview only for an OK result with a URI. A URI with any other non-cancel code is
            // rejected. No URI means `fetchResult` already rejected.
            if (videoFileUri != null && result.resultCode == Activity.RESULT_OK) {
                val videoPlayerIntent = Intent(
                    activity,
                    VideoPlayerActivity::class.java
                )
                // `VideoPlayerActivity` reads this back with `getParcelableExtra("uri")`.
                videoPlayerIntent.putExtra("uri", videoFileUri)
                startActivityForResult(call, videoPlayerIntent, "viewVideoResult")
            } else if (videoFileUri != null) {
                call.reject(UNABLE_TO_PROCESS_VIDEO)
            }
        }
    }

    @ActivityCallback
    private fun viewVideoResult(call: PluginCall, result: ActivityResult) {
        // A non-OK result, from cancel or back, reopens the picker with the same call. The call
        // therefore stays pending until a video is confirmed or the picker is cancelled.
        if (result.resultCode == Activity.RESULT_OK) {
            call.resolve(formatResponse())
        } else {
            // user rejected video
            openVideos(call)
        }
    }

    companion object {
        private const val VIDEO_FILE_SAVE_ERROR = "Unable to create video on disk"
        private const val VIDEO_PROCESS_NO_FILE_ERROR =
            "Unable to process video, file not found on disk"
        private const val VIDEO_GALLERY_SAVE_ERROR = "Unable to save the video in the gallery"
        private const val UNABLE_TO_PROCESS_VIDEO = "Unable to process video"
        private const val PERMISSION_DENIED_ERROR =
            "Unable to access camera, user denied permission request"
        private const val NO_CAMERA_ERROR = "Device doesn't have a camera available"
        private const val NO_CAMERA_ACTIVITY_ERROR = "Unable to resolve camera activity"
        private const val INVALID_RESULT_TYPE_ERROR = "Invalid resultType option"
    }
}
