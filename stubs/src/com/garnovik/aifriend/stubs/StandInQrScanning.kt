/*
 * Stand-ins for what the QR scanner needs from a phone, which the Robolectric host lacks: a camera
 * that delivers preview frames, and ML Kit's barcode model, which is native code. StandInCamera is
 * a Robolectric shadow of android.hardware.Camera that remembers the camera the screen opened;
 * showQrCode puts a QR code in front of it (an NV21 frame drawn with ZXing). StandInBarcodeScanning
 * shadows BarcodeScanning.getClient and hands decoding on to ZXing. Use both with
 *   @Config(shadows = [StandInCamera::class, StandInBarcodeScanning::class],
 *           instrumentedPackages = ["com.google.mlkit.vision.barcode"])
 */
package com.garnovik.aifriend.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.hardware.Camera
import android.media.Image
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.odml.image.MlImage
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.interfaces.Detector
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import java.nio.ByteBuffer

@Implements(Camera::class)
class StandInCamera : ShadowCamera() {
    @RealObject
    private lateinit var camera: Camera

    @Implementation
    override fun setPreviewCallback(callback: Camera.PreviewCallback?) {
        current = this.takeIf { callback != null }
        super.setPreviewCallback(callback)
    }

    /** Shows the camera a QR code of the text, as one preview frame. */
    fun showQrCode(text: String) {
        val size = camera.parameters.previewSize
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, minOf(size.width, size.height), minOf(size.width, size.height))
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width) {
            val dark = x < matrix.width && y < matrix.height && matrix[x, y]
            frame[y * size.width + x] = if (dark) 0 else 255.toByte()
        }
        invokePreviewCallback(frame)
    }

    companion object {
        /** The camera whose preview frames a screen is reading, if any. */
        @Volatile
        var current: StandInCamera? = null
            private set
    }
}

@Implements(BarcodeScanning::class)
class StandInBarcodeScanning {
    companion object {
        @JvmStatic
        @Implementation
        fun getClient(options: BarcodeScannerOptions): BarcodeScanner = StandInBarcodeScanner()
    }
}

/** Finds QR codes in NV21 frames with ZXing. */
class StandInBarcodeScanner : BarcodeScanner {
    override fun process(image: InputImage): Task<List<Barcode>> {
        val data = image.byteBuffer?.let { buffer -> ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) } }
            ?: return Tasks.forResult(emptyList())
        val luminance = PlanarYUVLuminanceSource(data, image.width, image.height, 0, 0, image.width, image.height, false)
        val text = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(luminance))).text
        } catch (notFound: ReaderException) {
            return Tasks.forResult(emptyList())
        }
        return Tasks.forResult(listOf(Barcode(QrSource(text))))
    }

    override fun process(image: MlImage): Task<List<Barcode>> = Tasks.forResult(emptyList())
    override fun process(bitmap: Bitmap, rotation: Int): Task<List<Barcode>> = Tasks.forResult(emptyList())
    override fun process(image: Image, rotation: Int): Task<List<Barcode>> = Tasks.forResult(emptyList())
    override fun process(image: Image, rotation: Int, matrix: Matrix): Task<List<Barcode>> = Tasks.forResult(emptyList())
    override fun process(buffer: ByteBuffer, width: Int, height: Int, rotation: Int, format: Int): Task<List<Barcode>> =
        process(InputImage.fromByteBuffer(buffer, width, height, rotation, format))
    override fun getDetectorType(): Int = Detector.TYPE_BARCODE_SCANNING
    override fun getOptionalFeatures(): Array<Feature> = emptyArray()
    override fun close() = Unit

    private class QrSource(private val text: String) : BarcodeSource {
        override fun getFormat() = Barcode.FORMAT_QR_CODE
        override fun getValueType() = Barcode.TYPE_TEXT
        override fun getBoundingBox(): Rect? = null
        override fun getCalendarEvent(): Barcode.CalendarEvent? = null
        override fun getContactInfo(): Barcode.ContactInfo? = null
        override fun getDriverLicense(): Barcode.DriverLicense? = null
        override fun getEmail(): Barcode.Email? = null
        override fun getGeoPoint(): Barcode.GeoPoint? = null
        override fun getPhone(): Barcode.Phone? = null
        override fun getSms(): Barcode.Sms? = null
        override fun getUrl(): Barcode.UrlBookmark? = null
        override fun getWifi(): Barcode.WiFi? = null
        override fun getDisplayValue() = text
        override fun getRawValue() = text
        override fun getRawBytes(): ByteArray = text.encodeToByteArray()
        override fun getCornerPoints(): Array<Point>? = null
    }
}
