// Stand-in for CameraX's UseCase (androidx.camera.core): knows the lifecycle it is bound to.
package androidx.camera.core

import androidx.lifecycle.LifecycleOwner

abstract class UseCase {
    internal var boundTo: LifecycleOwner? = null
}
