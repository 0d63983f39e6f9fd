/*
 * Fills ImageViews from URLs on a four-thread pool, with an in-memory LRU cache of decoded
 * bitmaps. Each load tags the view with its URL. A finished download is posted back to the view
 * and painted only if the tag still matches, while cache hits paint at once.
 */
package com.seldevan.tv

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Minimal async image loader (LRU memory cache, 4 downloader threads). Loads
 * are keyed by URL: a view that has been reused for another URL won't get a
 * stale image pasted into it.
 */
object ImageLoader {
    /**
     * sizeOf counts kilobytes, so the cache holds at most an eighth of the heap whatever the
     * bitmaps' sizes.
     */
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }
    private val pool = Executors.newFixedThreadPool(4)

    /** Load [url] into [into], tagging the view so late results don't mis-paste. */
    fun load(url: String, into: ImageView) {
        into.tag = url
        if (url.isEmpty()) { into.setImageDrawable(null); return }
        cache.get(url)?.let { into.setImageBitmap(it); return }
        into.setImageDrawable(null) // clear any recycled view's previous image
        pool.execute {
            // A failed fetch caches nothing and leaves the view as it was, so a later load
            // retries.
            val bmp = fetch(url) ?: return@execute
            cache.put(url, bmp)
            into.post { if (into.tag == url) into.setImageBitmap(bmp) }
        }
    }

    /** Like [load] but shows [fallbackRes] until/unless the image arrives. */
    fun loadOrFallback(url: String, into: ImageView, fallbackRes: Int) {
        into.tag = url
        into.setImageResource(fallbackRes)
        if (url.isEmpty()) return
        cache.get(url)?.let { into.setImageBitmap(it); return }
        pool.execute {
            val bmp = fetch(url) ?: return@execute
            cache.put(url, bmp)
            into.post { if (into.tag == url) into.setImageBitmap(bmp) }
        }
    }

    /**
     * Any exception, including connect or read timeouts of 8 s each, yields null, and decodeStream
     * also returns null for undecodable data.
     */
    private fun fetch(url: String): Bitmap? = try {
        (URL(url).openConnection() as HttpURLConnection).run {
            connectTimeout = 8000; readTimeout = 8000
            setRequestProperty("User-Agent", "SeldeVanTV/1.0 (native sample)")
            inputStream.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
                    inScaled = false // decode at the image's own size
                })
            }
        }
    } catch (e: Exception) {
        null
    }
}
