/*
 * Stand-in for ML Kit barcode scanning (served only as an AAR, and called here by shortened
 * names): the scanner options; the builder's b sets the barcode format (256 is QR code) and a builds.
 */
package K5;

public final class b_2 {
    final int format;

    b_2(int format) {
        this.format = format;
    }

    public static final class a_2 {
        private int format;

        public a_2 b(int format) {
            this.format = format;
            return this;
        }

        public b_2 a() {
            return new b_2(format);
        }
    }
}
