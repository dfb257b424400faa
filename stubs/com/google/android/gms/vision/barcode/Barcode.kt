// Replacement for Play Services vision's Barcode (com.google.android.gms.vision.barcode): one decoded
// code; the format flags the project uses.
package com.google.android.gms.vision.barcode

class Barcode(val format: Int, val rawValue: String, val displayValue: String) {
    companion object {
        const val EAN_13 = 32
        const val EAN_8 = 64
        const val QR_CODE = 256
        const val UPC_A = 512
        const val UPC_E = 1024
    }
}
