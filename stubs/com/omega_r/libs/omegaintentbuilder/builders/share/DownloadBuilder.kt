// Replacement for OmegaIntentBuilder's DownloadBuilder: downloads the file at the URL (http(s) or
// file:) into the app's cache on a background thread, then calls back on the main thread with the
// share intent, which holds the file when the download succeeded.
package com.omega_r.libs.omegaintentbuilder.builders.share

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.omega_r.libs.omegaintentbuilder.downloader.DownloadCallback
import java.io.File
import java.io.IOException
import java.net.URL

class DownloadBuilder(private val context: Context, private val share: ShareIntentBuilder,
                      private val urlAddress: String, private val mimeType: String) {

    fun download(callback: DownloadCallback) {
        Thread {
            val file = fetch()
            Handler(Looper.getMainLooper()).post {
                callback.onDownloaded(file != null, share.intentHandler(file, mimeType))
            }
        }.start()
    }

    private fun fetch(): File? = try {
        val name = (Uri.parse(urlAddress).lastPathSegment ?: "download").substringAfterLast('/')
        val file = File(context.cacheDir, name)
        URL(urlAddress).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        file
    } catch (e: IOException) {
        null
    }
}
