/*
 * Looks for a QR code in each CameraX frame, using only its brightness plane. The analyzer copies
 * that plane into a reused array and wraps it as a ZXing luminance source. It then tries up to
 * three decodes: a hybrid binarizer, a global histogram binarizer, and the inverted image with the
 * hybrid one. The first success passes the text to listener and ends the frame. Every path closes
 * the ImageProxy, which CameraX requires before it delivers further frames.
 */
package com.selteto.ui.compose

import android.graphics.ImageFormat
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer

internal class QrCodeAnalyzer(
    private val listener: (String) -> Unit
) : ImageAnalysis.Analyzer {

    /**
     * One reader is shared by all attempts and frames; TRY_HARDER trades speed for accuracy, and
     * the format list restricts decoding to QR codes.
     */
    private val reader = MultiFormatReader().apply {
        // 提高识别准确度的核心配置
        val hints = mapOf(
            DecodeHintType.TRY_HARDER to true,
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)
        )
        setHints(hints)
    }

    // 缓存 Buffer 以防内存抖动
    private var cachedBytes: ByteArray? = null

    override fun analyze(image: ImageProxy) {

        // Only YUV formats are accepted because their first plane holds luminance, which is what
        // PlanarYUVLuminanceSource reads.
        if (listOf(
                ImageFormat.YUV_420_888,
                ImageFormat.YUV_422_888,
                ImageFormat.YUV_444_888
            ).contains(image.format).not()
        ) {
            image.close(); return
        }

        // 1. 获取原始数据 (Y平面)
        val buffer = image.planes[0].buffer
        val remaining = buffer.remaining()

        // 复用数组
        val bytes = cachedBytes?.takeIf { it.size == remaining } ?: ByteArray(remaining).also {
            cachedBytes = it
        }

        // Copying moves the buffer's position to its end.
        buffer.get(bytes)

        val width = image.width
        val height = image.height
        // Rows in the plane are rowStride bytes apart, which can be more than the image width.
        val rowStride = image.planes[0].rowStride

        // 先识别原图，失败再换用全局算法，最后识别反色图

        val originalSource = PlanarYUVLuminanceSource(
            bytes, rowStride, height,
            0, 0, width, height,
            false // reverseHorizontal = false
        )

        // === 尝试 1: 原始分辨率 + 混合算法 (Hybrid) ===
        try {
            val bitmap = BinaryBitmap(HybridBinarizer(originalSource))
            val rawResult = reader.decodeWithState(bitmap)
            listener(rawResult.text)
            reader.reset()
            image.close()
            return // 成功则直接返回
        } catch (e: Exception) {
            // A failed decode arrives as an exception; reset clears the reader's state so the next
            // attempt starts fresh.
            reader.reset()
        }

        // === 尝试 2: 原始分辨率 + 全局算法 (Global) ===
        try {
            val bitmap = BinaryBitmap(GlobalHistogramBinarizer(originalSource))
            val rawResult = reader.decodeWithState(bitmap)
            listener(rawResult.text)
            reader.reset()
            image.close()
            return
        } catch (e: Exception) {
            reader.reset()
        }

        // === 尝试 3: 反色 (Invert) ===
        try {
            // invert swaps light and dark, so a light code on a dark background can be read.
            val reversedSource = originalSource.invert()
            val bitmap = BinaryBitmap(HybridBinarizer(reversedSource))
            val rawResult = reader.decodeWithState(bitmap)
            listener(rawResult.text)
            return
        } catch (ignored: Exception) {
            // 所有尝试都失败，等待下一帧
        } finally {
            // Runs on success and failure alike, so the return in the third attempt needs no close
            // or reset of its own.
            reader.reset()
            image.close() // 记得关闭
        }
    }
}
