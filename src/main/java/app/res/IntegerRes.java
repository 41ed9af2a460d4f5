/*
 * Two int identifiers, 0x7f0b0002 and 0x7f0b0011, as mutable public static fields.
 */
package app.res;

public abstract class IntegerRes {
    public static int integerSlot01 = 0x7f0b0002;
    public static int integerSlot02 = 0x7f0b0011;
}
