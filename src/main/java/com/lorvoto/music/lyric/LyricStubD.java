/*
 * Declares an empty abstract class with no members or behaviour.
 */
package com.lorvoto.music.lyric;

public abstract class LyricStubD {
}
