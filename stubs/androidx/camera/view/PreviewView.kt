// Stand-in for CameraX's PreviewView (androidx.camera.view): a view in layouts whose bitmap is the
// current frame of the Preview it serves, or null while none streams.
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var preview: Preview? = null

    val surfaceProvider = Preview.SurfaceProvider { preview = it }

    val bitmap: Bitmap?
        get() = preview?.frame
}
