// Stand-in for ScalableVideoView (com.yqritc.scalablevideoview): a TextureView that plays through
// android.media.MediaPlayer, with the members the project calls. The video is not scaled.
package com.yqritc.scalablevideoview

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import androidx.annotation.RawRes
import java.io.IOException

/**
 * Unlike ScalableVideoView, it offers no pause, stop, seekTo, setLooping or setScalableType;
 * playback control here is start only.
 */
class ScalableVideoView(context: Context, attrs: AttributeSet?) : TextureView(context, attrs),
        TextureView.SurfaceTextureListener {

    private var player: MediaPlayer? = null
    private var surface: Surface? = null

    init {
        surfaceTextureListener = this
    }

    // A new player after the view was detached, reset otherwise, so a source can be set again
    private fun idlePlayer(): MediaPlayer {
        val mp = player ?: MediaPlayer().also { player = it; it.setSurface(surface) }
        mp.reset()
        return mp
    }

    @Throws(IOException::class)
    fun setRawData(@RawRes id: Int) {
        resources.openRawResourceFd(id).use {
            idlePlayer().setDataSource(it.fileDescriptor, it.startOffset, it.length)
        }
    }

    @Throws(IOException::class)
    fun setDataSource(context: Context, uri: Uri) {
        idlePlayer().setDataSource(context, uri)
    }

    @Throws(IOException::class)
    fun prepare(listener: MediaPlayer.OnPreparedListener?) {
        player?.setOnPreparedListener(listener)
        player?.prepare()
    }

    fun prepareAsync(listener: MediaPlayer.OnPreparedListener?) {
        player?.setOnPreparedListener(listener)
        player?.prepareAsync()
    }

    fun start() {
        player?.start()
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(texture)
        player?.setSurface(surface)
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        player?.setSurface(null)
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        player?.release()
        player = null
    }
}
