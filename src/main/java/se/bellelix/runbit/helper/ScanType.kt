/*
 * Lists the two scan formats: barcode or QR code.
 */
package se.bellelix.runbit.helper

enum class ScanType {
    BARCODE,
    QRCODE
}
