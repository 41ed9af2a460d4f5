/*
 * Static helper that compiles an SkSL source string into an Android RuntimeShader.
 */
package com.lorvoto.music.glass;

import android.graphics.RuntimeShader;

public abstract class GlassShaderFactory {
  public static RuntimeShader createRuntimeShader(String sksl) {
    return new RuntimeShader(sksl);
  }
}
