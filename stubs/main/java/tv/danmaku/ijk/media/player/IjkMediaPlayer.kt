/*
 * Stand-in for the native Ijk media player (not served by any registry). It decodes nothing:
 * prepareAsync opens the data source over HTTP with the user agent set as an option and answers
 * from what the server really returns (prepared on a 2xx answer with bytes, an error with the
 * status otherwise); the position then runs with the clock while playing. No tracks are reported.
 */
package tv.danmaku.ijk.media.player

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceHolder
import java.net.HttpURLConnection
import java.net.URL

class IjkMediaPlayer : IMediaPlayer {
    companion object {
        const val OPT_CATEGORY_FORMAT = 1
        const val OPT_CATEGORY_CODEC = 2
        const val OPT_CATEGORY_PLAYER = 4
    }

    private val main = Handler(Looper.getMainLooper())
    private val options = HashMap<String, Any>()
    private var source: String? = null
    private var prepared: IMediaPlayer.OnPreparedListener? = null
    private var completion: IMediaPlayer.OnCompletionListener? = null
    private var error: IMediaPlayer.OnErrorListener? = null
    private var info: IMediaPlayer.OnInfoListener? = null
    private var sizeChanged: IMediaPlayer.OnVideoSizeChangedListener? = null
    private var timedText: IMediaPlayer.OnTimedTextListener? = null
    @Volatile private var released = false
    private var playing = false
    private var basePos = 0L
    private var startedAt = 0L

    val isPlaying: Boolean get() = playing
    /**
     * Counts wall-clock time from the last start or seek without any limit, whereas ijkplayer
     * reports the decoded position and calls onCompletion at end of stream, which this stub never
     * does after a successful prepare.
     */
    val currentPosition: Long get() = if (playing) basePos + SystemClock.elapsedRealtime() - startedAt else basePos
    /** Not known without decoding: 0, as for a live stream. */
    val duration: Long get() = 0L
    /**
     * Size and aspect are always 0 here, and the size-changed and timed-text listeners are stored
     * but never called, unlike ijkplayer, which reports both from the decoded stream.
     */
    val videoWidth: Int get() = 0
    val videoHeight: Int get() = 0
    val videoSarNum: Int get() = 0
    val videoSarDen: Int get() = 0
    val trackInfo: Array<IjkTrackInfo?>? get() = emptyArray()

    fun setOption(category: Int, name: String, value: Long) { options["$category:$name"] = value }
    fun setOption(category: Int, name: String, value: String) { options["$category:$name"] = value }
    fun setDataSource(path: String) { source = path }
    fun setDisplay(holder: SurfaceHolder?) {}
    fun getSelectedTrack(type: Int): Int = -1
    fun selectTrack(index: Int) {}
    fun deselectTrack(index: Int) {}

    fun prepareAsync() {
        val url = source ?: throw IllegalStateException("no data source")
        val agent = options["$OPT_CATEGORY_FORMAT:user_agent"] as? String
        Thread {
            val status = try {
                val c = URL(url).openConnection() as HttpURLConnection
                c.connectTimeout = 8000; c.readTimeout = 8000
                agent?.let { c.setRequestProperty("User-Agent", it) }
                try {
                    val code = c.responseCode
                    if (code in 200..299 && c.inputStream.use { it.read() } >= 0) 0 else code
                } finally { c.disconnect() }
            } catch (_: Exception) { IMediaPlayer.MEDIA_ERROR_IO }
            main.post {
                if (released) return@post
                if (status == 0) {
                    prepared?.onPrepared(this)
                    info?.onInfo(this, IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0)
                } else if (error?.onError(this, 1, status) != true) completion?.onCompletion(this)
            }
        }.start()
    }

    fun start() { if (!playing) { startedAt = SystemClock.elapsedRealtime(); playing = true } }
    fun pause() { if (playing) { basePos = currentPosition; playing = false } }
    fun stop() { pause() }
    fun seekTo(ms: Long) { basePos = ms.coerceAtLeast(0L); startedAt = SystemClock.elapsedRealtime() }
    fun reset() { pause(); basePos = 0L; source = null }
    fun release() { released = true; reset() }

    fun setOnPreparedListener(l: IMediaPlayer.OnPreparedListener?) { prepared = l }
    fun setOnCompletionListener(l: IMediaPlayer.OnCompletionListener?) { completion = l }
    fun setOnErrorListener(l: IMediaPlayer.OnErrorListener?) { error = l }
    fun setOnInfoListener(l: IMediaPlayer.OnInfoListener?) { info = l }
    fun setOnVideoSizeChangedListener(l: IMediaPlayer.OnVideoSizeChangedListener?) { sizeChanged = l }
    fun setOnTimedTextListener(l: IMediaPlayer.OnTimedTextListener?) { timedText = l }
}
