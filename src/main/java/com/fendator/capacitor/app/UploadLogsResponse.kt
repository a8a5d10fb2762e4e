/*
 * The success or failure result passed to OnUploadTaskCompleted.onTaskCompleted.
 */
package com.fendator.capacitor.app

enum class UploadLogsResponse {
    SUCCESS,
    FAILURE
}

interface OnUploadTaskCompleted {
    fun onTaskCompleted(response: UploadLogsResponse)
}
