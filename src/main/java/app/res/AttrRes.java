/*
 * Holds thirty int identifiers in public static fields; nothing here computes or checks them.
 */
package app.res;

/**
 * Being abstract, the class cannot be created with new, so every field is read statically through
 * the class name.
 */
public abstract class AttrRes {
    /**
     * The values rise strictly from here to the last field and all share the upper half 0x7f04; as
     * ints they are positive, since the top byte 0x7f is below 0x80, so 0x7f040036 is 2130968630.
     */
    public static int attrSlot01 = 0x7f040036;
    public static int attrSlot02 = 0x7f04003d;
    public static int attrSlot03 = 0x7f040057;
    public static int attrSlot04 = 0x7f04006e;
    public static int attrSlot05 = 0x7f040096;
    public static int attrSlot06 = 0x7f0400a1;
    public static int attrSlot07 = 0x7f0400b0;
    public static int attrSlot08 = 0x7f0400c5;
    public static int attrSlot09 = 0x7f0400c6;
    public static int attrSlot10 = 0x7f0400ce;
    public static int attrSlot11 = 0x7f0400cf;
    public static int attrSlot12 = 0x7f0400d2;
    public static int attrSlot13 = 0x7f0400d6;
    public static int attrSlot14 = 0x7f040138;
    public static int attrSlot15 = 0x7f04013a;
    public static int attrSlot16 = 0x7f04013b;
    public static int attrSlot17 = 0x7f0401cd;
    public static int attrSlot18 = 0x7f04024a;
    public static int attrSlot19 = 0x7f040254;
    public static int attrSlot20 = 0x7f040257;
    public static int attrSlot21 = 0x7f0402e3;
    public static int attrSlot22 = 0x7f040348;
    public static int attrSlot23 = 0x7f040349;
    public static int attrSlot24 = 0x7f04034b;
    public static int attrSlot25 = 0x7f04034c;
    public static int attrSlot26 = 0x7f04037b;
    public static int attrSlot27 = 0x7f04038f;
    public static int attrSlot28 = 0x7f04039d;
    public static int attrSlot29 = 0x7f0403a0;
    public static int attrSlot30 = 0x7f0403c0;
}
