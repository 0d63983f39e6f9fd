/*
 * Test helper: starts the stand-in panel (stubs/panel.py) once per JVM on a free local port, points
 * the app's panel setting at it, and drives activities the way the app joins them. RealTimeAudioTrack
 * (set for all tests in robolectric.properties) stands in for the TV's audio output.
 */
package com.seldevan.tv

import android.app.Activity
import android.content.Intent
import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

object TestPanel {
    /** The stand-in's base URL; the first use starts it and sets -Dseldevan.panel. */
    val base: String get() = System.getProperty("seldevan.panel") ?: start()

    private fun start(): String {
        val port = ServerSocket(0).use { it.localPort }
        val stubs = System.getProperty("seldevan.stubs", "stubs")
        val proc = ProcessBuilder("python3", "$stubs/panel.py", "$port", "--order-ttl", "3")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
        proc.inputStream.bufferedReader().readLine() ?: error("the stand-in panel did not start")
        return "http://127.0.0.1:$port".also { System.setProperty("seldevan.panel", it) }
    }

    fun admin(path: String, body: JSONObject) {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        c.inputStream.close()
    }

    /** The args of every [action] the panel received from this TV. */
    fun received(action: String): List<JSONObject> {
        val all = JSONArray(URL("$base/admin/received").readText())
        return (0 until all.length()).map { all.getJSONObject(it) }
            .filter { it.optString("action") == action }
            .filter { Prefs.getDeviceKey() in listOf(it.optString("device"), it.getJSONObject("args").optString("deviceKey")) }
            .map { it.getJSONObject("args") }
    }

    /** Runs the main looper, moving its clock on, until [cond] holds. */
    fun waitFor(what: String, shown: () -> String = { "" }, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (cond()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what ${shown()}")
    }

    private val controllers = HashMap<Activity, ActivityController<*>>()

    private fun <T : Activity> build(cls: Class<T>, intent: Intent?): T =
        Robolectric.buildActivity(cls, intent).setup().also { controllers[it.get()] = it }.get()

    fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T {
        FeedCache.invalidate()
        base
        return build(cls, intent)
    }

    /** Sends [a] to the background, as leaving it does. */
    fun pause(a: Activity) { controllers.remove(a)!!.pause() }

    /** Waits for [from] to start an activity and opens it. */
    fun follow(from: Activity): Activity {
        var next: Intent? = null
        waitFor("an activity started from ${from.javaClass.simpleName}") {
            next = shadowOf(from).nextStartedActivity; next != null
        }
        val cls = Class.forName(next!!.component!!.className).asSubclass(Activity::class.java)
        return build(cls, next)
    }

    /** Pairs through the pairing screen with [code] and returns the screen it opens. */
    fun pair(code: String = "HV214A"): Activity {
        val pair = open(PairActivity::class.java)
        pair.findViewById<EditText>(R.id.codeInput).setText(code)
        pair.findViewById<View>(R.id.connectBtn).performClick()
        return follow(pair)
    }

    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun screen(a: Activity) = texts(a.window.decorView).joinToString(" | ")

    fun waitForText(a: Activity, text: String) = waitFor("\"$text\" on ${a.javaClass.simpleName}", { screen(a) }) {
        screen(a).contains(text)
    }

    /** Clicks the row whose texts contain [text], once the list shows it. */
    fun clickRow(list: AdapterView<*>, text: String) {
        var pos = -1
        waitFor("a row \"$text\"") {
            pos = (0 until (list.adapter?.count ?: 0)).firstOrNull { i ->
                texts(list.adapter.getView(i, null, list)).any { it.contains(text) } ||
                    list.adapter.getItem(i).toString().contains(text)
            } ?: -1
            pos >= 0
        }
        list.performItemClick(list.adapter.getView(pos, null, list), pos, list.adapter.getItemId(pos))
    }

    /** Clicks the view showing [text] (or described by it, like the home tiles). */
    fun click(a: Activity, text: String) {
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == text && v.isShown -> v
            v.contentDescription?.toString() == text && v.isShown -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var target: View? = null
        waitFor("\"$text\" to click") { target = find(a.window.decorView); target != null }
        var v: View = target!!
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }
}

/** An AudioTrack that plays in step with the clock, as a TV's does; Robolectric's takes all that is written at once. */
@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var playedMs = 0L
    private var startedAt: Long? = null

    @Implementation protected fun native_start() { startedAt = SystemClock.uptimeMillis() }
    @Implementation protected fun native_pause() {
        startedAt?.let { playedMs += SystemClock.uptimeMillis() - it }
        startedAt = null
    }
    @Implementation protected fun native_stop() = native_pause()
    @Implementation override fun getPlaybackHeadPosition(): Int {
        val ms = playedMs + (startedAt?.let { SystemClock.uptimeMillis() - it } ?: 0L)
        return minOf(super.getPlaybackHeadPosition(), (ms * track.sampleRate / 1000).toInt())
    }
}
