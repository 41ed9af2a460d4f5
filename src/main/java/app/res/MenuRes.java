/*
 * Holds one int identifier, 0x7f0f0002, in a mutable public static field.
 */
package app.res;

public abstract class MenuRes {
    public static int menuSlot01 = 0x7f0f0002;
}
