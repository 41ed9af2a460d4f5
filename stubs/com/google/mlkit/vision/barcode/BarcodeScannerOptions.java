/*
 * Stand-in for ML Kit barcode scanning (served only as an AAR): the scanner options; the builder's
 * setBarcodeFormats sets the barcode format and build builds.
 */
package com.google.mlkit.vision.barcode;

public final class BarcodeScannerOptions {
    final int format;

    BarcodeScannerOptions(int format) {
        this.format = format;
    }

    public static final class Builder {
        private int format;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            this.format = format;
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(format);
        }
    }
}
