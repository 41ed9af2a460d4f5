/*
 * Stand-in for ML Kit barcode scanning (served only as an AAR, and called here by shortened
 * names): one barcode found; c() is its raw value.
 */
package M5;

public final class a_2 {
    private final String rawValue;

    public a_2(String rawValue) {
        this.rawValue = rawValue;
    }

    public String c() {
        return rawValue;
    }
}
