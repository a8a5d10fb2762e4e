/*
 * Takes the secure-media backend URL from the Capacitor config's serverUrl.
 */
package com.fendator.capacitor.plugin.ImageGallery.securemedia

import com.getcapacitor.CapConfig

class CapacitorSecureMediaConfig(config: CapConfig) {
    val backendUrl: String = config.serverUrl
}
