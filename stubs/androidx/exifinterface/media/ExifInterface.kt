// Replacement for androidx.exifinterface (not served), which Glide reads image orientation with:
// the members Glide calls, handed on to the framework's android.media.ExifInterface.
package androidx.exifinterface.media

import java.io.InputStream

class ExifInterface(inputStream: InputStream) {
    private val exif = android.media.ExifInterface(inputStream)

    fun getAttributeInt(tag: String, defaultValue: Int): Int = exif.getAttributeInt(tag, defaultValue)
}
