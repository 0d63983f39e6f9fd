/*
 * Sends the guest back to WelcomeActivity after a stretch without interaction, tracking the front
 * activity through global lifecycle callbacks and checking idle time on a main-looper tick.
 * Resumes and bump() restamp the clock, and check() arms on the first expired tick and fires on
 * the next. start registers both once, and repeat calls return early.
 */
package com.seldevan.tv

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.EditText

/**
 * Screensaver-returns-home: after IDLE_MS with no interaction, go home through
 * WelcomeActivity. Global activity-lifecycle watch, so no per-activity wiring
 * is needed. It never fires while unpaired, while radio is playing, while an
 * edit field has focus, or while Welcome, Pair, Main or Player is in front.
 */
object IdleWatch {
    /**
     * With 15 s ticks and two-phase firing, the jump lands 315–330 s after the last reset.
     */
    private const val IDLE_MS = 300_000L
    private const val TICK_MS = 15_000L

    /**
     * Stamps come from elapsedRealtime, so wall-clock changes don't move the idle window.
     */
    @Volatile private var lastInteractionMs = 0L
    @Volatile private var foregroundSinceMs = 0L
    // Two-phase fire: the first tick that finds the idle window expired arms
    // for the foreground activity, the next tick on the same activity fires.
    @Volatile private var armed: Activity? = null
    /**
     * Compared by identity. It is set on resume and cleared when that same activity pauses or is
     * destroyed, so check() skips while no screen is in front.
     */
    @Volatile private var foreground: Activity? = null
    private var started = false

    /** Guest did something — reset the idle clock. Safe to call from anywhere. */
    fun bump() { lastInteractionMs = SystemClock.elapsedRealtime(); armed = null }

    fun start(app: Application) {
        if (started) return
        started = true
        lastInteractionMs = SystemClock.elapsedRealtime()
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(a: Activity) {
                foreground = a
                foregroundSinceMs = SystemClock.elapsedRealtime()
                armed = null // stale — re-measure from this resume
                bump()
            }
            // Drop references to screens that are no longer in front.
            override fun onActivityPaused(a: Activity) {
                if (foreground === a) foreground = null
                if (armed === a) armed = null
            }
            override fun onActivityDestroyed(a: Activity) {
                if (foreground === a) foreground = null
                if (armed === a) armed = null
            }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
        })
        val h = Handler(Looper.getMainLooper())
        h.postDelayed(object : Runnable {
            override fun run() { check(); h.postDelayed(this, TICK_MS) }
        }, TICK_MS)
    }

    /**
     * Idle measured off the LATER of interaction / foreground-since: a screen
     * that just came to the front gets its own full window.
     */
    private fun idleForMs() =
        SystemClock.elapsedRealtime() - maxOf(lastInteractionMs, foregroundSinceMs)

    /** One tick of the idle logic. */
    internal fun check() {
        // Each early return clears armed, so firing needs two consecutive ticks that both pass
        // every condition on the same activity.
        if (!Prefs.isPaired) { armed = null; return }
        val top = foreground
        if (top == null) { armed = null; return }
        if (top !is WelcomeActivity && top !is PairActivity
            && top !is MainActivity && top !is PlayerActivity) {
            // Radio playing or an edit field open both keep the guest on the screen.
            if (RadioPlayer.hasStation()) { armed = null; return }
            if (top.currentFocus is EditText) { armed = null; return }
            // Example: interaction at 100 s, resume at 250 s and a tick at 400 s give 150 s idle,
            // measured from the resume.
            if (idleForMs() < IDLE_MS) { armed = null; return }
            if (armed !== top) { armed = top; return }
            armed = null
            // Restarting the clock before leaving keeps the next tick from measuring against the
            // old stamp.
            bump()
            val intent = Intent(top, WelcomeActivity::class.java)
            // CLEAR_TASK with NEW_TASK empties the current task first, so Back from Welcome can't
            // reach the abandoned screen.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            top.startActivity(intent)
            return
        }
        armed = null
    }
}
