/*
 * Sends one JSON string as a POST to baseApiUrl plus /api/log on an AsyncTask background thread
 * and reports the outcome to an optional listener. onTaskCompleted wraps a lambda as the listener
 * and returns the task, so it can be chained before execute().
 */
package com.fendator.capacitor.app

import android.os.AsyncTask
import java.io.DataOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class UploadLogsTask(val baseApiUrl: String) : AsyncTask<String, Void, Void>() {

    private var uploadTaskCompletedListener: OnUploadTaskCompleted? = null

    override fun doInBackground(vararg params: String): Void? {
        // Only params[0] is sent. Content-length counts encoded bytes, not characters. Example:
        // "é" is one character but two bytes in UTF-8.
        val rawBuffer = params[0].toByteArray()

        val apiUrl = URL("$baseApiUrl/api/log")
        val conn = apiUrl.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("charset", "utf-8")
        conn.setRequestProperty("Content-length", "${rawBuffer.size}")
        conn.setRequestProperty("Content-Type", "application/json")

        try {
            // Write errors are swallowed, so the response code is still read, and a failed write
            // normally reports FAILURE.
            val outputStream = DataOutputStream(conn.outputStream)
            outputStream.write(rawBuffer)
            outputStream.flush()
            outputStream.close()
        } catch (e: Exception) {
            // no-op
        }

        // Only HTTP 201 counts as success. Any other code, or no answer from the host, reports FAILURE.
        val responseCode = try { conn.responseCode } catch (e: IOException) { -1 }
        conn.disconnect()
        if (responseCode != HttpURLConnection.HTTP_CREATED) {
            // The listener is called directly on the background thread from doInBackground, not on
            // the main thread.
            uploadTaskCompletedListener?.onTaskCompleted(UploadLogsResponse.FAILURE)
        } else {
            uploadTaskCompletedListener?.onTaskCompleted(UploadLogsResponse.SUCCESS)
        }

        return null
    }

    fun setListener(listener: OnUploadTaskCompleted) {
        uploadTaskCompletedListener = listener
    }

    /**
     * A later call replaces the earlier listener, since only one is stored.
     */
    fun onTaskCompleted(completion: (response: UploadLogsResponse) -> Unit): UploadLogsTask {
        setListener(object : OnUploadTaskCompleted {
            override fun onTaskCompleted(response: UploadLogsResponse) {
                completion(response)
            }
        })
        return this
    }
}
