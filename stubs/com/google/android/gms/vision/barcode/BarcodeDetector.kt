// Replacement for Play Services vision's BarcodeDetector (com.google.android.gms.vision.barcode):
// hands the frame's bitmap to ZXing and returns every code of the asked formats it finds.
package com.google.android.gms.vision.barcode

import android.content.Context
import android.util.SparseArray
import com.google.android.gms.vision.Frame
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

class BarcodeDetector private constructor(private val formats: Int) {

    private val zxingFormats = mapOf(
        Barcode.EAN_13 to BarcodeFormat.EAN_13, Barcode.EAN_8 to BarcodeFormat.EAN_8,
        Barcode.QR_CODE to BarcodeFormat.QR_CODE, Barcode.UPC_A to BarcodeFormat.UPC_A,
        Barcode.UPC_E to BarcodeFormat.UPC_E)

    fun detect(frame: Frame): SparseArray<Barcode> {
        val found = SparseArray<Barcode>()
        val bitmap = frame.bitmap ?: return found
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        // With formats 0 nothing is wanted here, whereas Mobile Vision reads 0 as every format.
        val wanted = zxingFormats.filterKeys { formats and it != 0 }
        val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to wanted.values.toList())
        val results = try {
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(image, hints)
        } catch (e: NotFoundException) {
            emptyArray()
        }
        results.forEachIndexed { i, result ->
            val format = wanted.entries.first { it.value == result.barcodeFormat }.key
            // Both values take ZXing's text, while a Mobile Vision Barcode's displayValue can
            // differ from its rawValue.
            found.put(i, Barcode(format, result.text, result.text))
        }
        return found
    }

    class Builder(context: Context) {
        private var formats = 0

        fun setBarcodeFormats(format: Int) = apply { formats = format }

        fun build() = BarcodeDetector(formats)
    }
}
