/*
 * Exposes a Capacitor plugin that reads a list of image objects from a JavaScript call and either
 * preloads them through Coil or shows them in a gallery. openGallery reads its options, then on
 * the main thread installs a new global Coil image loader and prepares the secure media token
 * repository. It then either starts ImageGalleryActivity with the items and options as intent
 * extras, or opens a full-screen Stfalcon viewer. The full-screen path overrides the activity's
 * orientation and status bar color, and its dismiss listener restores both.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.widget.ImageView

import coil.Coil
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.request.CachePolicy
import coil.request.ImageRequest

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.ImageGallery.securemedia.CapacitorSecureMediaConfig
import com.fendator.capacitor.plugin.ImageGallery.securemedia.SecureMediaTokenRepository
import com.fendator.capacitor.util.cookies.CookieProvider
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.listeners.OnDismissListener
import com.stfalcon.imageviewer.viewer.viewholder.ViewHolderLoader

import okhttp3.OkHttpClient

import org.json.JSONObject

import kotlin.math.max

@CapacitorPlugin(name = "FendatorImageGallery")
class FendatorImageGallery : Plugin() {

    @PluginMethod
    fun openGallery(call: PluginCall) {
        val images = getGalleryItemsFromCall(call)
        // Rejects the call when no images are given.
        if (images.isEmpty()) {
            call.reject("No images given")
            return
        }

        // Defaults apply only when a key is missing. textColor is parsed here, so an unparseable
        // color string throws before anything is shown; backgroundColor stays a string and is
        // passed on unparsed.
        val title = call.getString("title", "Photos")
        // -1 stands for no index: the full-screen viewer clamps it with max(0, displayIndex),
        // while the activity receives it unchanged.
        val displayIndex = call.getInt("displayIndex") ?: -1
        val allowGalleryLayoutChange = call.getBoolean("allowGalleryLayoutChange") ?: true
        val galleryLayout = call.getString("galleryLayout") ?: "auto"
        val showBackButton = call.getBoolean("showBackButton") ?: true
        val showGalleryView = call.getBoolean("showGalleryView") ?: false
        val backgroundColor = call.getString("backgroundColor") ?: "#0000FF"
        val textColor = Color.parseColor(call.getString("textColor") ?: "#FFFFFF")
        val csrfToken = call.getString("csrfToken") ?: ""

        // View and window changes must run on the main thread; resolve sits inside this block, so
        // the call completes only after the gallery has been started.
        bridge.executeOnMainThread {
            // A fresh loader replaces Coil's singleton on every open, so any later load through
            // Coil uses these decoders, including the adapter's and preloadImages'.
            registerCoilImageLoader()

            // Prepare SecureMediaTokenRepository for CoilImageLoader
            val secureMediaUrls = images.filter { it.isSecureMediaUrl }
            // Token setup runs only when a CSRF token was passed and at least one item is a secure
            // media URL; otherwise the repository is left untouched.
            if (csrfToken.isNotEmpty() && secureMediaUrls.isNotEmpty()) {
                val config = CapacitorSecureMediaConfig(bridge.config)
                val secureMediaToken = CookieProvider.getSecureMediaToken(config.backendUrl)
                SecureMediaTokenRepository.setup(config, csrfToken, secureMediaToken)

                // append the token to secure media urls that don't carry one yet
                secureMediaUrls.filter { !it.url.contains("token=") }.forEach { it.url += "?token=${secureMediaToken}" }
            }

            if (showGalleryView) {
                // The activity must read each option under these same keys; textColor travels as
                // the parsed int, backgroundColor as the raw string.
                val intent = Intent(activity, ImageGalleryActivity::class.java).apply {
                    putExtra("galleryItems", images)
                    putExtra("title", title)
                    putExtra("displayIndex", displayIndex)
                    putExtra("allowGalleryLayoutChange", allowGalleryLayoutChange)
                    putExtra("galleryLayout", galleryLayout)
                    putExtra("showBackButton", showBackButton)
                    putExtra("backgroundColor", backgroundColor)
                    putExtra("textColor", textColor)
                }
                activity.startActivity(intent)
            } else {
                // Orientation and status bar color are captured before being overridden so the
                // dismiss listener can put them back; without this the host activity would stay
                // sensor-rotated with a black status bar after closing.
                val previousOrientation = activity.requestedOrientation
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                val previousWindowColor = activity.window.statusBarColor
                activity.window.statusBarColor = Color.BLACK
                // For example, displayIndex -1 starts at position 0, and 3 starts at position 3.
                presentGalleryItems(
                    images,
                    startPosition = max(0, displayIndex),
                    viewHolderLoader = { GalleryViewHolder.buildViewHolder(it) },
                    dismissListener = {
                        activity.requestedOrientation = previousOrientation
                        activity.window.statusBarColor = previousWindowColor
                    }
                )
            }

            call.resolve()
        }
    }

    @PluginMethod
    fun preloadImages(call: PluginCall) {
        // An empty list resolves instead of rejecting, unlike openGallery.
        val images = getGalleryItemsFromCall(call)
        if (images.isEmpty()) {
            call.resolve()
            return
        }

        // photoUrl is what the adapter loads, so preloading the same values lets those later
        // requests reuse the cached results.
        val imagesToLoad = images.map { it.photoUrl }

        val context = this.context
        val imageLoader = Coil.imageLoader(context)
        // Requests are only enqueued and the call resolves without waiting. Only indexes 0, 1 and
        // 2 may enter the memory cache, so ten images keep at most three in memory from this call.
        imagesToLoad.forEachIndexed { index, imageUrl ->
            imageLoader.enqueue(
                ImageRequest.Builder(context)
                    .data(imageUrl)
                    .memoryCachePolicy(if (index < 3) CachePolicy.ENABLED else CachePolicy.DISABLED)
                    .build()
            )
        }

        call.resolve()
    }

    fun getGalleryItemsFromCall(call: PluginCall): Array<GalleryItem> {
        return call.getArray("images").toList<JSONObject>().map {
            GalleryItem(it)
        }.toTypedArray()
    }

    fun presentGalleryItems(
        items: Array<GalleryItem>,
        startPosition: Int,
        viewHolderLoader: ViewHolderLoader<GalleryItem>,
        dismissListener: OnDismissListener
    ) {
        // The image-loading lambda does nothing because the view holders from viewHolderLoader
        // draw each item; the margin is given as a dimension resource id.
        StfalconImageViewer
            .Builder(context, items, { _: ImageView, _: GalleryItem -> }, viewHolderLoader)
            .withStartPosition(startPosition)
            .withImagesMargin(R.dimen.image_card_padding)
            .withDismissListener(dismissListener)
            .show()
    }

    private fun registerCoilImageLoader() {
        // Android P and later decode animated images with ImageDecoder, older versions fall back
        // to GifDecoder; the HTTP client is a default OkHttp client.
        val imageLoader = ImageLoader.Builder(this.context)
            .componentRegistry {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    add(ImageDecoderDecoder(this@FendatorImageGallery.context))
                } else {
                    add(GifDecoder())
                }
            }.okHttpClient {
                OkHttpClient.Builder().build()
            }.build()

        Coil.setImageLoader(imageLoader)
    }
}
