// Stand-in for CameraX's CameraSelector (androidx.camera.core): the stand-in device has one camera.
package androidx.camera.core

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
