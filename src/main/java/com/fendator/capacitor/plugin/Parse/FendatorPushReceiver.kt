package com.fendator.capacitor.plugin.Parse

import android.content.Context
import android.content.Intent
import com.parse.ParsePushBroadcastReceiver
import com.parse.VisibilityManager

/**
 * Delivers a push to the web app while the app is on screen; otherwise the SDK posts its
 * notification.
 */
class FendatorPushReceiver : ParsePushBroadcastReceiver() {
    override fun onPushReceive(context: Context, intent: Intent) {
        // While the app is visible, the web app gets the push as it gets a new intent, and no
        // notification is posted.
        if (VisibilityManager.isVisible()) {
            FendatorParse.actOnNewIntent(intent)
        } else {
            super.onPushReceive(context, intent)
        }
    }
}
