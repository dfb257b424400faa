// Stand-in camera device for the CameraX stand-in (androidx.camera): its only camera sees `frame`,
// an image a run sets; a bound, started Preview shows it in its PreviewView.
package androidx.camera.core

import android.graphics.Bitmap

object StandInCamera {
    @JvmStatic
    @Volatile
    var frame: Bitmap? = null
}
