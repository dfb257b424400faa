// Replacement for OmegaIntentBuilder (com.omega_r.libs.omegaintentbuilder): only the share intent the
// project builds, with a text and optionally a downloaded file.
package com.omega_r.libs.omegaintentbuilder

import android.content.Context
import com.omega_r.libs.omegaintentbuilder.builders.share.ShareIntentBuilder

class OmegaIntentBuilder private constructor(private val context: Context) {

    fun share() = ShareIntentBuilder(context)

    companion object {
        @JvmStatic
        fun from(context: Context) = OmegaIntentBuilder(context)
    }
}
