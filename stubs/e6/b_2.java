/*
 * Stand-in for zxing-android-embedded's scanner intent helper (served only as an AAR, and called
 * here by shortened names): a scan's result; a() is the text read, or null.
 */
package e6;

public final class b_2 {
    private final String contents;

    b_2(String contents) {
        this.contents = contents;
    }

    public String a() {
        return contents;
    }
}
