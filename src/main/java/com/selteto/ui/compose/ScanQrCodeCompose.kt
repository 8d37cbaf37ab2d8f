/*
 * Shows a full-screen CameraX preview with a scanning-frame overlay once camera permission is
 * held, and hands the first decoded QR string to the caller. ScanQrCodeScreen keeps the permission
 * flag in Compose state, asks for permission on first composition, and composes CameraPreview only
 * while the flag is true. CameraPreview binds a Preview and an ImageAnalysis use case to the
 * current lifecycle owner on the main executor, and runs QrCodeAnalyzer on its own single
 * background thread. A remembered flag lets the callback fire at most once while the preview stays
 * composed, after which the camera is unbound. Leaving composition unbinds the camera and shuts
 * the analysis thread down.
 */
package com.selteto.ui.compose

import android.view.ViewGroup
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.selteto.common.helper.ToastUtils
import com.selteto.common.permission.PermissionCallback
import com.selteto.common.permission.PermissionHelper
import com.selteto.common.util.log.SDKLog
import java.util.concurrent.Executors

@Composable
fun ScanQrCodeScreen(
    modifier: Modifier = Modifier,
    onQrCodeDetected: (String) -> Unit
) {
    val context = LocalContext.current
    // Seeded from the current permission check and remembered, so the grant or denial callback
    // below recomposes the screen into either the camera or the empty box.
    val hasCameraPermission = remember { mutableStateOf(PermissionHelper.hasCameraPermission(context)) }

    // Request permission if needed
    LaunchedEffect(Unit) {
        // Keyed on Unit, this effect runs once when the screen enters composition. If permission
        // is already held, no request is made.
        if (!hasCameraPermission.value) {
            PermissionHelper.requestCamera(context, object : PermissionCallback {
                override fun onGranted() {
                    hasCameraPermission.value = true
                }

                override fun onDenied(deniedPermissions: List<String>) {
                    hasCameraPermission.value = false
                    // A denial keeps the screen on the empty box and shows a toast saying that
                    // scanning needs the camera.
                    ToastUtils.showToast(context, "需要相机权限才能扫描二维码")
                }
            })
        }
    }

    if (hasCameraPermission.value) {
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            CameraPreview(
                modifier = Modifier.fillMaxSize(),
                onQrCodeDetected = onQrCodeDetected
            )
            
            // Overlay UI for scanning frame
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A translucent 250 dp square drawn over the preview as the aiming frame. It is
                // only visual: nothing in the analysis setup crops frames to it.
                Box(
                    modifier = Modifier
                        .size(250.dp)
                        .background(Color(0x30000000))
                )
                Spacer(modifier = Modifier.height(20.dp))
                Text(
                    text = "将二维码放入框内，即可自动扫描",
                    color = Color.White,
                    fontSize = 14.sp
                )
            }
        }
    } else {
        // Without permission, an empty box of the same size holds the layout until the flag flips.
        Box(modifier = modifier.fillMaxSize())
    }
}

@Composable
fun CameraPreview(
    modifier: Modifier = Modifier,
    onQrCodeDetected: (String) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered so one analysis thread lives across recompositions. It is shut down only in
    // onDispose below.
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }
    
    // Use DisposableEffect to shutdown executor when leaving composition
    DisposableEffect(Unit) {
        onDispose {
            // Release the camera bound to the activity lifecycle before stopping the executor.
            val providerFuture = ProcessCameraProvider.getInstance(context)
            // The provider is fetched again here because the one used in update is local to its
            // listener. unbindAll runs on the main executor once the future resolves.
            providerFuture.addListener({
                try {
                    providerFuture.get().unbindAll()
                } catch (e: Exception) {
                    SDKLog.e("ScanQrCodeCompose", "Failed to unbind camera", e)
                }
            }, ContextCompat.getMainExecutor(context))
            cameraExecutor.shutdown()
        }
    }
    
    // Track if we've already detected a QR code
    val hasDetectedQrCode = remember { mutableStateOf(false) }

    // update can run again on recomposition. Each run fetches the provider, builds fresh use cases
    // and rebinds them.
    AndroidView(
        factory = { ctx ->
            PreviewView(ctx).apply {
                this.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
        },
        modifier = modifier.fillMaxSize(),
        update = { previewView ->
            val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
            
            cameraProviderFuture.addListener({
                val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()

                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }

                // Requests 1280x720 frames. KEEP_ONLY_LATEST drops frames that arrive while the
                // analyzer is busy, so each analysis sees the newest frame instead of a growing
                // queue.
                val imageAnalyzer = ImageAnalysis.Builder()
                    .setTargetResolution(Size(1280, 720))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .also {
                        it.setAnalyzer(cameraExecutor, QrCodeAnalyzer { qrCode ->
                            if (!hasDetectedQrCode.value) {
                                // This first check on the analysis thread filters repeat results
                                // cheaply. The flag is read again on the main thread before
                                // acting, so two frames decoded back to back still yield only one
                                // callback.
                                SDKLog.d("ScanQrCodeCompose", "QR Code detected: $qrCode")
                                // Ensure callback happens on main thread
                                ContextCompat.getMainExecutor(context).execute {
                                    if (!hasDetectedQrCode.value) {
                                        hasDetectedQrCode.value = true
                                        onQrCodeDetected(qrCode)
                                        // Stop camera after detection
                                        try {
                                            // Unbinding stops preview and analysis, so no further
                                            // frames reach the analyzer once the result has been
                                            // delivered.
                                            cameraProvider.unbindAll()
                                        } catch (e: Exception) {
                                            SDKLog.e("ScanQrCodeCompose", "Failed to unbind camera", e)
                                        }
                                    }
                                }
                            }
                        })
                    }

                // Select back camera as a default
                val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

                try {
                    // Only bind if not already detected
                    if (!hasDetectedQrCode.value) {
                        // Skipped once a code has been found, so a later update pass does not
                        // restart the camera. unbindAll first clears the use cases from an earlier
                        // pass, so only this pass's preview and analyzer remain bound.
                        cameraProvider.unbindAll()
                        cameraProvider.bindToLifecycle(
                            lifecycleOwner,
                            cameraSelector,
                            preview,
                            imageAnalyzer
                        )
                    }
                } catch (exc: Exception) {
                    // Binding failures, such as a device without a back camera, are only logged,
                    // and the screen stays up with nothing bound.
                    SDKLog.e("ScanQrCodeCompose", "Use case binding failed", exc)
                }

            }, ContextCompat.getMainExecutor(context))
        }
    )
}
