package com.fendator.capacitor.util.cookies

import android.webkit.CookieManager

object CookieProvider {
    private const val SECURE_MEDIA_TOKEN_PREFIX = "sb_media_token_"

    // The value of the sb_media_token_ cookie that CookieManager holds for the url, if any.
    fun getSecureMediaToken(url: String): String? {
        val cookies = CookieManager.getInstance().getCookie(url) ?: return null
        // A header like "a=1; sb_media_token_u=tok1" gives "tok1". The first matching cookie wins,
        // and a value is cut only at its first "=".
        return cookies.split(";")
            .map { it.trim() }
            .firstOrNull { it.startsWith(SECURE_MEDIA_TOKEN_PREFIX) }
            ?.substringAfter("=")
    }
}
