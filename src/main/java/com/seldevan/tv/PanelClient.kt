/*
 * Sends JSON action requests to a single panel endpoint and turns every failure into a user-facing
 * PanelException. It also builds viewer identity arguments and rewrites media URLs to go through
 * the panel's relay and sound endpoints. Outgoing requests carry the device key and credential
 * read from Prefs, while recognise writes the returned device id back into Prefs for viewScope and
 * viewerArgs to read. The blocking calls must run off the main thread, either through runAsync or
 * the caller's own thread.
 */
package com.seldevan.tv

import android.net.Uri
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

object PanelClient {

    // The panel address; runs and tests point it at another host with -Dseldevan.panel=...
    @JvmField val PANEL_BASE: String = System.getProperty("seldevan.panel", "https://panel-host.example")
    private const val UA = "SeldeVanTV/1.0 (native sample)"

    /**
     * A cached pool creates threads on demand and reuses idle ones; nothing here ever shuts it
     * down.
     */
    private val io = Executors.newCachedThreadPool()

    /** Run [block] on the background pool. */
    fun runAsync(block: () -> Unit) {
        io.execute(block)
    }

    /**
     * Blocking call to POST /actions — always run off the main thread.
     * Throws [PanelException] with a human-readable message on any failure.
     */
    fun call(action: String, args: JSONObject = JSONObject()): JSONObject {
        // Every request uses the same envelope, {"action": name, "args": object}.
        val body = JSONObject().put("action", action).put("args", args).toString()
        val conn = (URL("$PANEL_BASE/actions").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20_000
            readTimeout = 60_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("User-Agent", UA)
            // The headers are added only when a credential exists, so an unrecognised device calls
            // the panel anonymously.
            val cred = Prefs.deviceCredential
            if (cred != null) {
                setRequestProperty("X-SeldeVan-Device-Key", Prefs.getDeviceKey())
                setRequestProperty("X-SeldeVan-Device-Credential", cred)
            }
        }
        try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Reading responseCode completes the exchange, so the body must already be written
            // above.
            val code = conn.responseCode
            // errorStream can be null, and a non-JSON body becomes an empty object, so the status
            // and "ok" checks below still run.
            val raw = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
            val json = try { JSONObject(raw) } catch (_: Exception) { JSONObject() }
            // A 2xx reply without an "ok" key passes. For example, 200 with
            // {"ok":false,"error":"Bad code"} throws "Bad code", and 500 with an HTML body throws
            // the generic message.
            if (code !in 200..299 || (json.has("ok") && !json.optBoolean("ok"))) {
                throw PanelException(
                    json.optString("error", "").ifEmpty { "Something went wrong. Please try again." }
                )
            }
            return json
        } catch (e: PanelException) {
            throw e
        } catch (e: Exception) {
            throw PanelException("Could not reach the panel — check this TV's internet connection.")
        } finally {
            // The connection is released on success, on thrown errors and on rethrows alike.
            conn.disconnect()
        }
    }

    // ---- Recognition ----

    /** Registers this device with the panel and stores the returned device id. */
    @Throws(JSONException::class)
    fun recognise() {
        // Any Amazon-made device reports as "firestick"; everything else reports as "android_tv".
        val platform = if (Build.MANUFACTURER.equals("Amazon", ignoreCase = true)) "firestick" else "android_tv"
        val body = JSONObject()
            .put("deviceKey", Prefs.getDeviceKey())
            .put("platform", platform)
            .put("model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            .put("appVersion", "1.0-sample18")
            .put("connectionKind", "code")
        val res = call("recogniseDevice", body)
        // A missing or non-positive deviceId leaves any previously stored id unchanged.
        val id = res.optInt("deviceId", 0)
        if (id > 0) Prefs.deviceId = id
    }

    // ---- Viewing scope ----

    fun viewScope(): String =
        if (Prefs.subscriberId > 0) "line:${Prefs.subscriberId}" else "device:${Prefs.deviceId}"

    /** Viewer identity args for panel calls, optionally including [viewScope]. */
    @Throws(JSONException::class)
    fun viewerArgs(includeScope: Boolean = false): JSONObject {
        val o = JSONObject()
        // Subscriber identity takes priority over device identity, matching viewScope. For
        // example, subscriberId 42 gives viewer 42 and scope "line:42"; otherwise deviceId 7 gives
        // scope "device:7".
        if (Prefs.subscriberId > 0) {
            o.put("viewerKind", "subscriber").put("viewerId", Prefs.subscriberId)
        } else {
            o.put("viewerKind", "device").put("viewerId", Prefs.deviceId)
        }
        if (includeScope) o.put("viewScope", viewScope())
        return o
    }

    /** Resolve a relative path against the panel host; absolute http(s) URLs pass through unchanged. */
    fun resolveUrl(url: String): String {
        // An empty input stays empty instead of becoming the bare panel host.
        if (url.isEmpty()) return url
        return when {
            url.startsWith("http://") || url.startsWith("https://") -> url
            // For example, "./img/a.png" becomes PANEL_BASE + "/img/a.png", and the else branch
            // turns "img/a.png" into PANEL_BASE + "/img/a.png".
            url.startsWith("./") -> PANEL_BASE + url.substring(1)
            url.startsWith("/") -> PANEL_BASE + url
            else -> "$PANEL_BASE/$url"
        }
    }

    // ---- Concierge voice ----

    /**
     * Fetch a spoken reply as audio bytes.
     * Throws [PanelException] when the request fails or the response is not non-empty audio.
     */
    fun callSpeakBytes(text: String, lang: String?): ByteArray {
        // The "lang" key is omitted entirely when no language is given.
        val args = JSONObject().put("text", text).apply { if (lang != null) put("lang", lang) }
        val body = JSONObject().put("action", "conciergeSpeak").put("args", args).toString()
        val conn = (URL("$PANEL_BASE/actions").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20_000
            readTimeout = 60_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("User-Agent", UA)
            val cred = Prefs.deviceCredential
            if (cred != null) {
                setRequestProperty("X-SeldeVan-Device-Key", Prefs.getDeviceKey())
                setRequestProperty("X-SeldeVan-Device-Credential", cred)
            }
        }
        try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // A missing content type becomes "", which then fails the audio check below.
            val type = conn.contentType.orEmpty()
            val code = conn.responseCode
            // A 2xx reply that is not audio, such as a JSON error body, is still treated as
            // unavailable.
            if (code !in 200..299 || !type.startsWith("audio/")) {
                throw PanelException("The concierge voice is not available just now.")
            }
            val out = conn.inputStream.use { it.readBytes() }
            if (out.isEmpty()) throw PanelException("The concierge voice is not available just now.")
            return out
        } catch (e: PanelException) {
            throw e
        } catch (e: Exception) {
            // Every failure collapses to the same message, so callers cannot tell network errors
            // from server refusals.
            throw PanelException("The concierge voice is not available just now.")
        } finally {
            conn.disconnect()
        }
    }

    // ---- Watch history ----

    /** Fire-and-forget "what you watched" record. Never throws. */
    fun recordWatch(item: CatalogueItem, positionSeconds: Int? = null, durationSeconds: Int? = null) {
        // Live items return before any background work is scheduled.
        if (item.kind == "live") return
        // The caller returns at once, and errors, including PanelException, are swallowed on the
        // pool thread.
        runAsync {
            try {
                val body = JSONObject()
                    .put("scope", viewScope())
                    .put("itemKind", item.kind.ifEmpty { "movie" })
                    .put("title", item.name)
                    .put("sub", item.sub.ifEmpty { item.category })
                    .put("image", item.image)
                    .put("url", item.url)
                // Optional fields are sent only when meaningful: seriesId only when positive, and
                // positions only when supplied.
                if (item.seriesId > 0) body.put("seriesId", item.seriesId)
                if (positionSeconds != null) body.put("positionSeconds", positionSeconds)
                if (durationSeconds != null) body.put("durationSeconds", durationSeconds)
                call("recordWatch", body)
            } catch (_: Exception) {
                // Best effort; failures are ignored.
            }
        }
    }

    // ---- Sign-out ----

    /**
     * Poll the panel once for a sign-out command for this device.
     * Returns true when the panel is telling this TV to sign out. Never throws; any failure yields false.
     */
    fun pollSignOut(): Boolean {
        return try {
            val body = JSONObject().put("deviceKey", Prefs.getDeviceKey())
            // A reply without a "signOut" key counts as no sign-out.
            call("pollDeviceCommands", body).optBoolean("signOut", false)
        } catch (e: Exception) {
            false
        }
    }

    // ---- Media relay ----

    /** Route an external URL through the panel's /relay endpoint with the device credentials; panel URLs pass through. */
    fun relayUrl(rawUrl: String): String {
        if (rawUrl.isEmpty()) return rawUrl
        return try {
            // A relative URL has no host, so it is wrapped through the relay as well.
            val host = Uri.parse(rawUrl).host
            // A URL counts as panel-owned when its host appears anywhere within PANEL_BASE.
            if (host != null && PANEL_BASE.contains(host)) return rawUrl // already ours
            // The original URL travels encoded in the "u" query parameter.
            val b = Uri.parse("$PANEL_BASE/relay").buildUpon().appendQueryParameter("u", rawUrl)
            appendDeviceParams(b)
            b.build().toString()
        } catch (_: Exception) {
            rawUrl
        }
    }

    /**
     * Route an external URL through the panel's /sound endpoint with the device credentials,
     * optionally starting at [startSeconds]; panel URLs pass through.
     */
    fun soundUrl(rawUrl: String, startSeconds: Int = 0): String {
        if (rawUrl.isEmpty()) return rawUrl
        return try {
            val host = Uri.parse(rawUrl).host
            if (host != null && PANEL_BASE.contains(host)) return rawUrl // already ours
            val b = Uri.parse("$PANEL_BASE/sound").buildUpon().appendQueryParameter("u", rawUrl)
            appendDeviceParams(b)
            // Zero or negative starts are omitted, so playback begins at the start.
            if (startSeconds > 0) b.appendQueryParameter("start", startSeconds.toString())
            b.build().toString()
        } catch (_: Exception) {
            rawUrl
        }
    }

    private fun appendDeviceParams(b: Uri.Builder) {
        val cred = Prefs.deviceCredential
        // Unlike the request headers in call, an empty credential is also skipped, which leaves
        // the URL with no device parameters.
        if (cred.isNullOrEmpty()) return
        b.appendQueryParameter("dk", Prefs.getDeviceKey())
        b.appendQueryParameter("dc", cred)
    }
}
