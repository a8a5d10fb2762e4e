// Stand-in for the Stfalcon image viewer, which no registry here serves: see StfalconImageViewer.kt.
package com.stfalcon.imageviewer.loader

import android.widget.ImageView

fun interface ImageLoader<T> {
    fun loadImage(imageView: ImageView, image: T)
}
