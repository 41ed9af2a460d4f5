/*
 * Exposes LiquidGlassView to React Native under the name LiquidGlassView and forwards each JS prop
 * to the view setter of the same meaning. Color props arrive as strings and go through parseColor,
 * which falls back to a per-prop default when a string cannot be read. The brightness, contrast,
 * saturation and enable props each send all four color-control values at once, reading the other
 * three back from the view. Numeric props declare a defaultFloat or defaultBoolean, which React
 * Native passes in when the prop is absent or removed.
 */
package com.lorvoto.music.glass

import android.graphics.Color
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import kotlin.math.roundToInt

class LiquidGlassViewManager : SimpleViewManager<LiquidGlassView>() {
    override fun getName(): String = NAME

    override fun createViewInstance(context: ThemedReactContext): LiquidGlassView =
        LiquidGlassView(context)

    // Accepts "transparent", CSS rgb()/rgba() and anything Color.parseColor understands.
    private fun parseColor(value: String?, default: Int): Int {
        // Both null and empty input return the caller's default, as does a string that is only
        // whitespace after trimming.
        if (value.isNullOrEmpty()) return default
        val s = value.trim()
        if (s.isEmpty()) return default
        if (s.equals("transparent", ignoreCase = true)) return Color.TRANSPARENT
        // find matches the pattern anywhere in the string. The pattern allows only digits and
        // dots, so percentages or negative values do not match here; they fall through to
        // Color.parseColor.
        val rgb = CSS_RGB.find(s)
        if (rgb != null) {
            // Each channel is rounded and clamped, so rgb(300, 12.6, 0) gives 255, 13 and 0; a
            // value such as 1.2.3 fails toFloatOrNull, and the whole call returns the default.
            val r = rgb.groupValues[1].toFloatOrNull()?.roundToInt()?.coerceIn(0, 255) ?: return default
            val g = rgb.groupValues[2].toFloatOrNull()?.roundToInt()?.coerceIn(0, 255) ?: return default
            val b = rgb.groupValues[3].toFloatOrNull()?.roundToInt()?.coerceIn(0, 255) ?: return default
            // Alpha up to 1 is a fraction, above 1 it is already on the 0..255 scale.
            val a = rgb.groupValues[4].takeIf(String::isNotEmpty)
                ?.toFloatOrNull()
                ?.takeIf { it > 1f }
                ?: ((rgb.groupValues[4].takeIf(String::isNotEmpty)?.toFloatOrNull() ?: 1f) * 255f)
            // rgba(0,0,0,0.5) gives alpha 127.5, rounded to 128; rgba(0,0,0,128) keeps 128; an
            // alpha of exactly 1 becomes 255; a missing or unreadable alpha is treated as 1, so it
            // also becomes 255.
            return Color.argb(
                a.roundToInt().coerceIn(0, 255),
                r,
                g,
                b,
            )
        }
        // Color.parseColor reads #RRGGBB, #AARRGGBB and its named colors, and throws
        // IllegalArgumentException for anything else, which becomes the default.
        return try {
            Color.parseColor(s)
        } catch (e: IllegalArgumentException) {
            default
        }
    }

    @ReactProp(name = "srcUri")
    fun setSrcUri(view: LiquidGlassView, value: String?) {
        view.setSrcUri(value)
    }

    @ReactProp(name = "blurTileMode")
    fun setBlurTileMode(view: LiquidGlassView, value: String?) {
        view.setBlurTileMode(value)
    }

    /**
     * The value arrives as an Int and is handed on as a float in dp.
     */
    @ReactProp(name = "borderRadius")
    fun setBorderRadius(view: LiquidGlassView, value: Int) {
        view.setBorderRadiusDp(value.toFloat())
    }

    @ReactProp(name = "tintColor")
    fun setTintColor(view: LiquidGlassView, value: String?) {
        // An unreadable tint becomes opaque white; the highlight below uses the same fallback,
        // while both shadow colors fall back to black.
        view.setTintColor(parseColor(value, Color.WHITE))
    }

