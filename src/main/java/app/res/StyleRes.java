/*
 * Holds seventeen int identifiers as public static fields, all with the upper half 0x7f12 and no
 * value repeated.
 */
package app.res;

public abstract class StyleRes {
    /**
     * Values are not final, so each read goes through the class at run time and a write to any
     * field is seen by every later reader.
     */
    public static int styleSlot01 = 0x7f120155;
    public static int styleSlot02 = 0x7f120195;
    public static int styleSlot03 = 0x7f120196;
    public static int styleSlot04 = 0x7f120281;
    public static int styleSlot05 = 0x7f120283;
    public static int styleSlot06 = 0x7f120289;
    public static int styleSlot07 = 0x7f12028a;
    public static int styleSlot08 = 0x7f120296;
    public static int styleSlot09 = 0x7f120297;
    public static int styleSlot10 = 0x7f12029f;
    public static int styleSlot11 = 0x7f1202b1;
    public static int styleSlot12 = 0x7f1202ad;
    public static int styleSlot13 = 0x7f1202b2;
    public static int styleSlot14 = 0x7f1202b3;
    public static int styleSlot15 = 0x7f1202b6;
    public static int styleSlot16 = 0x7f1202ba;
    public static int styleSlot17 = 0x7f1202e6;
}
