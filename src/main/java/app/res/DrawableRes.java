/*
 * Seven int identifiers in public static fields, rising strictly from 0x7f080078 to 0x7f08013f,
 * all sharing the upper half 0x7f08.
 */
package app.res;

public abstract class DrawableRes {
    public static int drawableSlot01 = 0x7f080078;
    public static int drawableSlot02 = 0x7f0800d1;
    public static int drawableSlot03 = 0x7f0800d9;
    public static int drawableSlot04 = 0x7f080137;
    public static int drawableSlot05 = 0x7f080138;
    public static int drawableSlot06 = 0x7f08013a;
    public static int drawableSlot07 = 0x7f08013f;
}
