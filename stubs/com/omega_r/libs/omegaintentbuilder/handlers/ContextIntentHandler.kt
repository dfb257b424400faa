// Replacement for OmegaIntentBuilder's ContextIntentHandler: starts the intent through a chooser.
package com.omega_r.libs.omegaintentbuilder.handlers

import android.content.Context
import android.content.Intent

class ContextIntentHandler(private val context: Context, private val intent: Intent) {

    fun startActivity() {
        context.startActivity(Intent.createChooser(intent, null))
    }
}
