/*
 * Robolectric tests that drive FendatorImageGallery through the web bridge on a started
 * MainActivity. A MockWebServer answers up to four requests with the same PNG. Two items are sent:
 * a sized photo under /secure/ and a video with a thumbnail. The tests cover the viewer opening at
 * displayIndex with orientation and status bar restored on dismiss, the gallery screen with media
 * tokens on secure URLs and a list/grid switch, and preloading of each item's photoUrl.
 */
package com.fendator.capacitor

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.fendator.capacitor.plugin.ImageGallery.GalleryItem
import com.fendator.capacitor.plugin.ImageGallery.ImageGalleryActivity
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own started activity and
     * media server.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webApp = WebApp(main.bridge)
    private val media = MockWebServer().apply {
        // The path is relative, so the tests read the PNG from the module directory.
        val png = Buffer().write(File("src/main/res/drawable/ic_play_mark.png").readBytes())
        // An okio Buffer is consumed when read, so each response gets its own copy.
        repeat(4) { enqueue(MockResponse().setBody(png.copy()).setHeader("Content-Type", "image/png")) }
    }
    private val images = JSArray().apply {
        put(JSObject().put("url", media.url("/secure/a.png").toString()).put("width", 400).put("height", 300))
        // This item has no width or height, so GalleryItem reads 0 for both.
        put(JSObject().put("url", media.url("/b.mp4").toString()).put("type", "video").put("thumbnailUrl", media.url("/b.png").toString()))
    }

    @After
    fun stopMedia() = media.shutdown()

    @Test
    fun showsTheViewerFromDisplayIndexAndRestoresTheScreenOnDismiss() {
        // Kept so the colour can be compared after the viewer is dismissed.
        val statusBarColor = main.window.statusBarColor
        assertTrue(webApp.call("FendatorImageGallery", "openGallery", JSObject().put("images", images).put("displayIndex", 1)).resolved)
        val viewer = ShadowDialog.getLatestDialog()
        // Page 1 of the ViewPager means the viewer opened at displayIndex 1.
        assertEquals(1, (viewer.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ViewPager).currentItem)
        // While the viewer is open, any orientation is allowed and the status bar is black.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, main.requestedOrientation)
        assertEquals(Color.BLACK, main.window.statusBarColor)

        viewer.dismiss()
        // waitFor polls until portrait is back, then the saved colour is checked.
        webApp.waitFor { main.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT }
        assertEquals(statusBarColor, main.window.statusBarColor)
    }

    @Test
    fun opensTheGalleryScreenWithSecureMediaTokens() {
        // CookieProvider finds tok1 as this cookie's value for the server URL.
        CookieManager.getInstance().setCookie("http://127.0.0.1:8787", "sb_media_token_u=tok1")
        // showGalleryView sends the items to ImageGalleryActivity in place of the viewer dialog.
        val options = JSObject().put("images", images).put("showGalleryView", true).put("title", "Trip").put("csrfToken", "csrf")
        assertTrue(webApp.call("FendatorImageGallery", "openGallery", options).resolved)
        val intent = shadowOf(main).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val items = intent.getSerializableExtra("galleryItems") as Array<GalleryItem>
        // Only the /secure/ URL gets the token as a query parameter; the video URL below is left
        // unchanged.
        assertEquals(media.url("/secure/a.png").toString() + "?token=tok1", items[0].url)
        assertEquals(media.url("/b.mp4").toString(), items[1].url)

        // The gallery screen is built from the exact intent the plugin started.
        val gallery = Robolectric.buildActivity(ImageGalleryActivity::class.java, intent).setup().get()
        assertEquals("Trip", gallery.supportActionBar!!.title.toString())
        val cards = gallery.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
        assertEquals(2, cards.adapter!!.itemCount)
        // A card that showed the sized photo wraps again for the item of unknown size.
        val photo = { cards.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<ImageView>(R.id.imageView_id) }
        // The photo's height becomes positive once the sized image has been bound.
        webApp.waitFor { (photo()?.layoutParams?.height ?: 0) > 0 }
        val card = cards.findViewHolderForAdapterPosition(0)!!
        @Suppress("UNCHECKED_CAST")
        (cards.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(card, 1)
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, card.itemView.findViewById<ImageView>(R.id.imageView_id).layoutParams.height)
        assertFalse(cards.layoutManager is GridLayoutManager) // "auto" in portrait: a list
        // clickMenuItem goes through onOptionsItemSelected, which swaps in the GridLayoutManager.
        assertTrue(shadowOf(gallery).clickMenuItem(R.id.gallery_layout_switch))
        assertTrue(cards.layoutManager is GridLayoutManager)
    }

    @Test
    fun preloadsEachItemsPhotoUrl() {
        assertTrue(webApp.call("FendatorImageGallery", "preloadImages", JSObject().put("images", images)).resolved)
        // Two items make two requests: the photo's URL and the video's thumbnail, never the .mp4.
        webApp.waitFor { media.requestCount == 2 }
        val paths = (1..2).map { media.takeRequest(1, TimeUnit.SECONDS)!!.path }
        // Compared as a set, since the two preloads may arrive in either order.
        assertEquals(setOf("/secure/a.png", "/b.png"), paths.toSet())
    }
}
