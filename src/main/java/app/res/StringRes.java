/*
 * Holds seventeen int identifiers as public static fields, strictly rising, all with the upper
 * half 0x7f11.
 */
package app.res;

public abstract class StringRes {
    /**
     * Because the top byte is 0x7f, every value is a positive int.
     */
    public static int stringSlot01 = 0x7f110043;
    public static int stringSlot02 = 0x7f110044;
    public static int stringSlot03 = 0x7f110045;
    public static int stringSlot04 = 0x7f110047;
    public static int stringSlot05 = 0x7f110062;
    public static int stringSlot06 = 0x7f1100ac;
    public static int stringSlot07 = 0x7f1100c9;
    public static int stringSlot08 = 0x7f1100ca;
    public static int stringSlot09 = 0x7f1100cb;
    public static int stringSlot10 = 0x7f1100ce;
    public static int stringSlot11 = 0x7f1100d4;
    public static int stringSlot12 = 0x7f1100d9;
    /**
     * The last five fields are consecutive, 0x7f1100e7 through 0x7f1100eb; none of the seventeen
     * values repeats.
     */
    public static int stringSlot13 = 0x7f1100e7;
    public static int stringSlot14 = 0x7f1100e8;
    public static int stringSlot15 = 0x7f1100e9;
    public static int stringSlot16 = 0x7f1100ea;
    public static int stringSlot17 = 0x7f1100eb;
}
