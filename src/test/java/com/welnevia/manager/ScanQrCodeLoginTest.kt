/*
 * Runs the scan-to-log-in flow against the stub backend: the game logs in, a key is issued on the
 * server, and the key is fed to ScanQrCodeFragment as a decoded camera frame. A readable fresh key
 * leads to a confirm dialog, then to the server marking the key confirmed and the scanner closing
 * with a success text. A used or expired key leads instead to a full-screen alert whose button
 * closes the scanner. Network work finishes off the main thread, so each wait goes through await,
 * which runs the main looper while it polls.
 */
package com.welnevia.manager

import android.Manifest
import android.app.Activity
import android.graphics.ImageFormat
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.camera.core.ImageProxy
import com.gamebackend.stub.BackendServer
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.mibelix.game.MainActivity
import com.selteto.common.helper.SPHelper
import com.selteto.ui.R
import com.selteto.ui.compose.QrCodeAnalyzer
import com.selteto.ui.dialog.CommonConfirmDialog
import com.selteto.ui.fragment.FullScreenAlertDialogFragment
import com.selteto.ui.fragment.ScanQrCodeFragment
import com.selteto.ui.manager.FragmentUIHostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import kotlin.concurrent.thread

/** BambooFragmentManager.showScanQrCode -> ScanQrCodeFragment -> /qrcode/get, confirm, /qrcode/save. */
@RunWith(RobolectricTestRunner::class)
class ScanQrCodeLoginTest {

    @Test
    fun scannedCodeLogsTheOtherDeviceInAndRefusedCodesShowTheirAlerts() {
        val server = BackendServer.startForTests()
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host.requestLogin(0)
        // The scanner needs a signed-in account. An empty stored token maps to null, so await
        // keeps polling until the login completes.
        await { SPHelper.get("BambooToken", "").ifEmpty { null } }
        // Camera permission is granted up front, so opening the scanner has nothing to ask.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

        val key = server.issueQrcode("pc-7", "Windows PC", 300)
        val (scanner, fragment) = openScanner(host)
        scan(fragment, key)
        val confirm = await { ShadowDialog.getLatestDialog() as? CommonConfirmDialog }
        assertTrue(text(confirm.findViewById(R.id.zhuzi_sdk_common_dialog_content)).contains("Windows PC"))
        confirm.findViewById<View>(R.id.zhuzi_sdk_common_dialog_confirm).performClick()

        // Waits until the server's status for the key is confirmed, which shows the confirm tap
        // reached the save call.
        await { BackendServer.QRCODE_CONFIRMED.takeIf { it == server.qrcodeStatus(key) } }
        await { scanner.takeIf { it.isFinishing } }
        assertTrue(shows(scanner.window.decorView, "登录成功"))

        // The used key again (100015), then a key that has expired (100016).
        val expired = server.issueQrcode("pc-8", "Mac", 0)
        // A second scan of the confirmed key, and a scan of the key issued with 0 as its last
        // argument, each show their own message.
        for ((refused, message) in listOf(key to "二维码已被使用", expired to "二维码已过期")) {
            val (refusedScanner, refusedFragment) = openScanner(host)
            scan(refusedFragment, refused)
            // The alert counts only once its view exists, so its message can be read.
            val alert = await {
                refusedScanner.supportFragmentManager.fragments
                    .filterIsInstance<FullScreenAlertDialogFragment>().firstOrNull()?.takeIf { it.view != null }
            }
            assertEquals(message, text(alert.requireView().findViewById(R.id.tv_message)))
            alert.requireView().findViewById<View>(R.id.btn_positive).performClick()
            await { refusedScanner.takeIf { it.isFinishing } }
        }
    }

    /** The FragmentUIHostActivity the SDK asked Android to start from the host, created as Android would. */
    private fun startedHost(host: Activity): FragmentUIHostActivity {
        idle()
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(FragmentUIHostActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(FragmentUIHostActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun openScanner(host: Activity): Pair<FragmentUIHostActivity, ScanQrCodeFragment> {
        BambooFragmentManager.showScanQrCode(host)
        val scanner = startedHost(host)
        // Each scan opens a new host activity holding exactly one scanner fragment.
        return scanner to scanner.supportFragmentManager.fragments.filterIsInstance<ScanQrCodeFragment>().single()
    }

    /** The camera is absent here: a QR image made with zxing goes through the scanner's decoder as a camera frame. */
    private fun scan(fragment: ScanQrCodeFragment, content: String) {
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 240, 240)
        val width = matrix.width
        val height = matrix.height
        // The luminance is row-major: index i is pixel (i % width, i / width), so with a width of
        // 240, index 481 is x 1, y 2. Dark modules get 0 and light ones get -1, the byte 0xFF at
        // full brightness.
        val luma = ByteArray(width * height) { i -> if (matrix.get(i % width, i / width)) 0 else -1 }
        // A single luminance plane with packed rows: the row stride equals the width and pixels
        // are one byte apart.
        val plane = proxy<ImageProxy.PlaneProxy> { name ->
            when (name) {
                "getBuffer" -> ByteBuffer.wrap(luma)
                "getRowStride" -> width
                "getPixelStride" -> 1
                else -> throw UnsupportedOperationException(name)
            }
        }
        // Any frame method the analyzer calls beyond these throws, so an unexpected use of the
        // frame fails the test.
        val frame = proxy<ImageProxy> { name ->
            when (name) {
                "getFormat" -> ImageFormat.YUV_420_888
                "getWidth" -> width
                "getHeight" -> height
                "getPlanes" -> arrayOf(plane)
                "close" -> null
                else -> throw UnsupportedOperationException(name)
            }
        }
        // The analyzer runs on the camera's thread; the fragment takes the code over to the main thread.
        thread { QrCodeAnalyzer { fragment.onQrCodeDetected(it) }.analyze(frame) }.join()
    }

    /**
     * Builds an implementation of the interface in which every method answers by its name alone
     * and ignores its arguments.
     */
    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            answer(method.name)
        } as T

    private fun text(view: TextView): String = view.text.toString()

    /**
     * Searches the view tree for a TextView whose whole text equals message.
     */
    private fun shows(view: View, message: String): Boolean = when (view) {
        is TextView -> view.text.toString() == message
        is ViewGroup -> (0 until view.childCount).any { shows(view.getChildAt(it), message) }
        else -> false
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls every 20 ms, running the main looper before each check, and fails after 60 seconds of
     * real time.
     */
    private fun <T : Any> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            idle()
            value()?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(20)
        }
    }
}
