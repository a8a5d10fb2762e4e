/*
 * Plays the video whose Uri arrives in the `uri` extra, with `VideoController` supplying confirm
 * and cancel buttons. Either button hides the controller, sets a result code and finishes.
 * `FendatorVideo.viewVideoResult` reads that code to resolve or reopen the picker.
 */
package com.fendator.capacitor.plugin.Video

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.fendator.capacitor.R

class VideoPlayerActivity : AppCompatActivity(), SelectionCallback {
    private var mediaController: VideoController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_play)
        val videoView = findViewById<VideoView>(R.id.vdVw)
        // The activity passes itself as the `SelectionCallback`, so the controller's buttons call
        // `confirmAction` and `cancelAction` below.
        mediaController = VideoController(this, this)
        mediaController?.setAnchorView(videoView)
        val uri = intent.getParcelableExtra<Uri>("uri")
        videoView.setMediaController(mediaController)
        videoView.setVideoURI(uri)
        videoView.requestFocus()
        // Playback starts at once, without waiting for user input.
        videoView.start()
    }

    override fun confirmAction() {
        mediaController?.hide()
        // RESULT_OK tells FendatorVideo to resolve with the video; any other result reopens the
        // picker.
        this.setResult(Activity.RESULT_OK)
        finish()
    }

    override fun cancelAction() {
        mediaController?.hide()
        this.setResult(Activity.RESULT_CANCELED)
        finish()
    }
}
