// Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle): binds use cases of the
// stand-in camera (see androidx.camera.core.StandInCamera) to a lifecycle. The provider is ready at
// once, so getInstance's future is already done.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<UseCase>()

    /**
     * Unlike CameraX, whose bindToLifecycle returns a Camera and throws when the selector finds no
     * camera, this stub returns nothing and ignores the selector.
     */
    @Synchronized
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        useCases.forEach { it.boundTo = lifecycleOwner }
        bound.addAll(useCases)
    }

    @Synchronized
    fun unbindAll() {
        bound.forEach { it.boundTo = null }
        bound.clear()
    }

    private class Done(private val provider: ProcessCameraProvider) : ListenableFuture<ProcessCameraProvider> {
        override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        override fun cancel(mayInterruptIfRunning: Boolean) = false
        override fun isCancelled() = false
        override fun isDone() = true
        override fun get() = provider
        override fun get(timeout: Long, unit: TimeUnit) = provider
    }

    companion object {
        private val future = Done(ProcessCameraProvider())

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = future
    }
}
