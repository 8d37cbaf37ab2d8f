package com.selteto.ui.fragment

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.selteto.common.helper.ToastUtils
import com.selteto.common.permission.PermissionCallback
import com.selteto.common.permission.PermissionHelper
import com.selteto.common.util.log.SDKLog
import com.selteto.ui.R
import com.selteto.ui.compose.QrCodeAnalyzer
import com.selteto.ui.fragment.base.BambooBaseFragment
import com.selteto.ui.manager.FragmentUIHostActivity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 扫码界面：相机预览 + 二维码识别，识别结果交给按 requestKey 注册的回调。
 *
 * The callback returns true when it has taken the code; scanning then stays paused until
 * [restartScan] or [finish]. False lets the next frame through at once.
 */
class ScanQrCodeFragment : BambooBaseFragment() {

    companion object {
        private const val TAG = "ScanQrCodeFragment"
        private const val ARG_REQUEST_KEY = "arg_request_key"
        private const val ARG_FINISH_ON_RESULT = "arg_finish_on_result"
        private const val CURSOR_DURATION_MS = 2000L

        /**
         * Kept outside the instance, so a fragment recreated from its arguments finds its
         * callback again by key.
         */
        private val scanResultCallbacks =
            ConcurrentHashMap<String, (ScanQrCodeFragment, String) -> Boolean>()

        /**
         * @param finishOnResult true closes the scanner as soon as the callback takes a code;
         * false keeps it open so the caller can finish it or restart the scan itself.
         */
        fun newInstance(requestKey: String, finishOnResult: Boolean): ScanQrCodeFragment {
            return ScanQrCodeFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_REQUEST_KEY, requestKey)
                    putBoolean(ARG_FINISH_ON_RESULT, finishOnResult)
                }
            }
        }

        fun registerScanResultCallback(
            requestKey: String,
            callback: (ScanQrCodeFragment, String) -> Boolean
        ) {
            scanResultCallbacks[requestKey] = callback
        }

        fun clearScanResultCallback(requestKey: String) {
            scanResultCallbacks.remove(requestKey)
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    private var previewView: PreviewView? = null
    private var scanOverlay: View? = null
    private var ivScanCursor: ImageView? = null
    private var tvHint: TextView? = null
    private var cursorAnimator: ObjectAnimator? = null

    private var cameraExecutor: ExecutorService? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var qrCodeAnalyzer: QrCodeAnalyzer? = null

    /**
     * Set on the main thread when the callback takes a code. Volatile so the analyzer thread can
     * skip posting frames while it is set.
     */
    @Volatile
    private var resultPending = false
    private var finished = false

    private val requestKey: String
        get() = arguments?.getString(ARG_REQUEST_KEY).orEmpty()

    private val finishOnResult: Boolean
        get() = arguments?.getBoolean(ARG_FINISH_ON_RESULT, false) ?: false

    override fun onChildCreate(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.bamboo_scan_qrcode_fragment, container, false)
        // A clickable root keeps touches from reaching the views under the scanner.
        view.isClickable = true
        previewView = view.findViewById(R.id.previewView)
        scanOverlay = view.findViewById(R.id.scanOverlay)
        ivScanCursor = view.findViewById(R.id.ivScanCursor)
        tvHint = view.findViewById(R.id.tvHint)
        view.findViewById<ImageView>(R.id.ivClose)?.setOnClickListener { finish() }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Posted so the overlay has been laid out and its height is known.
        scanOverlay?.post { startCursorAnimation() }
        val context = requireContext()
        if (PermissionHelper.hasCameraPermission(context)) {
            startCamera()
            return
        }
        PermissionHelper.requestCamera(context, object : PermissionCallback {
            override fun onGranted() {
                // The answer can arrive after the view is gone; then there is nothing to bind.
                if (this@ScanQrCodeFragment.view != null && !finished) {
                    startCamera()
                }
            }

            override fun onDenied(deniedPermissions: List<String>) {
                SDKLog.w(TAG, "camera permission denied: $deniedPermissions")
                // Without the camera nothing can be scanned, so the scanner closes.
                val ctx = this@ScanQrCodeFragment.context ?: return
                ToastUtils.showToast(ctx, "需要相机权限才能扫描二维码")
                finish()
            }
        })
    }

    override fun onDestroyView() {
        cursorAnimator?.cancel()
        cursorAnimator = null
        imageAnalysis?.clearAnalyzer()
        imageAnalysis = null
        qrCodeAnalyzer = null
        cameraExecutor?.shutdown()
        cameraExecutor = null
        previewView = null
        scanOverlay = null
        ivScanCursor = null
        tvHint = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // A configuration change recreates the fragment with the same key, so the callback stays.
        if (activity?.isChangingConfigurations != true) {
            clearScanResultCallback()
        }
        super.onDestroy()
    }

    /**
     * Binds a back-camera preview and the QR analyzer to the view's lifecycle. Every failure,
     * e.g. a device without a camera, is logged and shown in the hint; the screen stays open.
     */
    private fun startCamera() {
        val preview = previewView ?: run {
            SDKLog.e(TAG, "startCamera: previewView missing")
            return
        }
        val context = requireContext()
        val owner = viewLifecycleOwner
        try {
            val providerFuture = ProcessCameraProvider.getInstance(context)
            providerFuture.addListener({
                // The view may have been destroyed while the provider was initialising.
                if (owner.lifecycle.currentState == Lifecycle.State.DESTROYED || finished) {
                    return@addListener
                }
                try {
                    val cameraProvider = providerFuture.get()
                    val previewUseCase = Preview.Builder().build().also {
                        it.setSurfaceProvider(preview.surfaceProvider)
                    }
                    // KEEP_ONLY_LATEST drops frames while the analyzer is busy. 1280x720 is a
                    // target; the closest supported size is used.
                    val analysis = ImageAnalysis.Builder()
                        .setResolutionSelector(
                            ResolutionSelector.Builder()
                                .setResolutionStrategy(
                                    ResolutionStrategy(
                                        Size(1280, 720),
                                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                                    )
                                )
                                .build()
                        )
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                    val executor = cameraExecutor ?: Executors.newSingleThreadExecutor().also {
                        cameraExecutor = it
                    }
                    val analyzer = QrCodeAnalyzer { text -> onQrCodeDetected(text) }
                    qrCodeAnalyzer = analyzer
                    imageAnalysis = analysis
                    if (!resultPending) {
                        analysis.setAnalyzer(executor, analyzer)
                    }
                    cameraProvider.unbindAll()
                    cameraProvider.bindToLifecycle(
                        owner,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        previewUseCase,
                        analysis
                    )
                } catch (e: Exception) {
                    onCameraUnavailable(e)
                }
            }, ContextCompat.getMainExecutor(context))
        } catch (e: Exception) {
            onCameraUnavailable(e)
        }
    }

    private fun onCameraUnavailable(e: Exception) {
        SDKLog.e(TAG, "camera binding failed", e)
        imageAnalysis?.clearAnalyzer()
        imageAnalysis = null
        tvHint?.text = "无法打开相机"
    }

    /**
     * The one entry for a decoded code. The analyzer calls it on its own thread; the result is
     * handed to the registered callback on the main thread, one at a time.
     */
    internal fun onQrCodeDetected(text: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Cheap filter on the analyzer thread; the main-thread check below is the real guard.
            if (!resultPending) {
                mainHandler.post { onQrCodeDetected(text) }
            }
            return
        }
        if (resultPending || finished) {
            return
        }
        val callback = scanResultCallbacks[requestKey]
        if (callback == null) {
            SDKLog.w(TAG, "no scan result callback for key=$requestKey, code ignored")
            return
        }
        resultPending = true
        // Frames are no longer analysed while the callback's flow decides on this code.
        imageAnalysis?.clearAnalyzer()
        val taken = try {
            callback(this, text)
        } catch (e: Exception) {
            SDKLog.e(TAG, "scan result callback failed", e)
            false
        }
        if (!taken) {
            restartScan()
        } else if (finishOnResult) {
            finish()
        } else {
            ivScanCursor?.visibility = View.INVISIBLE
            cursorAnimator?.pause()
        }
    }

    /**
     * Accepts the next scanned code again, e.g. after the server refused the previous one.
     */
    fun restartScan() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { restartScan() }
            return
        }
        if (finished) {
            return
        }
        resultPending = false
        val executor = cameraExecutor
        val analyzer = qrCodeAnalyzer
        if (executor != null && analyzer != null && !executor.isShutdown) {
            imageAnalysis?.setAnalyzer(executor, analyzer)
        }
        ivScanCursor?.visibility = View.VISIBLE
        cursorAnimator?.resume()
    }

    fun clearScanResultCallback() {
        clearScanResultCallback(requestKey)
    }

    /**
     * Closes the scanner: a host activity opened only for it is finished; otherwise the fragment
     * is removed from its activity. The callback is cleared either way.
     */
    fun finish() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { finish() }
            return
        }
        if (finished) {
            return
        }
        finished = true
        resultPending = true
        imageAnalysis?.clearAnalyzer()
        clearScanResultCallback()
        val host = activity
        if (host == null || !isAdded) {
            return
        }
        if (host is FragmentUIHostActivity) {
            if (!host.isFinishing) {
                host.finish()
            }
            return
        }
        try {
            // commitAllowingStateLoss: the caller's network replies can arrive after onStop.
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        } catch (e: Exception) {
            SDKLog.e(TAG, "finish: remove fragment failed", e)
        }
    }

    /**
     * Moves the cursor from the top to the bottom of the scan box and back, until the view is
     * destroyed.
     */
    private fun startCursorAnimation() {
        val overlay = scanOverlay ?: return
        val cursor = ivScanCursor ?: return
        val distance = (overlay.height - cursor.height).toFloat()
        if (distance <= 0f) {
            return
        }
        cursorAnimator = ObjectAnimator.ofFloat(cursor, View.TRANSLATION_Y, 0f, distance).apply {
            duration = CURSOR_DURATION_MS
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            start()
            if (resultPending) {
                pause()
            }
        }
    }
}
