/*
 * Downloads images over HTTP on a four-thread pool, decodes them downsampled, and keeps the
 * results in one shared LRU cache bounded by bitmap bytes. Each variant is cached under the URL
 * plus its own suffix (#circle, #hd, #capN, #blur), and plain loads use the bare URL. The
 * ImageView loaders show a placeholder, tag the view with the cache key, and post the bitmap only
 * if the tag still matches, so a reused view never shows an older request's image. The callback
 * loaders report null on failure, and the ImageView loaders swallow errors.
 */
package com.eldenix.specter8k

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.drawable.ColorDrawable
import android.util.LruCache
import android.widget.ImageView
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.max
import okhttp3.OkHttpClient
import okhttp3.Request

/** Tiny in-process image loader backed by an LRU cache. */
object ImageLoader {
    // 24 MiB, measured in bitmap bytes.
    private val cache = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        // Sizing entries by byteCount makes the 24 MiB limit count pixel memory rather than
        // entries.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    private val pool = Executors.newFixedThreadPool(4)
    private val client = OkHttpClient.Builder()
        .dns(SpecterNet.dns)
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()

    private val placeholder = ColorDrawable(Color.parseColor("#241B33"))

    /**
     * Halves the sample size until both sides of the next halving would drop below maxDim, so
     * decoded sides stay under twice maxDim. For example, 2000x1500 with maxDim 640 stops at
     * sample 2, giving about 1000x750.
     */
    private fun decodeSampled(bytes: ByteArray, maxDim: Int = 640): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        // If the bounds pass cannot read a size, the bytes are decoded at full size, and this can
        // still return null.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        var sample = 1
        while (opts.outWidth / (sample * 2) >= maxDim || opts.outHeight / (sample * 2) >= maxDim) sample *= 2
        val decode = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decode)
    }

    fun load(url: String, into: ImageView) {
        // The tag is set before any early return, so an older pending load for this view fails its
        // tag check.
        into.tag = url
        if (url.isBlank()) { into.setImageDrawable(placeholder); return }
        cache[url]?.let { into.setImageBitmap(it); return }
        into.setImageDrawable(placeholder)
        pool.execute {
            try {
                val req = Request.Builder().url(url).header("User-Agent", "Specter8k/1.0").build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@execute
                    val bytes = resp.body?.bytes() ?: return@execute
                    val bmp = decodeSampled(bytes) ?: return@execute
                    cache.put(url, bmp)
                    // post moves the update to the UI thread, and the tag check drops the result
                    // if the view was reassigned meanwhile.
                    into.post { if (into.tag == url) into.setImageBitmap(bmp) }
                }
            } catch (_: Exception) {}
        }
    }

    /** Load as a circle-cropped bitmap. */
    fun loadCircle(url: String, into: ImageView) {
        val key = "$url#circle"
        into.tag = key
        if (url.isBlank()) { into.setImageDrawable(placeholder); return }
        cache[key]?.let { into.setImageBitmap(it); return }
        into.setImageDrawable(placeholder)
        pool.execute {
            try {
                // Reuses the plain-URL bitmap when it is cached, and otherwise caches the new
                // decode under the bare URL as well.
                val src = cache[url] ?: run {
                    val req = Request.Builder().url(url).header("User-Agent", "Specter8k/1.0").build()
                    val bytes = client.newCall(req).execute().use { r ->
                        if (!r.isSuccessful) null else r.body?.bytes()
                    } ?: return@run null
                    decodeSampled(bytes)?.also { cache.put(url, it) }
                } ?: return@execute
                val circ = circle(src)
                // The circle is cached under its own key, separate from the square source bitmap.
                cache.put(key, circ)
                into.post { if (into.tag == key) into.setImageBitmap(circ) }
            } catch (_: Exception) {}
        }
    }

    /** Downscaled decode on a background thread; [cb] runs on the pool thread. */
    fun loadBitmap(url: String, cb: (Bitmap?) -> Unit) {
        if (url.isBlank()) { cb(null); return }
        // On a cache hit or a blank URL, cb runs at once on the caller's thread rather than on the
        // pool.
        cache[url]?.let { cb(it); return }
        pool.execute {
            try {
                val req = Request.Builder().url(url).header("User-Agent", "Specter8k/1.0").build()
                client.newCall(req).execute().use { resp ->
                    val bmp = if (!resp.isSuccessful) null else resp.body?.bytes()?.let { decodeSampled(it) }
                    if (bmp != null) cache.put(url, bmp)
                    cb(bmp)
                }
            } catch (_: Exception) { cb(null) }
        }
    }

    /** Higher-resolution decode, capped at 1920 px per side. */
    fun loadBitmapHd(url: String, cb: (Bitmap?) -> Unit) {
        if (url.isBlank()) { cb(null); return }
        // The separate key stops a 640-bound entry under the bare URL from satisfying a 1920-bound
        // request.
        val hdKey = "$url#hd"
        cache[hdKey]?.let { cb(it); return }
        pool.execute {
            try {
                val req = Request.Builder().url(url).header("User-Agent", "Specter8k/1.0").build()
                client.newCall(req).execute().use { resp ->
                    val bmp = if (!resp.isSuccessful) null else resp.body?.bytes()?.let { decodeSampled(it, maxDim = 1920) }
                    if (bmp != null) cache.put(hdKey, bmp)
                    cb(bmp)
                }
            } catch (_: Exception) { cb(null) }
        }
    }

    /** Download a bitmap and downscale it to at most [maxDim]. */
    fun loadBitmapCapped(url: String, maxDim: Int, cb: (Bitmap?) -> Unit) {
        if (url.isBlank()) { cb(null); return }
        // Including maxDim in the key caches each cap separately.
        val key = "$url#cap$maxDim"
        cache[key]?.let { cb(it); return }
        pool.execute {
            try {
                val req = Request.Builder().url(url).header("User-Agent", "Specter8k/1.0").build()
                client.newCall(req).execute().use { resp ->
                    val bmp = if (!resp.isSuccessful) null else resp.body?.bytes()?.let { decodeSampled(it, maxDim) }
                    if (bmp != null) cache.put(key, bmp)
                    cb(bmp)
                }
            } catch (_: Exception) { cb(null) }
        }
    }

    /** Heavily blurred copy of an image. */
    fun loadBlurred(url: String, cb: (Bitmap?) -> Unit) {
        if (url.isBlank()) { cb(null); return }
        val key = "$url#blur"
        cache[key]?.let { cb(it); return }
        // The source comes from the 640-bound decode, so the blurred copy has that size. Its
        // callback runs on a pool thread unless loadBitmap hit the cache.
        loadBitmap(url) { src ->
            if (src == null) { cb(null); return@loadBitmap }
            val result = try {
                // Shrink hard (blurs the image) then scale back up to the original size.
                val small = Bitmap.createScaledBitmap(src, max(24, src.width / 14), max(24, src.height / 14), true)
                val mid = Bitmap.createScaledBitmap(small, max(48, src.width / 3), max(48, src.height / 3), true)
                Bitmap.createScaledBitmap(mid, src.width, src.height, true)
                .also { cache.put(key, it) }
            } catch (_: Exception) { null }
            cb(result)
        }
    }

    private fun circle(src: Bitmap): Bitmap {
        // Centre-crops to a square. For example, a 300x200 source gives a size of 200 and is drawn
        // at offset -50, 0.
        val size = minOf(src.width, src.height)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val path = Path().apply { addCircle(size / 2f, size / 2f, size / 2f, Path.Direction.CCW) }
        // Pixels drawn after this clip fall only inside the circle, so the corners stay
        // transparent in the ARGB_8888 output.
        c.clipPath(path)
        c.drawBitmap(src, -(src.width - size) / 2f, -(src.height - size) / 2f, null)
        return out
    }
}
