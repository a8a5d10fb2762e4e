// Stand-in for the Stfalcon image viewer (served by no registry here), written from the project's
// calls alone: a full-screen pager of the items, one page a view holder from the loader.
package com.stfalcon.imageviewer

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.stfalcon.imageviewer.listeners.OnDismissListener
import com.stfalcon.imageviewer.loader.ImageLoader
import com.stfalcon.imageviewer.viewer.viewholder.ViewHolderLoader

class StfalconImageViewer<T> private constructor(val dialog: Dialog, val pager: ViewPager) {

    /** imageLoader is for the viewer's own image pages; pages made by viewHolderLoader load themselves. */
    class Builder<T>(
        private val context: Context,
        private val images: Array<T>,
        private val imageLoader: ImageLoader<T>,
        private val viewHolderLoader: ViewHolderLoader<T>
    ) {
        private var startPosition = 0
        private var imagesMarginRes = 0
        private var dismissListener: OnDismissListener? = null

        fun withStartPosition(position: Int) = apply { startPosition = position }

        fun withImagesMargin(dimenRes: Int) = apply { imagesMarginRes = dimenRes }

        fun withDismissListener(listener: OnDismissListener) = apply { dismissListener = listener }

        fun show(): StfalconImageViewer<T> {
            val pager = ViewPager(context)
            pager.id = View.generateViewId()
            if (imagesMarginRes != 0) pager.pageMargin = context.resources.getDimensionPixelSize(imagesMarginRes)
            pager.adapter = object : PagerAdapter() {
                override fun getCount() = images.size

                override fun isViewFromObject(view: View, item: Any) = view === item

                // Every page here comes from viewHolderLoader, and imageLoader is never called.
                // This differs from the Stfalcon library, whose viewer loads each image through
                // the ImageLoader it is given.
                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    val holder = viewHolderLoader.loadViewHolder(container)
                    holder.bind(position, images[position])
                    container.addView(holder.itemView)
                    return holder.itemView
                }

                override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
                    container.removeView(item as View)
                }
            }
            pager.currentItem = startPosition
            val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            dialog.setContentView(pager)
            dialog.setOnDismissListener { dismissListener?.onDismiss() }
            dialog.show()
            return StfalconImageViewer(dialog, pager)
        }
    }
}
