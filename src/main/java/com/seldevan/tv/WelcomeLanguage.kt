/*
 * Holds one language entry built from a JSON object, where absent fields fall back to defaults.
 */
package com.seldevan.tv

import org.json.JSONObject

data class WelcomeLanguage(
    val code: String,
    val name: String,
    val nativeName: String
) {
    companion object {
        fun fromJson(o: JSONObject): WelcomeLanguage {
            // An object without a "code" key yields "en", while absent names become empty strings.
            val code = o.optString("code", "en")
            val name = o.optString("name", "")
            val nativeName = o.optString("nativeName", "")
            return WelcomeLanguage(code, name, nativeName)
        }
    }
}
