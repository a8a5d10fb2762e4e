/*
 * Collects diagnostic messages and file snapshots in memory, then sends them with device details
 * as one JSON POST. logMessage and logFile append to two JSONArrays that are never cleared, so
 * each uploadLogs call sends everything gathered since construction.
 */
package com.fendator.capacitor.app

import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Date

class RemoteLogger(
    val title: String,
    val apiUrl: String
) {
    private val logLines = JSONArray()
    private val logFiles = JSONArray()

    fun logMessage(message: String) {
        logLines.put(message)
    }

    fun logFile(file: File) {
        val fileEntry = JSONObject()
        fileEntry.put("path", file.absolutePath)
        // Reads the whole file at call time, so the entry is a snapshot of its content then. A
        // read error is thrown to the caller.
        fileEntry.put("content", file.readText())
        fileEntry.put("creationDate", Date(file.lastModified()).toString())
        logFiles.put(fileEntry)
    }

    fun uploadLogs() {
        val json = JSONObject()
        json.put("os", "android")
        json.put("version", "${Build.VERSION.SDK_INT} - (Android ${Build.VERSION.RELEASE})")
        json.put("model", "${Build.MANUFACTURER} - (${Build.MODEL})")
        json.put("appVersion", "2021120238")

        json.put("msg", title)

        val payload = JSONObject()
        payload.put("logs", logLines)
        payload.put("files", logFiles)
        json.put("payload", payload)

        // The request body is the JSON text; the network work runs in UploadLogsTask against
        // apiUrl.
        UploadLogsTask(apiUrl)
            .onTaskCompleted {
                // The upload result is ignored.
            }
            .execute(json.toString())
    }
}
