/*
 * Shows a back-camera preview and scans it for QR codes that carry a group join link, passing the
 * group id to the host through GroupInterface. Both onViewCreated and refreshData call startView,
 * which checks camera permission. If granted, it binds the preview and starts a coroutine that
 * feeds preview bitmaps into CodeScanner; otherwise it shows the allow button and requests
 * permission, offering app settings on refusal. The scanner callback cancels analyzerJob on the
 * first matching code, so each camera start asks to join at most once. onPause and onDestroyView
 * stop the loop and unbind every camera use case, and the host activity must be a BaseActivity.
 */
package se.bellelix.runbit.group

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import se.bellelix.runbit.R
import se.bellelix.runbit.base.BaseActivity
import se.bellelix.runbit.delegate.CloseInterface
import se.bellelix.runbit.delegate.GroupInterface
import se.bellelix.runbit.helper.CacheFragment
import se.bellelix.runbit.helper.CameraPermissionManager
import se.bellelix.runbit.helper.CodeScanner
import se.bellelix.runbit.helper.ScanType
import se.bellelix.runbit.helper.showDialog

class GroupScanQRFragment : CacheFragment() {

    private lateinit var cameraView: PreviewView
    private lateinit var allowCameraButton: CardView

    private lateinit var cameraPermissionManager: CameraPermissionManager

    /**
     * Created on first use and shared by bindPreview and stopCamera; get() on it waits until the
     * provider is ready.
     */
    private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider> by lazy {
        ProcessCameraProvider.getInstance(requireContext())
    }

    /**
     * Assigned in bindCamera before any frame is analysed, so the scanner callback can read it;
     * stopCamera guards against it never being set.
     */
    private lateinit var analyzerJob: Job

    private val barCodeScanner: CodeScanner by lazy {
        CodeScanner(requireContext(), ScanType.QRCODE) { code ->
            lifecycleScope.launch(Dispatchers.Main) {

                // Only group join links are handled; the group id is the last path segment. The
                // first one stops the analyzer, so later frames showing it join nothing more.
                val joinUrlPrefix = "https://app.example/join/"
                if (code.startsWith(joinUrlPrefix) && analyzerJob.isActive) {
                    Log.d("QrScanner", "RAW-value: STARTS WITH")
                    analyzerJob.cancel()
                    // For example, a code ending in "/join/abc123" splits on "/" and yields
                    // "abc123".
                    val groupId = code.split("/").last()

                    groupListener?.askToJoin(groupId)
                }
            }
        }
    }

    var closeListener: CloseInterface? = null
    var groupListener: GroupInterface? = null

    // Grabs a frame from the preview every 200 ms and hands it to the scanner
    private fun analyzePreviewView(): Job {
        // Runs off the main thread, but reading the bitmap needs the UI thread, hence the switch
        // to Main for each frame.
        return lifecycleScope.launch(Dispatchers.Default) {
            while (isActive) {
                val image = withContext(Dispatchers.Main) {
                    cameraView.bitmap
                }

                // The bitmap is null until the preview shows a frame, so early iterations just
                // wait.
                if (image != null) {
                    barCodeScanner.analyze(image)
                }

                // Limits sampling to about five frames per second; the delay is also where
                // cancellation takes effect.
                delay(200)
            }
        }
    }

    private fun onCloseClicked(view: View) {
        closeListener?.close()
    }

    private fun bindCamera() {
        allowCameraButton.visibility = View.GONE
        // The analyser loop starts before the camera is bound and idles on null bitmaps until the
        // preview appears.
        analyzerJob = analyzePreviewView()
        // The listener runs on the main thread once the provider future completes, so
        // bindPreview's get() does not wait.
        cameraProviderFuture.addListener({
            bindPreview()
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    private fun bindPreview() {
        val cameraProvider = cameraProviderFuture.get()

        val preview: Preview = Preview.Builder().build()

        preview.setSurfaceProvider(cameraView.surfaceProvider)

        val cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
        try {
            // Unbinding first keeps repeated startView calls, from refreshData for example, from
            // stacking preview use cases.
            cameraProvider.unbindAll()
            // Binding to this fragment lets the camera follow its lifecycle as well as the
            // explicit stopCamera calls.
            cameraProvider.bindToLifecycle(this, cameraSelector, preview)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun startView() {

        if (cameraPermissionManager.hasPermission()) {

            lifecycleScope.launch(Dispatchers.Main) {
                // Binding waits 300 ms after the permission check.
                delay(300)
                bindCamera()
            }

        } else {

            allowCameraButton.visibility = View.VISIBLE

            // Re-read from the activity before requesting, the same instance source onAttach uses.
            cameraPermissionManager = (requireActivity() as BaseActivity).cameraPermissionManager
            // The first callback binds the camera when access is granted and the second explains
            // the refusal; the third does nothing.
            cameraPermissionManager.requestPermission(
                {
                    bindCamera()
                }, {
                    requireActivity().showDialog(
                        R.string.no_camera_permission_message,
                        R.string.no_camera_permission_title,
                        R.string.settings,
                        { _, _ ->

                            val intent = Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:${requireActivity().packageName}")
                            )
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            // The settings screen is started as a new task.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                        },
                        R.string.cancel,
                        { _, _ ->
                            closeListener?.close()
                        }
                    )
                }, {}
            )
        }

    }

    private fun onAllowCameraClicked(view: View) {
        startView()
    }


    private fun stopCamera() {
        // onPause can run before bindCamera ever did, for instance while permission is still
        // missing, leaving the job unset.
        if (::analyzerJob.isInitialized) {
            analyzerJob.cancel()
        }
        val cameraProvider = cameraProviderFuture.get()

        try {
            cameraProvider.unbindAll()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Re-runs the permission check and camera start, the only restart path besides onViewCreated
     * once onPause has stopped the camera.
     */
    override fun refreshData() {
        super.refreshData()

        Log.e("ScanDebug", "invalidate")

        startView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        cameraPermissionManager = (requireActivity() as BaseActivity).cameraPermissionManager

        // A failed cast is swallowed: if the context is not a CloseInterface both listeners stay
        // null, and if only the second cast fails closeListener is set but groupListener stays
        // null, so scans go nowhere.
        try {
            closeListener = context as CloseInterface
            groupListener = context as GroupInterface
        } catch (e: ClassCastException) { }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view =  inflater.inflate(R.layout.fragment_scan_qr, container, false)

        view.findViewById<View>(R.id.close).setOnClickListener(::onCloseClicked)
        cameraView = view.findViewById(R.id.previewView_scan)
        allowCameraButton = view.findViewById(R.id.allow_camera_button)
        allowCameraButton.setOnClickListener(::onAllowCameraClicked)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Also releases the camera when the view goes away without a preceding pause.
        stopCamera()
    }

    override fun onPause() {
        super.onPause()

        stopCamera()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.e("ScanDebug", "oncreate")

        startView()
    }
}
