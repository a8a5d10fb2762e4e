/*
 * A `MediaController` that, once anchored, overlays a confirm button at the top end and a cancel
 * button at the top start. Taps are forwarded to the `SelectionCallback`.
 */
package com.fendator.capacitor.plugin.Video

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.MediaController
import com.fendator.capacitor.R

/**
 * With a null callback, both buttons do nothing.
 */
class VideoController(context: Context?, var callback: SelectionCallback?) : MediaController(context) {

    /**
     * Each call adds a new pair of buttons on top of the base anchoring. `VideoPlayerActivity`
     * calls it once.
     */
    override fun setAnchorView(view: View) {
        super.setAnchorView(view)

        val confirmBtn = ImageButton(context)
        confirmBtn.setImageResource(R.drawable.ic_baseline_check)
        // Alpha 0 makes the background fully transparent, so only the icon is drawn.
        confirmBtn.setBackgroundColor(Color.argb(0, 255, 255, 255))
        confirmBtn.setOnClickListener { callback?.confirmAction() }
        val confirmParams =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        confirmParams.gravity = Gravity.END
        // Margins are raw pixels, not density-scaled.
        confirmParams.topMargin = 10
        confirmParams.marginEnd = 10
        addView(confirmBtn, confirmParams)
        val cancelBtn = ImageButton(context)
        cancelBtn.setImageResource(R.drawable.ic_baseline_close)
        cancelBtn.setBackgroundColor(Color.argb(0, 255, 255, 255))
        cancelBtn.setOnClickListener { callback?.cancelAction() }
        val cancelParams =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        cancelParams.gravity = Gravity.START
        cancelParams.topMargin = 10
        cancelParams.marginStart = 10
        addView(cancelBtn, cancelParams)
    }


}
