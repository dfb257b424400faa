// Replacement for OmegaIntentBuilder's DownloadCallback: told when the download has ended.
package com.omega_r.libs.omegaintentbuilder.downloader

import com.omega_r.libs.omegaintentbuilder.handlers.ContextIntentHandler

interface DownloadCallback {
    fun onDownloaded(success: Boolean, contextIntentHandler: ContextIntentHandler)
}
