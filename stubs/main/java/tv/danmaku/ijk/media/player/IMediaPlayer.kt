/*
 * Stand-in for the native Ijk media player library (not served by any registry): the interface
 * and listener types the app uses. See IjkMediaPlayer.kt.
 */
package tv.danmaku.ijk.media.player

interface IMediaPlayer {
    fun interface OnPreparedListener { fun onPrepared(mp: IMediaPlayer) }
    fun interface OnCompletionListener { fun onCompletion(mp: IMediaPlayer) }
    fun interface OnErrorListener { fun onError(mp: IMediaPlayer, what: Int, extra: Int): Boolean }
    fun interface OnInfoListener { fun onInfo(mp: IMediaPlayer, what: Int, extra: Int): Boolean }
    fun interface OnVideoSizeChangedListener { fun onVideoSizeChanged(mp: IMediaPlayer, width: Int, height: Int, sarNum: Int, sarDen: Int) }
    fun interface OnTimedTextListener { fun onTimedText(mp: IMediaPlayer, text: IjkTimedText?) }

    companion object {
        const val MEDIA_ERROR_IO = -1004
        const val MEDIA_INFO_VIDEO_RENDERING_START = 3
        const val MEDIA_INFO_BUFFERING_START = 701
        const val MEDIA_INFO_BUFFERING_END = 702
    }
}

/** A subtitle cue as the player reports it. */
class IjkTimedText(val text: String?)

/** One stream of the opened media: type 1 video, 2 audio, 3 timed text, 4 subtitle. */
class IjkTrackInfo(val trackType: Int, val language: String?, val infoInline: String?)
