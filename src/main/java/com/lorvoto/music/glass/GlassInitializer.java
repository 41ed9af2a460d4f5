/*
 * Abstract holder of a static initialize hook whose body does nothing.
 */
package com.lorvoto.music.glass;

public abstract class GlassInitializer {
  public static void initialize() {}
}
