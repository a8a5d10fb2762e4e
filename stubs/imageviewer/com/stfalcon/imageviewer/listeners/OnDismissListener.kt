// Stand-in for the Stfalcon image viewer, which no registry here serves: see StfalconImageViewer.kt.
package com.stfalcon.imageviewer.listeners

fun interface OnDismissListener {
    fun onDismiss()
}
