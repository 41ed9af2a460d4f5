/*
 * Rounds a float to the nearest int, halves upward, as the tab bar's pixel and index math expects.
 */
package math;

public final class IntRounding {
    private IntRounding() {
    }

    public static int round(float value) {
        return Math.round(value);
    }
}
