/*
 * Empty abstract class with no members, so subclasses inherit no behaviour.
 */
package com.lorvoto.music.glass;

public abstract class GlassBaseD {}
