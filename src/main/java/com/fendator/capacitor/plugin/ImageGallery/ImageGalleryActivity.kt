/*
 * Shows the GalleryItem array from the intent as cards in a RecyclerView, under an action bar
 * styled from intent extras. onCreate reads the options, builds the adapter, applies the list or
 * grid layout and scrolls to displayIndex. The options menu can offer a switch that flips isGrid,
 * swaps the layout manager and resets the adapter's image heights.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fendator.capacitor.R

/**
 * The gallery screen: the items as cards in a list or a grid, under an action bar with the title.
 */
class ImageGalleryActivity : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ImageGalleryAdapter
    /**
     * When false, onCreateOptionsMenu adds no layout switch, so the layout stays as chosen in
     * onCreate.
     */
    private var allowGalleryLayoutChange = true
    private var isGrid = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("UNCHECKED_CAST")
        val galleryItems = intent.getSerializableExtra("galleryItems") as Array<GalleryItem>
        allowGalleryLayoutChange = intent.getBooleanExtra("allowGalleryLayoutChange", true)
        // An explicit "grid" or "list" wins. Any other or missing value gives a grid only in
        // landscape, so GalleryTest in portrait gets a list.
        isGrid = when (intent.getStringExtra("galleryLayout")) {
            "grid" -> true
            "list" -> false
            else -> resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        }

        val title = SpannableString(intent.getStringExtra("title") ?: "")
        // The span covers the whole title; the default colour is white.
        title.setSpan(ForegroundColorSpan(intent.getIntExtra("textColor", Color.WHITE)), 0, title.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        supportActionBar?.apply {
            this.title = title
            // backgroundColor is parsed as a colour string; Color.parseColor throws
            // IllegalArgumentException on text it cannot read.
            setBackgroundDrawable(ColorDrawable(Color.parseColor(intent.getStringExtra("backgroundColor") ?: "#0000FF")))
            setDisplayHomeAsUpEnabled(intent.getBooleanExtra("showBackButton", true))
        }

        adapter = ImageGalleryAdapter(galleryItems)
        recyclerView = RecyclerView(this)
        recyclerView.adapter = adapter
        applyLayout()
        setContentView(recyclerView)
        // A negative displayIndex is clamped, for example -3 becomes 0.
        recyclerView.scrollToPosition(maxOf(0, intent.getIntExtra("displayIndex", 0)))
    }

    private fun applyLayout() {
        // The grid always has two columns; the list has one.
        recyclerView.layoutManager = if (isGrid) GridLayoutManager(this, 2) else LinearLayoutManager(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (allowGalleryLayoutChange) {
            // The title names the layout the user would switch to: in grid mode it reads "show
            // list".
            menu.add(Menu.NONE, R.id.gallery_layout_switch, Menu.NONE, if (isGrid) R.string.gallery_show_list else R.string.gallery_show_grid)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Other items, such as home, fall through to the default handling; up navigation finishes
        // the activity in onSupportNavigateUp.
        if (item.itemId != R.id.gallery_layout_switch) return super.onOptionsItemSelected(item)
        isGrid = !isGrid
        item.setTitle(if (isGrid) R.string.gallery_show_list else R.string.gallery_show_grid)
        applyLayout()
        // Runs after applyLayout, so the reset happens with the new layout manager in place.
        adapter.resetImageHeights()
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
