package com.fendator.capacitor.plugin.ImageGallery.securemedia

/**
 * Keeps what secure media requests need: the backend, the CSRF token and the media token.
 */
object SecureMediaTokenRepository {
    var config: CapacitorSecureMediaConfig? = null
        private set
    var csrfToken: String? = null
        private set
    var secureMediaToken: String? = null
        private set

    /**
     * All three are replaced together, so a null media token clears an earlier one.
     */
    fun setup(config: CapacitorSecureMediaConfig, csrfToken: String, secureMediaToken: String?) {
        this.config = config
        this.csrfToken = csrfToken
        this.secureMediaToken = secureMediaToken
    }
}
