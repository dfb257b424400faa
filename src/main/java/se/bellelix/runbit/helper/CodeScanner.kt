/*
 * Runs a Play Services barcode detector on single bitmaps and reports each decoded value through
 * onCodeFound. The scan type, chosen at construction, decides which formats are searched: QR codes
 * only, or the EAN-13, EAN-8, UPC-A and UPC-E product codes.
 */
package se.bellelix.runbit.helper

import android.content.Context
import android.graphics.Bitmap
import androidx.core.util.valueIterator
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import kotlinx.coroutines.coroutineScope

class CodeScanner(context: Context, scanType: ScanType, private val onCodeFound: (String) -> Unit){

    private val detector: BarcodeDetector

    init {
        val codeFormats = when (scanType) {
            ScanType.QRCODE -> Barcode.QR_CODE
            // The formats are bit flags joined with or, so one detector looks for all four.
            ScanType.BARCODE -> Barcode.EAN_13 or Barcode.EAN_8 or Barcode.UPC_A or Barcode.UPC_E
        }
        detector =  BarcodeDetector.Builder(context)
            .setBarcodeFormats(codeFormats)
            .build()
    }

    suspend fun analyze(bitmap: Bitmap) {
        coroutineScope {
            val frame = Frame.Builder().setBitmap(bitmap).build()
            // detect blocks the calling thread. onCodeFound is then called on that same thread
            // once for each code found, and not at all when none is found.
            val barcodes = detector.detect(frame)
            if (barcodes.size() != 0) {
                barcodes.valueIterator().forEach {
                    onCodeFound(it.displayValue)
                }
            }
        }
    }
}
