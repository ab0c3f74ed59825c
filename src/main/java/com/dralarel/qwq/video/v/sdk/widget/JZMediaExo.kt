/*
 * Drives Jzvd's playback through an ExoPlayer that prepare builds for the data source's current
 * url and release tears down. Player listener callbacks become Jzvd's MediaPlayer-style calls
 * (prepared, buffering start and end, rendering start, completion, seek complete, error). Each is
 * posted through toJzvd, so it is dropped if its player was released before it ran. The saved
 * SurfaceTexture ties views to the player: the first texture to become available triggers prepare,
 * and later views are handed that same texture.
 */
package com.dralarel.qwq.video.v.sdk.widget

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.Surface
import app.collection.App
import cn.jzvd.JZMediaInterface
import cn.jzvd.Jzvd
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.video.VideoSize

/**
 * Jzvd's media engine on ExoPlayer: plays the url of jzvd's data source through the app's cached
 * media source factory. The player runs on the main looper and every event reaches jzvd through
 * the main-thread handler, in the order the player reported it.
 */
class JZMediaExo(jzvd: Jzvd) : JZMediaInterface(jzvd), Player.Listener {

    private var player: SimpleExoPlayer? = null
    private var surface: Surface? = null
    // Set on the first STATE_READY, which is jzvd's onPrepared; later READY states end buffering.
    private var prepared = false
    /**
     * True from a BUFFERING after preparation until the READY that ends it, so each
     * BUFFERING_START is followed by exactly one BUFFERING_END.
     */
    private var buffering = false

    init {
        // The handler that toJzvd posts through runs on the main looper, the same thread as the
        // player.
        handler = Handler(Looper.getMainLooper())
    }

    override fun prepare() {
        // Any earlier player is released before a new one is built, so an instance drives one
        // player at a time.
        release()
        val player = SimpleExoPlayer.Builder(jzvd.context.applicationContext)
            .setMediaSourceFactory(App.getInstance().mMediaSourceFactory)
            .setLooper(Looper.getMainLooper())
            .build()
        this.player = player
        // The flags restart for each player, so its first READY is again reported as onPrepared.
        prepared = false
        buffering = false
        player.addListener(this)
        // The player repeats the item itself when looping, so no STATE_ENDED and no completion
        // reach jzvd then.
        player.repeatMode = if (jzvd.jzDataSource.looping) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        player.setMediaItem(MediaItem.fromUri(jzvd.jzDataSource.currentUrl.toString()))
        // When a texture is already saved, the player gets a Surface on it before preparing;
        // setSurface keeps that Surface so release can free it.
        JZMediaInterface.SAVED_SURFACE?.let { setSurface(Surface(it)) }
        player.prepare()
    }

    override fun start() {
        player?.playWhenReady = true
    }

    override fun pause() {
        player?.playWhenReady = false
    }

    override fun isPlaying(): Boolean {
        return player?.isPlaying == true
    }

    override fun seekTo(time: Long) {
        player?.seekTo(time)
    }

    override fun release() {
        // Release with no player does nothing; clearing the field first makes events still queued
        // in toJzvd drop themselves.
        val player = player ?: return
        this.player = null
        // The next texture that becomes available prepares a new player, as with Jzvd's own engine.
        JZMediaInterface.SAVED_SURFACE = null
        player.removeListener(this)
        player.release()
        surface?.release()
        surface = null
    }

    override fun getCurrentPosition(): Long {
        return player?.currentPosition ?: 0L
    }

    override fun getDuration(): Long {
        // Duration is 0 both with no player and while the player doesn't know it yet
        // (C.TIME_UNSET).
        val duration = player?.duration ?: return 0L
        return if (duration == C.TIME_UNSET) 0L else duration
    }

    override fun setVolume(leftVolume: Float, rightVolume: Float) {
        // ExoPlayer has one volume, so the two channels are averaged: 1.0 and 0.0 give 0.5.
        player?.volume = (leftVolume + rightVolume) / 2
    }

    override fun setSpeed(speed: Float) {
        player?.setPlaybackSpeed(speed)
    }

    override fun setSurface(surface: Surface?) {
        this.surface = surface
        player?.setVideoSurface(surface)
    }

    /** Runs an event on the main thread unless this player has been released meanwhile. */
    private fun toJzvd(event: () -> Unit) {
        // The player is captured when the event is posted and compared when it runs, so an event
        // of a released or replaced player never reaches jzvd; with no player nothing is posted.
        val current = player ?: return
        handler.post {
            if (player === current) event()
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            // BUFFERING before the first READY is part of preparing and isn't reported as
            // buffering.
            Player.STATE_BUFFERING -> if (prepared) {
                buffering = true
                toJzvd { jzvd.onInfo(MEDIA_INFO_BUFFERING_START, 0) }
            }
            Player.STATE_READY -> if (!prepared) {
                prepared = true
                toJzvd { jzvd.onPrepared() }
            } else if (buffering) {
                buffering = false
                toJzvd { jzvd.onInfo(MEDIA_INFO_BUFFERING_END, 0) }
            }
            Player.STATE_ENDED -> toJzvd { jzvd.onCompletion() }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Playback has begun: jzvd leaves its preparing states as on its first rendered frame.
        if (isPlaying) toJzvd { jzvd.onInfo(MEDIA_INFO_VIDEO_RENDERING_START, 0) }
    }

    override fun onIsLoadingChanged(isLoading: Boolean) {
        // Both the start and the end of loading report the buffered percentage, 0 to 100.
        val percent = player?.bufferedPercentage ?: return
        toJzvd { jzvd.setBufferProgress(percent) }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // The width is scaled by the pixel aspect ratio so jzvd sizes the view for square pixels:
        // 720×576 with ratio 1.0667 gives 768×576.
        toJzvd { jzvd.onVideoSizeChanged((videoSize.width * videoSize.pixelWidthHeightRatio).toInt(), videoSize.height) }
    }

    override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
        // Only seeks are reported; other jumps, such as a loop back to the start, are not.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) toJzvd { jzvd.onSeekComplete() }
    }

    override fun onPlayerError(error: PlaybackException) {
        // The player's error code travels as jzvd's extra value.
        toJzvd { jzvd.onError(MEDIA_ERROR_PLAYER, error.errorCode) }
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // The first texture starts the player; a later one (e.g. after fullscreen) reuses the saved
        // texture so the running player keeps drawing into it.
        if (JZMediaInterface.SAVED_SURFACE == null) {
            JZMediaInterface.SAVED_SURFACE = surfaceTexture
            prepare()
        } else {
            jzvd.textureView.setSurfaceTexture(JZMediaInterface.SAVED_SURFACE)
        }
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // The player draws into whatever size the texture has.
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        // The texture is kept (SAVED_SURFACE) for the next view that shows this player.
        return false
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
        // Frames need no handling here.
    }

    companion object {
        // The MediaPlayer info/error codes Jzvd understands.
        private const val MEDIA_INFO_VIDEO_RENDERING_START = 3
        private const val MEDIA_INFO_BUFFERING_START = 701
        private const val MEDIA_INFO_BUFFERING_END = 702
        private const val MEDIA_ERROR_PLAYER = 1000
    }
}
