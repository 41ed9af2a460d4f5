/*
 * Five int identifiers, strictly rising, all sharing the upper half 0x7f06.
 */
package app.res;

public abstract class BoolRes {
    public static int boolSlot01 = 0x7f060064;
    public static int boolSlot02 = 0x7f0600b8;
    public static int boolSlot03 = 0x7f0600ca;
    public static int boolSlot04 = 0x7f0600cb;
    public static int boolSlot05 = 0x7f0600ce;
}
