// Stand-in for the Stfalcon image viewer, which no registry here serves: see StfalconImageViewer.kt.
package com.stfalcon.imageviewer.viewer.viewholder

import android.view.View
import android.view.ViewGroup

/** Makes the page view of one item; the viewer binds it to its item. */
fun interface ViewHolderLoader<T> {
    fun loadViewHolder(parent: ViewGroup): DefaultViewHolder<T>
}

abstract class DefaultViewHolder<T>(val itemView: View) {
    abstract fun bind(position: Int, image: T)
}
