// Replacement for Play Services vision's Frame (com.google.android.gms.vision): an image to detect in.
package com.google.android.gms.vision

import android.graphics.Bitmap

class Frame private constructor(val bitmap: Bitmap?) {
    class Builder {
        private var bitmap: Bitmap? = null

        fun setBitmap(image: Bitmap) = apply { bitmap = image }

        fun build() = Frame(bitmap)
    }
}
