package com.fendator.capacitor.plugin.ImageGallery

import android.net.Uri
import org.json.JSONObject
import java.io.Serializable

/**
 * One item of a gallery call: a photo, or a video shown by its thumbnail.
 */
class GalleryItem(json: JSONObject) : Serializable {
    /**
     * A var, so the url can change after parsing; a secure url gets a token query.
     */
    var url: String = json.getString("url")
    val isVideo: Boolean = json.optString("type") == "video"
    val width: Int = json.optInt("width")
    val height: Int = json.optInt("height")
    /**
     * optString gives "" for a missing key. This turns it into null, so photoUrl falls back to
     * url.
     */
    private val thumbnailUrl: String? = json.optString("thumbnailUrl").ifEmpty { null }

    val photoUrl: String
        get() = if (isVideo && thumbnailUrl != null) thumbnailUrl else url

    /**
     * Only the path counts: "/secure/" in the host or query does not.
     */
    val isSecureMediaUrl: Boolean
        get() = Uri.parse(url).path?.contains("/secure/") == true
}
