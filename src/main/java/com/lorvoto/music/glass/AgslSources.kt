package com.lorvoto.music.glass

/**
 * AGSL programs of LiquidGlassView. Shapes are rounded rectangles of `size` whose corner radii
 * are `cornerRadii` (top-left, top-right, bottom-right, bottom-left); every uniform declared here
 * is one the view sets.
 */
object AgslSources {
    // Signed distance to the rounded rectangle (negative inside) and the outward edge normal.
    private const val SHAPE = """
uniform float2 size;
uniform float4 cornerRadii;

float cornerRadius(float2 p) {
    float2 halfSize = size * 0.5;
    float r = p.x < 0.0 ? (p.y < 0.0 ? cornerRadii.x : cornerRadii.w)
                        : (p.y < 0.0 ? cornerRadii.y : cornerRadii.z);
    return min(r, min(halfSize.x, halfSize.y));
}

float shapeDistance(float2 p) {
    float r = cornerRadius(p);
    float2 q = abs(p) - size * 0.5 + r;
    return min(max(q.x, q.y), 0.0) + length(max(q, 0.0)) - r;
}

float2 edgeNormal(float2 p) {
    float2 q = abs(p) - size * 0.5 + cornerRadius(p);
    float2 n = (q.x > 0.0 && q.y > 0.0) ? normalize(q) : (q.x > q.y ? float2(1.0, 0.0) : float2(0.0, 1.0));
    return float2(p.x < 0.0 ? -n.x : n.x, p.y < 0.0 ? -n.y : n.y);
}
"""

    // Within refractionHeight of the edge the backdrop is sampled displaced along the edge normal
    // by up to refractionAmount, following a round lens profile; depthEffect widens that band
    // toward the middle.
    private const val REFRACTION = """
uniform shader content;
uniform float2 offset;
uniform float refractionHeight;
uniform float refractionAmount;
uniform float depthEffect;
$SHAPE
float2 displacement(float2 fragCoord) {
    float2 p = fragCoord + offset - size * 0.5;
    float depth = -shapeDistance(p);
    float band = refractionHeight * (1.0 + depthEffect);
    if (depth < 0.0 || band <= 0.0 || depth >= band) return float2(0.0);
    float t = 1.0 - depth / band;
    return edgeNormal(p) * refractionAmount * (1.0 - sqrt(1.0 - t * t));
}
"""

    private const val HIGHLIGHT_LIGHT = """
uniform float angle;
uniform float falloff;
$SHAPE
float rimLight(float2 coord) {
    float2 light = float2(cos(angle), -sin(angle));
    return pow(abs(dot(edgeNormal(coord - size * 0.5), light)), max(falloff, 0.001));
}
"""

    fun refractionSource(): String = """
$REFRACTION
half4 main(float2 fragCoord) {
    return content.eval(fragCoord + displacement(fragCoord));
}
"""

    /** The refraction with the colour channels split apart by chromaticAberration. */
    fun depthRefractionSource(): String = """
uniform float chromaticAberration;
$REFRACTION
half4 main(float2 fragCoord) {
    float2 d = displacement(fragCoord);
    half4 base = content.eval(fragCoord + d);
    half red = content.eval(fragCoord + d * (1.0 + chromaticAberration)).r;
    half blue = content.eval(fragCoord + d * (1.0 - chromaticAberration)).b;
    return half4(red, base.g, blue, base.a);
}
"""

    /** The rim lit from `angle` in `color`, sharper with a larger `falloff`. */
    fun highlightSource(): String = """
layout(color) uniform half4 color;
$HIGHLIGHT_LIGHT
half4 main(float2 coord) {
    return color * half(rimLight(coord));
}
"""

    /** The ambient white rim light: a soft base all around, brighter facing `angle`. */
    fun tabsHighlightSource(): String = """
$HIGHLIGHT_LIGHT
half4 main(float2 coord) {
    return half4(half(mix(0.35, 1.0, rimLight(coord))));
}
"""
}