    @ReactProp(name = "highlightColor")
    fun setHighlightColor(view: LiquidGlassView, value: String?) {
        view.setHighlightColor(parseColor(value, Color.WHITE))
    }

    @ReactProp(name = "highlightStyle")
    fun setHighlightStyle(view: LiquidGlassView, value: String?) {
        view.setHighlightStyle(value)
    }

    @ReactProp(name = "highlightIntensity", defaultFloat = 1f)
    fun setHighlightIntensity(view: LiquidGlassView, value: Float) {
        view.setHighlightIntensity(value)
    }

    @ReactProp(name = "highlightFalloff", defaultFloat = 1f)
    fun setHighlightFalloff(view: LiquidGlassView, value: Float) {
        view.setHighlightFalloff(value)
    }

    @ReactProp(name = "highlightAlpha", defaultFloat = 1f)
    fun setHighlightAlpha(view: LiquidGlassView, value: Float) {
        view.setHighlightAlpha(value)
    }

    @ReactProp(name = "highlightAngle", defaultFloat = 45f)
    fun setHighlightAngle(view: LiquidGlassView, value: Float) {
        view.setHighlightAngle(value)
    }

    /**
     * The -1 defaults are passed through unchanged; this manager does not interpret them.
     */
    @ReactProp(name = "highlightWidth", defaultFloat = -1f)
    fun setHighlightWidth(view: LiquidGlassView, value: Float) {
        view.setHighlightWidthDp(value)
    }

    @ReactProp(name = "highlightBlurRadius", defaultFloat = -1f)
    fun setHighlightBlurRadius(view: LiquidGlassView, value: Float) {
        view.setHighlightBlurDp(value)
    }

    @ReactProp(name = "innerShadowEnabled", defaultBoolean = false)
    fun setInnerShadowEnabled(view: LiquidGlassView, value: Boolean) {}

    @ReactProp(name = "innerShadowColor")
    fun setInnerShadowColor(view: LiquidGlassView, value: String?) {
        view.setInnerShadowColor(parseColor(value, Color.BLACK))
    }

    @ReactProp(name = "innerShadowAlpha", defaultFloat = 1f)
    fun setInnerShadowAlpha(view: LiquidGlassView, value: Float) {
        view.setInnerShadowAlpha(value)
    }

    @ReactProp(name = "innerShadowOffsetX", defaultFloat = 0f)
    fun setInnerShadowOffsetX(view: LiquidGlassView, value: Float) {
        view.setInnerShadowOffsetXDp(value)
    }

    @ReactProp(name = "innerShadowOffsetY", defaultFloat = 0f)
    fun setInnerShadowOffsetY(view: LiquidGlassView, value: Float) {
        view.setInnerShadowOffsetYDp(value)
    }

    @ReactProp(name = "innerShadowRadius", defaultFloat = -1f)
    fun setInnerShadowRadius(view: LiquidGlassView, value: Float) {
        view.setInnerShadowRadiusDp(value)
    }

    @ReactProp(name = "innerShadowBlendMode")
    fun setInnerShadowBlendMode(view: LiquidGlassView, value: String?) {
        view.setInnerShadowBlendMode(value)
    }

    @ReactProp(name = "chromaticAberration", defaultBoolean = true)
    fun setChromaticAberration(view: LiquidGlassView, value: Boolean) {
        view.setChromaticAberration(value)
    }

    @ReactProp(name = "depthEffect", defaultBoolean = true)
    fun setDepthEffect(view: LiquidGlassView, value: Boolean) {
        view.setDepthEffect(value)
    }

    @ReactProp(name = "vibrancy", defaultBoolean = true)
    fun setVibrancy(view: LiquidGlassView, value: Boolean) {
        view.setVibrancy(value)
    }

    /**
     * The opacity prop is routed to setGlassOpacity rather than being set here as the view's
     * alpha.
     */
    @ReactProp(name = "opacity", defaultFloat = 1f)
    fun setGlassOpacityProp(view: LiquidGlassView, value: Float) {
        view.setGlassOpacity(value)
    }

