/*
 * Loads the FendatorParse section of capacitor.config.json from the app assets and answers lookups
 * on it, including dotted keys that walk into nested objects. load must run first; until then
 * every lookup sees an empty object.
 */
package com.fendator.capacitor.plugin.Parse

import android.content.res.AssetManager
import com.getcapacitor.Logger
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONException
import org.json.JSONObject

object FendatorParseConfig {
    private var config: JSONObject = JSONObject()

    fun load(assets: AssetManager) {
        loadConfig(assets)
    }

    private fun loadConfig(assets: AssetManager) {
        BufferedReader(InputStreamReader(assets.open("capacitor.config.json"))).use { reader ->
            val text = reader.readText()
            val rootJson = JSONObject(text)
            // Throws if the file, the plugins object or the FendatorParse object is missing.
            config = rootJson.getJSONObject("plugins").getJSONObject("FendatorParse")
        }
    }

    private fun getConfigKey(key: String): String {
        return key.split(".").last()
    }

    /**
     * For "a.b.c" this descends into config.a and then .b and returns that object, leaving "c" to
     * the caller. A one-segment key returns config itself, and any missing or non-object segment
     * yields null.
     */
    private fun getConfigObjectDeepest(key: String): JSONObject? {
        try {
            val keyElements = key.split(".")
            var nestedConfig = config
            keyElements.indices.forEach { elementIndex ->
                if (elementIndex != keyElements.lastIndex) {
                    nestedConfig = nestedConfig.getJSONObject(keyElements[elementIndex])
                }
            }

            return nestedConfig
        } catch (e: JSONException) {
            Logger.warn("getConfigObjectDeepest(key:) threw JSONException for key: $key, ${e.message}")
            return null
        }
    }

    // returns true if config contains any object for a given key
    fun has(key: String): Boolean {
        // A dotted key is matched literally against top-level names, not walked into nested
        // objects.
        return config.has(key)
    }

    /* Returns value associated with a given key. Returns null if not found. */
    fun getObject(key: String): JSONObject? {
        return try {
            config.getJSONObject(key)
        } catch (e: JSONException) {
            Logger.warn("getObject(key:) threw JSONException for key: $key, ${e.message}")
            null
        }
    }

    fun getString(key: String): String {
        return getString(key, "")
    }

    fun getString(key: String, defaultValue: String): String {
        val deepConfigKey = getConfigKey(key)
        val deepConfigObject = getConfigObjectDeepest(key)
        // The default applies only when the parent path is missing; if the parent exists but lacks
        // the final key, JSONObject.getString throws JSONException.
        return deepConfigObject?.getString(deepConfigKey) ?: defaultValue
    }

    @Throws(JSONException::class)
    fun getBoolean(key: String, defaultValue: Boolean = true): Boolean {
        val deepConfigKey = getConfigKey(key)
        val deepConfigObject = getConfigObjectDeepest(key)
        // Same rule as getString: the default covers a missing parent path, while a missing or
        // non-boolean final key throws.
        return deepConfigObject?.getBoolean(deepConfigKey) ?: defaultValue
    }
}
