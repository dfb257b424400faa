// Stand-in for CameraX's Preview (androidx.camera.core): streams StandInCamera.frame to its surface
// provider while it is bound to a lifecycle that is at least STARTED.
package androidx.camera.core

import android.graphics.Bitmap
import androidx.lifecycle.Lifecycle

class Preview private constructor() : UseCase() {

    // A stand-in surface provider is handed the Preview and pulls frames from it
    fun interface SurfaceProvider {
        fun onSurfaceRequested(preview: Preview)
    }

    internal val frame: Bitmap?
        get() = if (boundTo?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true)
            StandInCamera.frame else null

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        surfaceProvider?.onSurfaceRequested(this)
    }

    class Builder {
        fun build() = Preview()
    }
}
