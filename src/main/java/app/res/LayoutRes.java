/*
 * Holds thirteen int identifiers in public static fields, strictly rising, all with the upper half
 * 0x7f0d.
 */
package app.res;

public abstract class LayoutRes {
    /**
     * Reading any field first triggers class initialization, which sets all thirteen values
     * together.
     */
    public static int layoutSlot01 = 0x7f0d0025;
    public static int layoutSlot02 = 0x7f0d0026;
    public static int layoutSlot03 = 0x7f0d002d;
    public static int layoutSlot04 = 0x7f0d002e;
    public static int layoutSlot05 = 0x7f0d002f;
    public static int layoutSlot06 = 0x7f0d004c;
    public static int layoutSlot07 = 0x7f0d004d;
    public static int layoutSlot08 = 0x7f0d004f;
    public static int layoutSlot09 = 0x7f0d0051;
    public static int layoutSlot10 = 0x7f0d0054;
    public static int layoutSlot11 = 0x7f0d0055;
    public static int layoutSlot12 = 0x7f0d0059;
    public static int layoutSlot13 = 0x7f0d005a;
}
