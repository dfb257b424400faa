// Replacement for OmegaIntentBuilder's ShareIntentBuilder: an ACTION_SEND intent with a text and, when
// one was downloaded, the file as its stream.
package com.omega_r.libs.omegaintentbuilder.builders.share

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.omega_r.libs.omegaintentbuilder.handlers.ContextIntentHandler
import java.io.File

class ShareIntentBuilder(private val context: Context) {
    private var text: String? = null

    fun text(text: String) = apply { this.text = text }

    fun fileUrlWithMimeType(urlAddress: String, mimeType: String) =
            DownloadBuilder(context, this, urlAddress, mimeType)

    fun startActivity() = intentHandler(null, null).startActivity()

    internal fun intentHandler(file: File?, mimeType: String?): ContextIntentHandler {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        if (file != null) {
            intent.type = mimeType
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
        } else {
            intent.type = "text/plain"
        }
        return ContextIntentHandler(context, intent)
    }
}
