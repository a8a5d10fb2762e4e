package com.fendator.capacitor.plugin.Video

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object RealPathUtil {
    // The file path of a file: uri, or of a content: uri through the content resolver's data column.
    fun getRealPath(context: Context, uri: Uri): String {
        // A file: uri's path is the file path itself.
        if (uri.scheme == "file") return uri.path!!
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                // Only the first row is read.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
            }
        }
        // Reached when the query returns no cursor or no rows.
        throw IllegalArgumentException("No file path for $uri")
    }
}
