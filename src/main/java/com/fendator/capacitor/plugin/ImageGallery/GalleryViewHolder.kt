/*
 * Builds and fills the pages of the full-screen image viewer. buildViewHolder creates each page in
 * code: a FrameLayout holding a fit-centred image that fills the page, with a centred play mark
 * added after it so it draws on top. bind shows the mark only for videos and loads the item's
 * photoUrl with Coil.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import coil.load
import com.fendator.capacitor.R
import com.stfalcon.imageviewer.viewer.viewholder.DefaultViewHolder

/**
 * One full-screen page of the gallery viewer: the item's photo, with the play mark on a video.
 */
class GalleryViewHolder private constructor(
    itemView: View,
    private val imageView: ImageView,
    private val playMark: ImageView
) : DefaultViewHolder<GalleryItem>(itemView) {

    override fun bind(position: Int, image: GalleryItem) {
        playMark.visibility = if (image.isVideo) View.VISIBLE else View.GONE
        // photoUrl is a video's thumbnailUrl when it has one; otherwise it is url, for photos and
        // for videos without a thumbnail.
        imageView.load(image.photoUrl)
    }

    companion object {
        fun buildViewHolder(parent: ViewGroup): GalleryViewHolder {
            val page = FrameLayout(parent.context)
            val imageView = ImageView(parent.context)
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            page.addView(imageView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            val playMark = ImageView(parent.context)
            playMark.setImageResource(R.drawable.ic_play_mark)
            // WRAP_CONTENT with Gravity.CENTER keeps the mark at its drawable's own size in the
            // middle of the page.
            page.addView(playMark, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            return GalleryViewHolder(page, imageView, playMark)
        }
    }
}
