/*
 * Shares one lazily built ExoPlayer between URL playback and speech, so starting either one
 * replaces what is playing. Call init first: without a stored context no player is built and every
 * play call returns quietly. Speech text is cleaned and clamped, then fetched as bytes from the
 * panel on a background task and cached under the cache directory.
 */
package com.seldevan.tv

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.File

/**
 * Plays remote audio and spoken text through one shared ExoPlayer. Speech audio comes from the
 * panel as MP3 bytes and is cached on disk per language and phrase.
 */
object Speech {
    private var player: ExoPlayer? = null
    private var appContext: Context? = null

    fun init(context: Context) {
        // Stores the application context rather than the caller's, so this singleton does not keep
        // an activity alive.
        appContext = context.applicationContext
    }

    private fun ensurePlayer(): ExoPlayer? {
        player?.let { return it }
        val ctx = appContext ?: return null
        val p = ExoPlayer.Builder(ctx)
            .setMediaSourceFactory(DefaultMediaSourceFactory(ctx).setDataSourceFactory(DefaultDataSource.Factory(ctx)))
            .build()
        // Passing true lets ExoPlayer request and manage audio focus itself.
        p.setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus = */ true)
        player = p
        return p
    }

    /** Play a remote audio asset; the URL is resolved through the panel client. */
    fun playUrl(url: String) {
        if (url.isEmpty()) return
        val p = ensurePlayer() ?: return
        try {
            p.setMediaItem(MediaItem.fromUri(Uri.parse(PanelClient.resolveUrl(url))))
            p.prepare()
            p.playWhenReady = true
        } catch (_: Exception) {
        }
    }

    fun stop() {
        try {
            player?.stop()
        } catch (_: Exception) {
        }
    }

    fun speakLive(text: String, lang: String) {
        // Strip markdown and clamp the length before sending the text to TTS.
        val clean = fitForSpeech(stripMarkdown(text))
        if (clean.isEmpty()) return
        
        // Cached speech — same phrase once, then from disk.
        PanelClient.runAsync {
            try {
                val ctx = appContext ?: return@runAsync
                // The key joins the language and the String hashCode, so the same text in the same
                // language always maps to the same file.
                val key = "${lang}_${clean.hashCode()}.mp3"
                val file = File(ctx.cacheDir, "speech/$key")
                
                // A zero-length file counts as missing, so an empty earlier write is fetched
                // again.
                if (!file.exists() || file.length() == 0L) {
                    val bytes = PanelClient.callSpeakBytes(clean, lang)
                    file.parentFile?.mkdirs()
                    file.writeBytes(bytes)
                }
                
                // The player may only be used on the main thread.
                Handler(Looper.getMainLooper()).post {
                    val p = ensurePlayer() ?: return@post
                    p.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
                    p.prepare()
                    p.playWhenReady = true
                }
            } catch (_: Exception) {
            }
        }
    }

    /** Strips markdown formatting (links, emphasis marks, list markers) before TTS. */
    fun stripMarkdown(text: String): String {
        var s = text
            .replace(Regex("\\[([^\\]]+)\\]\\([^)]*\\)"), "$1") // [text](url) → text
        s = s.replace(Regex("[*_~`#]+"), "") // formatting marks
        // (?m) makes ^ match at each line start, so markers are stripped line by line before the
        // newlines are collapsed.
        s = s.replace(Regex("(?m)^\\s*[-•>]\\s+"), "") // leading bullet/list markers
        return s.replace(Regex("\\s+"), " ").trim() // collapse whitespace
    }

    /** Clamps to 600 characters, ending at a sentence or word boundary. */
    fun fitForSpeech(text: String): String {
        if (text.length <= 600) return text
        val cut = text.substring(0, 600)
        // Picks the latest sentence end of any kind; if none is found, all three lookups return
        // -1.
        val lastStop = maxOf(cut.lastIndexOf(". "), cut.lastIndexOf("! "), cut.lastIndexOf("? "))
        // The +1 keeps the punctuation mark. For example, ". " at index 580 keeps the first 581
        // characters.
        if (lastStop > 0) return cut.substring(0, lastStop + 1).trim()
        val lastSpace = cut.lastIndexOf(" ")
        // With no space either, the hard 600-character cut is returned.
        return if (lastSpace > 0) cut.substring(0, lastSpace).trim() else cut.trim()
    }
}
