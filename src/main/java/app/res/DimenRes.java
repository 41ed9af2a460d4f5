/*
 * Holds thirty-three int identifiers as public static fields, strictly rising from first to last,
 * each with the upper half 0x7f07 that sets them apart from the other classes in this package.
 */
package app.res;

public abstract class DimenRes {
    /**
     * Fields are not final, so they are not constant expressions: they cannot label a switch case,
     * readers elsewhere see whatever value is stored at run time rather than a copy fixed at
     * compile time, and assigning to one changes it for every reader.
     */
    public static int dimenSlot01 = 0x7f070081;
    public static int dimenSlot02 = 0x7f07008f;
    public static int dimenSlot03 = 0x7f070099;
    public static int dimenSlot04 = 0x7f0700a7;
    public static int dimenSlot05 = 0x7f0700a8;
    public static int dimenSlot06 = 0x7f0700ab;
    public static int dimenSlot07 = 0x7f0700ad;
    public static int dimenSlot08 = 0x7f0700ae;
    public static int dimenSlot09 = 0x7f0700f2;
    public static int dimenSlot10 = 0x7f0700f3;
    public static int dimenSlot11 = 0x7f0700f4;
    public static int dimenSlot12 = 0x7f0700f5;
    public static int dimenSlot13 = 0x7f0700f7;
    public static int dimenSlot14 = 0x7f070116;
    public static int dimenSlot15 = 0x7f070117;
    public static int dimenSlot16 = 0x7f070119;
    public static int dimenSlot17 = 0x7f07011d;
    public static int dimenSlot18 = 0x7f07011e;
    public static int dimenSlot19 = 0x7f07011f;
    public static int dimenSlot20 = 0x7f07012b;
    public static int dimenSlot21 = 0x7f07012c;
    public static int dimenSlot22 = 0x7f07012d;
    public static int dimenSlot23 = 0x7f07012e;
    public static int dimenSlot24 = 0x7f07012f;
    public static int dimenSlot25 = 0x7f070145;
    public static int dimenSlot26 = 0x7f070146;
    public static int dimenSlot27 = 0x7f070148;
    public static int dimenSlot28 = 0x7f070170;
    public static int dimenSlot29 = 0x7f07017c;
    public static int dimenSlot30 = 0x7f070182;
    public static int dimenSlot31 = 0x7f070183;
    public static int dimenSlot32 = 0x7f070184;
    public static int dimenSlot33 = 0x7f070185;
}
