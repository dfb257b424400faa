/*
 * Handles a request for one runtime permission. requestPermission stores three callbacks, then
 * either calls one of them at once or launches the system prompt, whose result later calls
 * onGranted or onDenied. The launcher is registered in the constructor, so the manager has to be
 * created before the activity starts, as registerForActivityResult requires.
 */
package se.bellelix.runbit.helper

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class CameraPermissionManager(private val activity: ComponentActivity, private val permission: String) {
    /**
     * These are lateinit, so dispatchResult depends on requestPermission having set them before
     * any result arrives.
     */
    private lateinit var onGranted: () -> Unit
    private lateinit var onShowRationale: () -> Unit
    private lateinit var onDenied: () -> Unit

    private val permissionLauncher: ActivityResultLauncher<String> = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> dispatchResult(granted) }

    /**
     * A result here only ever chooses between granted and denied; onShowRationale is called only
     * from requestPermission.
     */
    private fun dispatchResult(granted: Boolean) {
        when (granted) {
            true -> onGranted
            false -> onDenied
        }.invoke()
    }

    fun hasPermission(): Boolean {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun requestPermission(onGranted: () -> Unit, onShowRationale: () -> Unit, onDenied: () -> Unit) {
        this.onDenied = onDenied
        this.onGranted = onGranted
        this.onShowRationale = onShowRationale
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return onGranted()
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
            return onShowRationale()
        }
        permissionLauncher.launch(permission)
    }
}
