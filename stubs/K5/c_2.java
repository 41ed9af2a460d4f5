/*
 * Stand-in for ML Kit barcode scanning (served only as an AAR, and called here by shortened
 * names): BarcodeScanning; a(options) gives a scanner client.
 */
package K5;

public final class c_2 {
    private c_2() {}

    public static a_2 a(b_2 options) {
        return new a_2(options);
    }
}
