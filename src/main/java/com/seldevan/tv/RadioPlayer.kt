/*
 * Plays one internet radio stream at a time through a lazily built ExoPlayer and keeps it going by
 * reloading the same URL when it faults. playStation builds the player on first use (returning
 * early if init was not called), resets the fault counters and starts the stream. Player callbacks
 * and a watchdog repeating every 2 seconds on the main looper feed reconnect, which reloads the
 * stream until MAX_RETRIES attempts are spent and then sets failed. toggle and stop are the other
 * controls, and every state change posts the listener to the main thread.
 */
package com.seldevan.tv

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

/**
 * Background radio engine. Lives outside any screen so playback survives
 * navigation.
 *
 *  - Auto-reconnect on error, end of stream, long buffering or a frozen
 *    position, up to 3 retries; after that the player gives up until the
 *    guest presses play again.
 *  - The retry budget refills once the stream has been progressing for a
 *    while after the last fault.
 *  - Explicit timeouts on the HTTP DataSource so a silently hung socket
 *    errors/retries instead of buffering forever.
 */
object RadioPlayer {
    private var appContext: Context? = null
    private var player: ExoPlayer? = null

    private const val MAX_RETRIES = 3

    // The station being played, with its genre label.
    var now: Pair<RadioStation, String>? = null
        private set
    var playing = false
        private set
    var failed = false
        private set
    var reconnecting = false
        private set

    // Called on the main thread whenever playback state changes.
    var listener: (() -> Unit)? = null

    /**
     * The guest's intent to hear audio; reconnect acts only while it is true. It is cleared by
     * stop and by giving up, but a pause through toggle leaves it set.
     */
    private var wantPlay = false
    /**
     * Reconnects since the last reset; playStation, stop and the refill in tick set it back to 0.
     */
    private var attempts = 0
    // Wall-clock time of the last fault; used to refill the retry budget
    // after a healthy stretch.
    private var lastFaultAtMs = 0L
    /**
     * Null whenever the player is not in the buffering state.
     */
    private var bufferingSinceMs: Long? = null

    // How long the player may sit in buffering before the watchdog reconnects.
    private const val BUFFER_TIMEOUT_MS = 6_000L
    // Read timeout for a single HTTP attempt.
    private const val IO_TIMEOUT_MS = 30_000

    // If the playback position hasn't moved for this long while playback is
    // wanted, the stream is treated as frozen and reconnected.
    private const val PROGRESS_STALL_MS = 10_000L
    private var progressAtMs: Long = 0L
    /**
     * -1 matches no real position, so the first tick after a (re)start counts as progress.
     */
    private var lastPositionMs: Long = -1L
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Posted once when the player is built, then reposts itself every 2 seconds.
     */
    private val watchdog = object : Runnable {
        override fun run() {
            tick()
            // Check every 2s.
            ui.postDelayed(this, 2_000L)
        }
    }

    fun init(context: Context) { appContext = context.applicationContext }
    fun hasStation() = now != null
    fun isPlaying() = playing

