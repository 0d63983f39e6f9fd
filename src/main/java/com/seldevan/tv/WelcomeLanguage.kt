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
        // An object without a "code" key yields "en", while absent names become empty strings.
        fun fromJson(o: JSONObject): WelcomeLanguage = WelcomeLanguage(
            code = o.optString("code", "en"),
            name = o.optString("name", ""),
            nativeName = o.optString("nativeName", "")
        )
    }
}
