/*
 * Declares an empty abstract class with no members or behaviour.
 */
package com.lorvoto.music.glass;

public abstract class GlassStubB {
}
