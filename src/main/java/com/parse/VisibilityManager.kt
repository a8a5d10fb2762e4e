/*
 * Process-wide counters of resume and pause calls; isVisible is true whenever the counts differ.
 * Example: 3 resumes and 2 pauses gives true.
 */
package com.parse

import android.util.Log

object VisibilityManager {

    private var pauseCount = 0
    private var resumeCount = 0

    fun countResumed() {
        resumeCount++
        Log.i("CapacitorParse", "Resumed Count: $resumeCount")
    }

    fun countPaused() {
        pauseCount++
        Log.i("CapacitorParse", "Paused Count: $pauseCount")
    }

    fun isVisible(): Boolean {
        val isVisible = resumeCount != pauseCount
        Log.i("CapacitorParse", "isVisible: $isVisible")
        return isVisible
    }
}