    /**
     * Returns the cached player, or null if init has not been called.
     */
    private fun ensurePlayer(): ExoPlayer? {
        player?.let { return it }
        val ctx = appContext ?: return null
        // The timeouts turn a silently hung socket into an error (-> the retry
        // path) instead of buffering forever.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("SeldeVanTV/1.0 (native sample)")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(IO_TIMEOUT_MS)
        val p = ExoPlayer.Builder(ctx)
            .setMediaSourceFactory(DefaultMediaSourceFactory(ctx).setDataSourceFactory(httpFactory))
            .build()
        // The true flag makes ExoPlayer manage audio focus itself.
        p.setAudioAttributes(AudioAttributes.DEFAULT, true)
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // A live stream ending while audio is still wanted is treated as a fault.
                if (state == Player.STATE_ENDED && wantPlay) reconnect()
                notifyChanged()
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing = isPlaying
                // Actual playback clears the reconnecting flag and the buffering timer.
                if (isPlaying) { reconnecting = false; bufferingSinceMs = null }
                notifyChanged()
            }
            override fun onPlayerError(error: PlaybackException) { if (wantPlay) reconnect() }
        })
        player = p
        ui.post(watchdog)
        return p
    }

    private fun tick() {
        val p = player ?: return
        // Nothing is checked while paused, stopped or with no station, so a pause is never
        // mistaken for a frozen stream.
        if (!wantPlay || now == null || !p.playWhenReady) return
        val nowMs = System.currentTimeMillis()
        // Steady progress well after the last fault refills the retry budget
        // so a later drop is retried fresh.
        if (attempts > 0 && nowMs - lastFaultAtMs > 30_000L && nowMs - progressAtMs < 2_000L) attempts = 0
        val pos = p.currentPosition
        if (pos != lastPositionMs) { lastPositionMs = pos; progressAtMs = nowMs }
        // Track how long the player has been buffering.
        if (p.playbackState == Player.STATE_BUFFERING) {
            if (bufferingSinceMs == null) bufferingSinceMs = nowMs
        } else bufferingSinceMs = null
        val frozen = nowMs - progressAtMs > PROGRESS_STALL_MS
        val stalled = bufferingSinceMs?.let { nowMs - it > BUFFER_TIMEOUT_MS } == true
        // Frozen means the position has not moved for over 10 seconds; stalled means more than 6
        // seconds in buffering.
        if (frozen || stalled) reconnect()
    }

    private fun reconnect() {
        val p = player ?: return
        val (station, _) = now ?: return
        if (!wantPlay) return
        // attempts runs 0, 1, 2 across three reloads; the fourth fault lands here.
        if (attempts >= MAX_RETRIES) {
            // Out of retries: give up until the guest presses play again.
            wantPlay = false; reconnecting = false; playing = false; failed = true
            try { p.stop() } catch (_: Exception) {}
            notifyChanged(); return
        }
        attempts++
        lastFaultAtMs = System.currentTimeMillis()
        reconnecting = true; failed = false; bufferingSinceMs = null
        // Restarting the progress clock gives the reloading stream a full 10 seconds before it can
        // be judged frozen.
        progressAtMs = System.currentTimeMillis(); lastPositionMs = -1L
        try { p.setMediaItem(MediaItem.fromUri(PanelClient.soundUrl(station.streamUrl))); p.prepare(); p.playWhenReady = true }
        catch (_: Exception) {}
        notifyChanged()
    }

    fun playStation(station: RadioStation, genreLabel: String) {
        val p = ensurePlayer() ?: return
        // One voice at a time: a station starting kills concierge speech.
        Speech.stop()
        now = station to genreLabel
        wantPlay = true
        attempts = 0; failed = false; reconnecting = false; bufferingSinceMs = null
        progressAtMs = System.currentTimeMillis(); lastPositionMs = -1L
        try { p.setMediaItem(MediaItem.fromUri(PanelClient.soundUrl(station.streamUrl))); p.prepare(); p.playWhenReady = true }
        catch (_: Exception) { failed = true }
        notifyChanged()
    }

    fun toggle() {
        val p = player ?: return
        if (now == null) return
        // Pausing only clears playWhenReady; wantPlay stays true, and tick skips while paused.
        if (p.playWhenReady) { p.playWhenReady = false; playing = false }
        else {
            // Resuming after a give-up restarts the station through playStation with a fresh retry
            // budget.
            if (failed) { val (s, g) = now ?: return; attempts = 0; failed = false; wantPlay = true; playStation(s, g); return }
            // The progress clock restarts, so the time spent paused is not judged frozen.
            wantPlay = true; progressAtMs = System.currentTimeMillis(); p.playWhenReady = true
        }
        notifyChanged()
    }

    fun stop() {
        // The player is stopped but kept for reuse; clearing now makes hasStation false.
        wantPlay = false; now = null; playing = false; failed = false; reconnecting = false; attempts = 0
        try { player?.stop() } catch (_: Exception) {}
        notifyChanged()
    }

    /**
     * Posting rather than calling directly runs the listener on the main thread after the current
     * call returns.
     */
    private fun notifyChanged() { ui.post { listener?.invoke() } }
}
