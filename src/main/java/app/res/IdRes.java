/*
 * Holds twenty-six int identifiers as public static fields, strictly rising, all with the upper
 * half 0x7f0a.
 */
package app.res;

public abstract class IdRes {
    /**
     * Since the values are distinct and share one upper half, a value alone maps back to at most
     * one field here, and to none in the other classes of this package.
     */
    public static int idSlot01 = 0x7f0a0073;
    public static int idSlot02 = 0x7f0a0088;
    public static int idSlot03 = 0x7f0a009b;
    public static int idSlot04 = 0x7f0a009c;
    public static int idSlot05 = 0x7f0a0138;
    public static int idSlot06 = 0x7f0a013a;
    public static int idSlot07 = 0x7f0a013b;
    public static int idSlot08 = 0x7f0a013c;
    public static int idSlot09 = 0x7f0a013d;
    public static int idSlot10 = 0x7f0a013f;
    public static int idSlot11 = 0x7f0a0140;
    public static int idSlot12 = 0x7f0a0141;
    public static int idSlot13 = 0x7f0a0142;
    public static int idSlot14 = 0x7f0a0143;
    public static int idSlot15 = 0x7f0a0146;
    public static int idSlot16 = 0x7f0a014c;
    public static int idSlot17 = 0x7f0a014e;
    public static int idSlot18 = 0x7f0a0152;
    public static int idSlot19 = 0x7f0a01af;
    public static int idSlot20 = 0x7f0a01b0;
    /**
     * The last six fields run consecutively from 0x7f0a01e5 to 0x7f0a01ea.
     */
    public static int idSlot21 = 0x7f0a01e5;
    public static int idSlot22 = 0x7f0a01e6;
    public static int idSlot23 = 0x7f0a01e7;
    public static int idSlot24 = 0x7f0a01e8;
    public static int idSlot25 = 0x7f0a01e9;
    public static int idSlot26 = 0x7f0a01ea;
}
