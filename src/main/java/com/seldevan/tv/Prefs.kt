/*
 * Persists the TV's identity, pairing credentials, room details and guest preferences in one
 * private SharedPreferences file. init must run before any other member is touched, because every
 * accessor reads the lateinit store. Getters fall back to defaults (0, empty string, "en" or
 * false) when a key is absent, and setters write through apply, so the change is visible to
 * readers at once while the disk write happens in the background. forgetPairing clears the pairing
 * and room keys but leaves the device key, device id, language, welcome, voice and arcade keys in
 * place.
 */
package com.seldevan.tv

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar
import kotlin.random.Random

/**
 * On-device storage (SharedPreferences).
 */
object Prefs {
    /**
     * Assigned only by init; any access before it throws UninitializedPropertyAccessException.
     */
    private lateinit var sp: SharedPreferences
    fun init(context: Context) {
        sp = context.getSharedPreferences("seldevan-tv-device-v1", Context.MODE_PRIVATE)
    }

    /**
     * Generates the key on first call and stores it, so later calls return the same value until
     * app data is cleared.
     */
    fun getDeviceKey(): String {
        return sp.getString("deviceKey", null) ?: run {
            // Format is "tv-", the current milliseconds in base 36, a dash, then eight characters
            // drawn uniformly from lowercase letters and digits.
            val key = "tv-" + System.currentTimeMillis().toString(36) + "-" +
                    (1..8).map { "abcdefghijklmnopqrstuvwxyz0123456789"[Random.nextInt(36)] }.joinToString("")
            sp.edit().putString("deviceKey", key).apply()
            key
        }
    }

    var deviceId: Int
        get() = sp.getInt("deviceId", 0)
        set(v) { sp.edit().putInt("deviceId", v).apply() }

    var deviceCredential: String?
        get() = sp.getString("deviceCredential", null)
        set(v) { sp.edit().putString("deviceCredential", v).apply() }

    /**
     * True only when a non-empty credential is stored; deviceId plays no part.
     */
    val isPaired: Boolean get() = !deviceCredential.isNullOrEmpty()

    var lineServerUrl: String
        get() = sp.getString("lineServerUrl", "") ?: ""
        set(v) { sp.edit().putString("lineServerUrl", v).apply() }

    var lineUsername: String
        get() = sp.getString("lineUsername", "") ?: ""
        set(v) { sp.edit().putString("lineUsername", v).apply() }

    var linePassword: String
        get() = sp.getString("linePassword", "") ?: ""
        set(v) { sp.edit().putString("linePassword", v).apply() }

    var subscriberId: Int
        get() = sp.getInt("subscriberId", 0)
        set(v) { sp.edit().putInt("subscriberId", v).apply() }

    var propertyName: String
        get() = sp.getString("propertyName", "") ?: ""
        set(v) { sp.edit().putString("propertyName", v).apply() }

    var roomNumber: String
        get() = sp.getString("roomNumber", "") ?: ""
        set(v) { sp.edit().putString("roomNumber", v).apply() }

    var logoUrl: String
        get() = sp.getString("logoUrl", "") ?: ""
        set(v) { sp.edit().putString("logoUrl", v).apply() }

    var guestName: String
        get() = sp.getString("guestName", "") ?: ""
        set(v) { sp.edit().putString("guestName", v).apply() }

    /**
     * Uses the device's default time zone and calendar; Calendar.MONTH is zero-based, so month
     * index 2 is written as "03".
     */
    fun localDayKey(): String {
        val c = Calendar.getInstance()
        return "%04d-%02d-%02d".format(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
    }

    /**
     * Returns the saved language only if it was saved on the current local day, so the greeting
     * becomes due again after local midnight.
     */
    fun getWelcomedLangToday(): String? {
        val lang = sp.getString("welcomedLang", null) ?: return null
        val d = sp.getString("welcomedDate", null)
        return if (d == localDayKey()) lang else null
    }

    fun saveWelcomed(lang: String) {
        // Language and day are written in one edit so they stay paired.
        sp.edit().putString("welcomedLang", lang).putString("welcomedDate", localDayKey()).apply()
    }

    /**
     * Each scope gets its own "lang:<scope>" key and defaults to English.
     */
    fun roomLang(scope: String): String = sp.getString("lang:$scope", "en") ?: "en"
    fun setRoomLang(scope: String, lang: String) {
        sp.edit().putString("lang:$scope", lang).apply()
    }

    var conciergeLang: String
        get() = sp.getString("conciergeLang", "en") ?: "en"
        set(v) { sp.edit().putString("conciergeLang", v).apply() }

    var voiceOn: Boolean                       // stored as the OPPOSITE (voiceOff) so default = voice on
        get() = !sp.getBoolean("conciergeVoiceOff", false)
        set(v) { sp.edit().putBoolean("conciergeVoiceOff", !v).apply() }

    // Arcade access code + owner mode flag.
    var arcadeCode: String
        get() = sp.getString("arcadeCode", "") ?: ""
        set(v) { sp.edit().putString("arcadeCode", v).apply() }

    var arcadeOwnerUnlocked: Boolean
        get() = sp.getBoolean("arcadeOwnerUnlocked", false)
        set(v) { sp.edit().putBoolean("arcadeOwnerUnlocked", v).apply() }

    /** Forget the current pairing (keeps the stable deviceKey). */
    fun forgetPairing() {
        // The removals are batched into one edit and applied together.
        sp.edit()
            .remove("deviceCredential").remove("lineServerUrl").remove("lineUsername").remove("linePassword")
            .remove("subscriberId").remove("propertyName").remove("roomNumber").remove("logoUrl")
            .remove("guestName").apply()
    }
}
