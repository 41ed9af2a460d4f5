/*
 * Stand-in for ML Kit barcode scanning (served only as an AAR): getClient(options) gives a scanner
 * client.
 */
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
    private BarcodeScanning() {}

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