    /**
     * Each of the four color-control props resends the full set, taking the other three from the
     * view's current values, so props that arrive one at a time and in any order add up instead of
     * resetting each other.
     */
    @ReactProp(name = "colorControlsEnabled", defaultBoolean = false)
    fun setColorControlsEnabled(view: LiquidGlassView, value: Boolean) {
        view.setColorControls(
            value,
            view.colorBrightnessForProps,
            view.colorContrastForProps,
            view.colorSaturationForProps,
        )
    }

    @ReactProp(name = "brightness", defaultFloat = 0f)
    fun setBrightness(view: LiquidGlassView, value: Float) {
        view.setColorControls(
            view.colorControlsEnabledForProps,
            value,
            view.colorContrastForProps,
            view.colorSaturationForProps,
        )
    }

    @ReactProp(name = "contrast", defaultFloat = 1f)
    fun setContrast(view: LiquidGlassView, value: Float) {
        view.setColorControls(
            view.colorControlsEnabledForProps,
            view.colorBrightnessForProps,
            value,
            view.colorSaturationForProps,
        )
    }

    @ReactProp(name = "saturation", defaultFloat = 1f)
    fun setSaturation(view: LiquidGlassView, value: Float) {
        view.setColorControls(
            view.colorControlsEnabledForProps,
            view.colorBrightnessForProps,
            view.colorContrastForProps,
            value,
        )
    }

    @ReactProp(name = "shadowColor")
    fun setShadowColor(view: LiquidGlassView, value: String?) {
        view.setShadowColor(parseColor(value, Color.BLACK))
    }

    @ReactProp(name = "shadowAlpha", defaultFloat = 1f)
    fun setShadowAlpha(view: LiquidGlassView, value: Float) {
        view.setShadowAlpha(value)
    }

    @ReactProp(name = "shadowOffsetX", defaultFloat = 0f)
    fun setShadowOffsetX(view: LiquidGlassView, value: Float) {
        view.setShadowOffsetXDp(value)
    }

    @ReactProp(name = "shadowOffsetY", defaultFloat = 0f)
    fun setShadowOffsetY(view: LiquidGlassView, value: Float) {
        view.setShadowOffsetYDp(value)
    }

    @ReactProp(name = "shadowRadius", defaultFloat = -1f)
    fun setShadowRadius(view: LiquidGlassView, value: Float) {
        view.setShadowRadiusDp(value)
    }

    @ReactProp(name = "shadowBlendMode")
    fun setShadowBlendMode(view: LiquidGlassView, value: String?) {
        view.setShadowBlendMode(value)
    }

    @ReactProp(name = "blurRadius", defaultFloat = -1f)
    fun setBlurRadius(view: LiquidGlassView, value: Float) {
        view.setBlurRadiusDp(value)
    }

    @ReactProp(name = "refractionHeight", defaultFloat = -1f)
    fun setRefractionHeight(view: LiquidGlassView, value: Float) {
        view.setRefractionHeightDp(value)
    }

    @ReactProp(name = "refractionAmount", defaultFloat = -1f)
    fun setRefractionAmount(view: LiquidGlassView, value: Float) {
        view.setRefractionAmountDp(value)
    }

    @ReactProp(name = "glassAmount", defaultFloat = 0.5f)
    fun setGlassAmount(view: LiquidGlassView, value: Float) {
        view.setGlassAmount(value)
    }

    companion object {
        const val NAME = "LiquidGlassView"
        /**
         * Groups 1 to 3 capture the channels and group 4 the optional alpha. An unmatched group
         * yields an empty string in groupValues, which is why parseColor checks it for emptiness.
         * Both rgb( and rgba( accept three or four numbers.
         */
        private val CSS_RGB = Regex(
            "rgba?\\s*\\(\\s*([0-9.]+)\\s*,\\s*([0-9.]+)\\s*,\\s*([0-9.]+)\\s*(?:,\\s*([0-9.]+)\\s*)?\\)",
            RegexOption.IGNORE_CASE,
        )
    }
}
