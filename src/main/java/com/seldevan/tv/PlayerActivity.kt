/*
 * Full-screen player for PlayQueue.current. The stream goes through the panel relay into one
 * ExoPlayer drawn on a SurfaceView. It seeks to PlayQueue.resumeSeconds the first time the player
 * is ready, steps through the queue with the remote's next/previous and channel keys, moves on
 * when an item ends, and reports position and duration with recordWatch when it pauses or ends.
 */
package com.seldevan.tv

import android.os.Bundle
import android.view.KeyEvent
import android.view.SurfaceView
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

class PlayerActivity : TvActivity() {

    private lateinit var title: TextView
    private lateinit var status: TextView
    private var player: ExoPlayer? = null
    // The resume position applies once, to the item the player was opened on.
    private var resumePending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        title = findViewById(R.id.playerTitle)
        status = findViewById(R.id.playerStatus)
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("SeldeVanTV/1.0 (native sample)")
            .setAllowCrossProtocolRedirects(true)
        val p = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory(httpFactory))
            .build()
        p.setVideoSurfaceView(findViewById<SurfaceView>(R.id.playerSurface))
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY && resumePending) {
                    resumePending = false
                    if (PlayQueue.resumeSeconds > 0) p.seekTo(PlayQueue.resumeSeconds * 1000L)
                }
                if (state == Player.STATE_READY) status.text = ""
                if (state == Player.STATE_ENDED) { report(); step(1) }
            }
            override fun onPlayerError(error: PlaybackException) {
                status.text = "This title could not be played just now. Please try another."
            }
        })
        player = p
        resumePending = true
        playCurrent()
    }

    private fun playCurrent() {
        val item = PlayQueue.current
        val p = player ?: return
        if (item == null) { status.text = "Nothing to play."; return }
        title.text = item.name
        status.text = "Loading…"
        p.setMediaItem(MediaItem.fromUri(PanelClient.relayUrl(item.url)))
        p.prepare()
        p.playWhenReady = true
    }

    /** Moves [by] places through the queue; the ends of the queue are left alone. */
    private fun step(by: Int) {
        val next = PlayQueue.index + by
        if (next !in PlayQueue.items.indices) return
        report()
        PlayQueue.index = next
        playCurrent()
    }

    /** Sends the watch position of the current item; live channels have none. */
    private fun report() {
        val item = PlayQueue.current ?: return
        val p = player ?: return
        if (PlayQueue.live) return
        val dur = p.duration
        PanelClient.recordWatch(item, (p.currentPosition / 1000).toInt(),
            if (dur > 0) (dur / 1000).toInt() else null)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_CHANNEL_UP -> { step(1); return true }
            KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_CHANNEL_DOWN -> { step(-1); return true }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_DPAD_CENTER -> {
                player?.let { it.playWhenReady = !it.playWhenReady }
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        report()
        player?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        player?.release()
        player = null
    }
}
