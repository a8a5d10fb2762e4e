/*
 * Binds gallery items to image cards in a RecyclerView, each card holding an image, a progress
 * bar, an error text and a play button for videos. Card heights are set before the image arrives.
 * Items with known dimensions are scaled to the card width, which is measured once from a laid-out
 * view, after which every item is rebound. Items without dimensions wrap their content, and their
 * height is cached per position. resetImageHeights clears both the width and the cache.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.fendator.capacitor.R

import kotlin.math.roundToInt

internal class ImageGalleryAdapter(val galleryItems: Array<GalleryItem>) : RecyclerView.Adapter<ImageGalleryAdapter.ImageViewHolder>() {
    /**
     * One entry per item, -1 meaning not yet recorded; only values above zero are reused.
     */
    private var cachedImageHeights: IntArray = IntArray(this.galleryItems.size){ -1 }
    /**
     * 0 means unknown; set from the width of a bound image view after layout.
     */
    private var cardWidth = 0.0
    /**
     * Keeps to one queued measurement even when many holders bind before the first layout.
     */
    private var widthIsBeingCalculated = false

    class ImageViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.imageView_id)
        val playButtonImageView: ImageView = itemView.findViewById(R.id.play_button_id)
        val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar_id)
        val errorLoadingTextView: TextView = itemView.findViewById(R.id.errorLoadingTextView)

        init {
            progressBar.visibility = View.VISIBLE
            errorLoadingTextView.visibility = View.GONE
            playButtonImageView.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.image_card, parent, false)
        return ImageViewHolder(view)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val galleryItem = galleryItems[position]
        val cachedImageHeight = cachedImageHeights[position]

        // For example, with cardWidth 360 an item of 1080×720 gets scaleFactor 1/3 and height 240.
        if (galleryItem.height > 0 && galleryItem.width > 0) {
            if (cardWidth > 0) {
                val scaleFactor = cardWidth / galleryItem.width
                val height = galleryItem.height * scaleFactor
                holder.imageView.layoutParams.height = height.roundToInt()
                holder.imageView.requestLayout()
            } else if (!widthIsBeingCalculated) {
                widthIsBeingCalculated = true
                // postponed because at this time the view width was not yet computed
                holder.itemView.post {
                    // The rebind that follows takes the branch above for every item with
                    // dimensions.
                    cardWidth = holder.imageView.width.toDouble()
                    widthIsBeingCalculated = false
                    // notify adapter once width is computed, so the height is calculated properly in the above if
                    notifyDataSetChanged()
                }
            }
        } else {
            // Items without dimensions reuse a height recorded by an earlier bind of the same
            // position.
            if (cachedImageHeight > 0) {
                holder.imageView.layoutParams.height = cachedImageHeight
                holder.imageView.requestLayout()
            } else {
                // A recycled holder may still carry the previous item's height, so the image wraps
                // again. The height setting is recorded after layout for a later rebind of this
                // position; only a fixed height (above zero) is reused.
                holder.imageView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                holder.imageView.requestLayout()
                holder.itemView.post {
                    cachedImageHeights[position] = holder.imageView.layoutParams.height
                }
            }
        }

        // Reset before loading because holders are recycled and may still show the previous item's
        // play button, error message or hidden progress bar.
        holder.playButtonImageView.visibility = View.GONE
        holder.errorLoadingTextView.visibility = View.GONE
        holder.progressBar.visibility = View.VISIBLE

        val url = galleryItem.photoUrl
        // The play button appears only after a successful load and only for video items; a failed
        // load shows a dark gray placeholder and the error text.
        holder.imageView.load(url) {
            crossfade(true)
            error(ColorDrawable(Color.DKGRAY))
            listener(
                onSuccess = { _, _ ->
                    holder.progressBar.visibility = View.GONE
                    holder.errorLoadingTextView.visibility = View.GONE
                    holder.playButtonImageView.visibility =
                        if (galleryItem.isVideo) View.VISIBLE else View.GONE

                },
                onError = { _, throwable ->
                    holder.progressBar.visibility = View.GONE
                    holder.errorLoadingTextView.visibility = View.VISIBLE
                    holder.playButtonImageView.visibility = View.GONE
                    throwable.printStackTrace()
                }
            )
        }
    }

    override fun getItemCount(): Int {
        return galleryItems.size
    }

    /**
     * The URL followed by the position is hashed, so the same URL at two positions yields two
     * different ids.
     */
    override fun getItemId(position: Int): Long {
        return (galleryItems[position].url + position).hashCode().toLong()
    }

    /**
     * Clearing the width makes the next bind measure it again; the cache array is replaced rather
     * than cleared, and all items are rebound.
     */
    fun resetImageHeights() {
        cardWidth = 0.0
        cachedImageHeights = IntArray(this.galleryItems.size) { -1 }
        notifyDataSetChanged()
    }
}
