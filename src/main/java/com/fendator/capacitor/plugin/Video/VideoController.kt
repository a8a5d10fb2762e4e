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
 * MediaController that adds confirm and cancel buttons forwarding to the callback.
 */
class VideoController(c: Context?, var callback: SelectionCallback?) : MediaController(c) {

    /**
     * Buttons are added after the superclass attaches to the anchor; calling this again adds
     * duplicate buttons.
     */
    override fun setAnchorView(view: View) {
        super.setAnchorView(view)

        val confirmBtn = ImageButton(getContext())
        confirmBtn.setImageResource(R.drawable.ic_baseline_check)
        // Alpha 0 makes the button background fully transparent so only the icon shows.
        confirmBtn.setBackgroundColor(Color.argb(0, 255, 255, 255))
        confirmBtn.setOnClickListener { callback?.confirmAction() }
        val frameParams =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        frameParams.gravity = Gravity.END
        // Margins are raw pixels, not dp, so spacing varies with screen density.
        frameParams.topMargin = 10
        frameParams.marginEnd = 10
        addView(confirmBtn, frameParams)
        val cancelBtn = ImageButton(getContext())
        cancelBtn.setImageResource(R.drawable.ic_baseline_close)
        cancelBtn.setBackgroundColor(Color.argb(0, 255, 255, 255))
        cancelBtn.setOnClickListener { callback?.cancelAction() }
        val frameParams2 =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        frameParams2.gravity = Gravity.START
        frameParams2.topMargin = 10
        frameParams2.marginStart = 10
        addView(cancelBtn, frameParams2)
    }


}
