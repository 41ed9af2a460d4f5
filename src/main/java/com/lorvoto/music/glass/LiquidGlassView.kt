/*
 * Draws a rounded glass panel that shows the content behind it blurred, color-adjusted and, where
 * the platform allows, refracted. When an ancestor GlassBackdropHost offers a RenderNode on API 29
 * or later, the view re-records that node, shifted by its offset in the host, into its own padded
 * RenderNode. It then attaches a cached RenderEffect chain and layers shadow, tint, highlight and
 * inner shadow around it. Without such a host it draws a bitmap loaded from srcUri, cropped to
 * fill, plus tint and a gradient edge. Bitmaps load on one shared background thread, and a token
 * counter makes sure only the newest request is applied. Failures while building effects or
 * shaders clear the shared FeatureFlags switches, so later draws skip those stages.
 */
package com.lorvoto.music.glass

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LruCache
import android.view.View
import android.view.ViewParent
import com.lorvoto.music.glass.FeatureFlags.INSTANCE as FeatureFlags
import com.lorvoto.music.glass.RenderNodeFactory.createRenderNode
import java.io.FileInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * The drawGlass(Canvas) override further down is not declared by View, so it comes through
 * CanvasDrawer. The host reaches the glass through that method while this view's own draw is
 * skipped.
 */
class LiquidGlassView(context: Context) :
    View(context),
    CanvasDrawer
{
    // Lazily created node for the blurred outer shadow in the matchReferenceOptics branch of
    // drawShadow. It is reused on every frame.
    private var tabsShadowNode: RenderNode? = null

    companion object {
        /**
         * One daemon thread is shared by all instances, so backdrop loads run one at a time in
         * submission order and never keep the process alive.
         */
        private val ioExecutor = java.util.concurrent.Executors.newSingleThreadExecutor { r ->
            Thread(r, "liquid-glass-io").apply { isDaemon = true }
        }
        /**
         * Load results are posted here so that every write to view state happens on the main
         * thread.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
        /**
         * Holds at most 8 decoded bitmaps, keyed by the exact uri string and shared across all
         * instances. The default sizeOf counts each entry as 1, so size in bytes is not limited.
         */
        private val bitmapCache = LruCache<String, Bitmap>(8)

        /**
         * Draws [glass]'s refracted glass for a [w]×[h] strip whose backdrop is [source] at
         * ([locX], [locY]), placed at ([x], [y]) in [canvas] and composited at [alpha] through
         * [paint] (a plain layer when null).
         */
        @JvmStatic
        fun drawRefracted(
            glass: LiquidGlassView, canvas: Canvas, source: RenderNode, w: Int, h: Int,
            locX: Float, locY: Float, x: Float, y: Float, alpha: Int, paint: Paint?,
        ) {
            // An empty strip would make an empty layer, so nothing is drawn.
            if (w <= 0 || h <= 0) return
            val save = canvas.save()
            canvas.translate(x, y)
            // Copies the caller's paint so the caller's alpha is left alone. The alpha argument
            // always wins over whatever alpha the copy carried.
            val layerPaint = (paint?.let { Paint(it) } ?: Paint()).apply { this.alpha = alpha }
            // The layer is bounded to the w×h strip, so any shadow that drawLiquidGlass paints
            // outside the strip is cut off here.
            canvas.saveLayer(0f, 0f, w.toFloat(), h.toFloat(), layerPaint)
            glass.drawLiquidGlass(canvas, source, w, h, locX, locY)
            // Restoring to the first save pops both the layer, which composites it at the given
            // alpha, and the translate.
            canvas.restoreToCount(save)
        }
    }

    private var colorControlsEnabled = false
    private var colorBrightness = 0f
    private var colorContrast = 1f
    private var colorSaturation = 1f
    private var glassOpacity = 1f
    private var highlightColor = Color.WHITE
    private var plainHighlight: Boolean = false
    // Kept in radians, default π/4 (45°). setHighlightAngle converts from degrees.
    private var highlightAngle: Float = Math.PI.toFloat() / 4f
    private var highlightFalloff: Float = 1f
    private var shadowBlendMode = PorterDuff.Mode.SRC_OVER
    private var ambientHighlight: Boolean = false
    // Null selects a per-path default: 1dp in drawHighlight, drawAmbientHighlight and
    // drawDockFrost, and 0.5dp in drawTabsHighlight.
    private var highlightWidthDp: Float? = null
    // Null selects 0.5dp in the shader stroke, no blur in drawAmbientHighlight and 0.25dp in
    // drawTabsHighlight.
    private var highlightBlurDp: Float? = null
    private var highlightAlpha = 1f
    private var highlightIntensity: Float = 1f
    private var shadowRadius = 0f
    private var shadowOffsetX = 0f
    private var shadowOffsetY = 0f
    private var shadowAlpha = 1f

    private var srcUri: String? = null
    private var backdropBitmap: Bitmap? = null
    // Bumped by every loadBackdrop call and on detach. A background result is applied only if the
    // counter still matches the value it started with.
    private var loadToken = 0
    // Set on detach so that the next attach repeats the load for the current srcUri.
    private var reloadOnAttach = false

    private var liquidGlassNode: RenderNode? = null
    private var innerShadowNode: RenderNode? = null
    private var refractionShader: RuntimeShader? = null
    // Records which boolean the cached refraction shader was compiled for. createRenderEffect
    // passes chromaticAberration as that boolean.
    private var refractionShaderIsDepth: Boolean? = null
    private var highlightShader: RuntimeShader? = null
    // Effect last built by createRenderEffect. It is returned unchanged while the computed key
    // equals lastRenderKey, and it may be null.
    private var cachedRenderEffect: RenderEffect? = null
    private var tabsHighlightShader: RuntimeShader? = null
    private var tabsHighlightNode: RenderNode? = null
    private var dockFrostNode: RenderNode? = null
    // Long.MIN_VALUE acts as "no key yet". Setters that write it force createRenderEffect to
    // rebuild on the next draw.
    private var lastRenderKey = Long.MIN_VALUE
    // Switches shadow, highlight, depth and chromatic-aberration values to the alternate settings
    // used in drawShadow, drawHighlight, createRenderEffect and drawDockFrost.
    internal var matchReferenceOptics = false

    // Set only by drawWithScale and kept afterwards, so later drawLiquidGlass calls from drawGlass
    // or drawRefracted still use the last scale given.
    private var backdropScaleX = 1f
    private var backdropScaleY = 1f

    // Starts at -1 so the first drawDockFrost always attaches its blur effect.
    private var lastFrostRadius = -1f
    // Range 0..1. It scales the tint alpha and, when the refraction sizes are unset, the default
    // 24dp refraction height and amount.
    private var glassAmount = 0.5f
    private var tintColor = Color.WHITE
    private var depthEffect = true
    private var chromaticAberration = true
    private var vibrancy = true
    private var blurTileMode = Shader.TileMode.CLAMP
    private var borderRadiusDp = 0f
    private var refractionHeightDp: Float? = null
    private var refractionAmountDp: Float? = null
    private var blurRadiusDp: Float? = null

    private var innerShadowEnabled = false
    private var innerShadowRadius = 0f
    private var innerShadowOffsetX = 0f
    private var innerShadowOffsetY = 0f
    // Color actually drawn by drawInnerShadow. innerShadowColor keeps the RGB source and
    // innerShadowAlpha the alpha, and each of their setters rebuilds this value from the other.
    private var innerShadowArgb = Color.BLACK
    private var innerShadowAlpha = 1f
    private var innerShadowColor = Color.BLACK
    private var innerShadowBlendMode = PorterDuff.Mode.SRC_OVER

    private var shadowColor = Color.BLACK

    // Read-only views of the color-control state for code in the same module.
    internal val colorBrightnessForProps: Float get() = colorBrightness
    internal val colorContrastForProps: Float get() = colorContrast
    internal val colorControlsEnabledForProps: Boolean get() = colorControlsEnabled
    internal val colorSaturationForProps: Float get() = colorSaturation

    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }
    private val tintPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Raises saturation by 1.5× and forms the innermost stage of the RenderEffect chain when
    // vibrancy is on.
    private val vibrancyFilter = ColorMatrixColorFilter(
        ColorMatrix().apply { setSaturation(1.5f) }
    )

    // Raises saturation by 1.35×, applied only to the bitmap drawn by the fallback drawGlass.
    private val backdropPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        val cm = ColorMatrix().apply { setSaturation(1.35f) }
        colorFilter = ColorMatrixColorFilter(cm)
    }
    // Shared by the shader stroke and drawTabsHighlight, which overwrite its shader, width, alpha
    // and filters before each use.
    private val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD)
    }

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }

    private val innerShadowFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val highlightStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }

    // CLEAR erases pixels. drawInnerShadow uses it to punch the shifted shape out of its fill.
    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

// Scratch objects reused by every draw call. buildClipPath rewrites clipPath, and getOffsetInHost
// writes the host offset into pointBuffer.
private val clipPath = Path()
    private val rectF = RectF()
    private val pointBuffer = FloatArray(2)

    init {
        // Clears the will-not-draw flag so that onDraw is called for this view.
        setWillNotDraw(false)
    }

    // Multiplies the alpha of every View ancestor up to, but not including, the nearest
    // GlassBackdropHost. With no host, the walk reaches the root.
    private val parentAlpha: Float
        get() {
            var alpha = 1f
            var p = parent
            while (p != null && p !is GlassBackdropHost) {
                if (p is View) alpha *= p.alpha
                p = p.parent
            }
            return alpha
        }

    // True if any ancestor, at any depth, is a DockedPageFrame. onDraw uses it to pick its branch.
    private fun hasGlassParent(): Boolean {
        var p: ViewParent? = parent
        while (p != null) {
            if (p is DockedPageFrame) return true
            p = p.parent
        }
        return false
    }

    // An equal value, including null to null, is ignored, so re-sending the same uri starts no new
    // load.
    fun setSrcUri(uri: String?) {
        if (srcUri == uri) return
        srcUri = uri
        loadBackdrop(uri)
    }

    // The call is skipped only when all four values match. Because these values feed the effect
    // key, the key is reset to rebuild the chain.
    fun setColorControls(enabled: Boolean, brightness: Float, contrast: Float, saturation: Float) {
        if (colorControlsEnabled == enabled && colorBrightness == brightness && colorContrast == contrast && colorSaturation == saturation) return
        colorControlsEnabled = enabled
        colorBrightness = brightness
        colorContrast = contrast
        colorSaturation = saturation
        lastRenderKey = Long.MIN_VALUE
        invalidate()
    }

    // Converts dp to pixels with the display density and takes alpha from the color itself. For
    // example, color alpha 128 gives 128/255 ≈ 0.502. A radius of 0 or less clamps to 0 and turns
    // the inner shadow off.
    fun setInnerShadow(radiusDp: Float, offsetXDp: Float, offsetYDp: Float, color: Int) {
        val density = resources.displayMetrics.density
        innerShadowRadius = max(0f, radiusDp * density)
        innerShadowOffsetX = offsetXDp * density
        innerShadowOffsetY = offsetYDp * density
        innerShadowArgb = color
        innerShadowColor = color
        innerShadowAlpha = Color.alpha(color) / 255f
        innerShadowEnabled = innerShadowRadius > 0f
        invalidate()
    }

    // The color's own alpha byte still multiplies with the clamped alpha at draw time in
    // drawShadow.
    fun setShadow(radiusDp: Float, offsetXDp: Float, offsetYDp: Float, color: Int, alpha: Float) {
        val density = resources.displayMetrics.density
        shadowRadius = max(0f, radiusDp * density)
        shadowOffsetX = offsetXDp * density
        shadowOffsetY = offsetYDp * density
        shadowColor = color
        shadowAlpha = alpha.coerceIn(0f, 1f)
        invalidate()
    }

    // NaN or negative input becomes null, which selects the 8dp default. Zero is kept and gives
    // bgRadius 0, so no blur stage is added.
    fun setBlurRadiusDp(dp: Float) {
        val value = if (!dp.isNaN() && dp >= 0f) dp else null
        if (blurRadiusDp == value) return
        blurRadiusDp = value
        lastRenderKey = Long.MIN_VALUE
        invalidate()
    }

    // Any other string, including null, selects CLAMP.
    fun setBlurTileMode(mode: String?) {
        val tileMode = when (mode) {
            "decal" -> Shader.TileMode.DECAL
            "repeat" -> Shader.TileMode.REPEAT
            "mirror" -> Shader.TileMode.MIRROR
            else -> Shader.TileMode.CLAMP
        }
        if (blurTileMode == tileMode) return
        blurTileMode = tileMode
        lastRenderKey = Long.MIN_VALUE
        invalidate()
    }

    // The key is not reset here, but the corner radius enters the effect key as whole pixels, so
    // the key changes once the pixel radius crosses an integer.
    fun setBorderRadiusDp(dp: Float) {
        if (borderRadiusDp == dp) return
        borderRadiusDp = dp
        invalidate()
    }

    fun setChromaticAberration(enabled: Boolean) {
        if (chromaticAberration == enabled) return
        chromaticAberration = enabled
        lastRenderKey = Long.MIN_VALUE
        invalidate()
    }

    fun setDepthEffect(enabled: Boolean) {
        if (depthEffect == enabled) return
        depthEffect = enabled
        lastRenderKey = Long.MIN_VALUE
        invalidate()
    }

    // Clamped to 0..1. It reaches the effect key as refractionIntensity, so no explicit key reset
    // is needed.
    fun setGlassAmount(amount: Float) {
        val value = amount.coerceIn(0f, 1f)
        if (glassAmount == value) return
        glassAmount = value
        invalidate()
    }

    fun setGlassOpacity(opacity: Float) {
        val value = opacity.coerceIn(0f, 1f)
        if (glassOpacity == value) return
        glassOpacity = value
        invalidate()
    }

    // Unlike most setters, there is no equality check, so every call invalidates.
    fun setHighlightAlpha(alpha: Float) {
        highlightAlpha = alpha.coerceIn(0f, 1f)
        invalidate()
    }

    // For example, 90° becomes about 1.5708 rad. The equality check compares after conversion.
    fun setHighlightAngle(degrees: Float) {
        val radians = Math.toRadians(degrees.toDouble()).toFloat()
        if (highlightAngle == radians) return
        highlightAngle = radians
        invalidate()
    }

    // Negative input becomes null (the per-path default). Zero is kept and turns off the blur in
    // the shader and ambient strokes.
    fun setHighlightBlurDp(dp: Float) {
        highlightBlurDp = if (dp >= 0f) dp else null
        invalidate()
    }

    fun setHighlightColor(color: Int) {
        if (highlightColor == color) return
        highlightColor = color
        invalidate()
    }

    fun setHighlightFalloff(falloff: Float) {
        if (highlightFalloff == falloff) return
        highlightFalloff = falloff
        invalidate()
    }

    fun setHighlightIntensity(intensity: Float) {
        highlightIntensity = intensity.coerceIn(0f, 1f)
        invalidate()
    }

    // The two flags are exclusive. Any other string, including null, clears both and selects the
    // shader or gradient stroke in drawHighlight.
    fun setHighlightStyle(style: String?) {
        val ambient = style == "ambient"
        val plain = style == "plain"
        if (ambientHighlight == ambient && plainHighlight == plain) return
        ambientHighlight = ambient
        plainHighlight = plain
        invalidate()
    }

    // Zero or negative becomes null, which falls back to the default width rather than hiding the
    // stroke.
    fun setHighlightWidthDp(dp: Float) {
        highlightWidthDp = if (dp > 0f) dp else null
        invalidate()
    }

    // Rebuilds the drawn color from the stored RGB. For example, 0.5 gives 127.5, which truncates
    // to 127.
    fun setInnerShadowAlpha(alpha: Float) {
        innerShadowAlpha = alpha.coerceIn(0f, 1f)
        innerShadowArgb = Color.argb(
            (innerShadowAlpha * 255f).toInt().coerceIn(0, 255),
            Color.red(innerShadowColor), Color.green(innerShadowColor), Color.blue(innerShadowColor)
        )
        invalidate()
    }

    // "plus" maps to ADD. Anything else, including null, means SRC_OVER.
    fun setInnerShadowBlendMode(mode: String?) {
        val blendMode = when (mode) {
            "multiply" -> PorterDuff.Mode.MULTIPLY
            "plus" -> PorterDuff.Mode.ADD
            "screen" -> PorterDuff.Mode.SCREEN
            else -> PorterDuff.Mode.SRC_OVER
        }
        if (innerShadowBlendMode == blendMode) return
        innerShadowBlendMode = blendMode
        invalidate()
    }

    // Alpha comes from innerShadowAlpha, not from this color's alpha byte, unlike setInnerShadow,
    // which reads it from the color.
    fun setInnerShadowColor(color: Int) {
        innerShadowColor = color
        innerShadowArgb = Color.argb(
            (innerShadowAlpha * 255f).toInt().coerceIn(0, 255),
            Color.red(color), Color.green(color), Color.blue(color)
        )
        invalidate()
    }

    fun setInnerShadowOffsetXDp(dp: Float) {
        innerShadowOffsetX = dp * resources.displayMetrics.density
        invalidate()
    }

    fun setInnerShadowOffsetYDp(dp: Float) {
        innerShadowOffsetY = dp * resources.displayMetrics.density
        invalidate()
    }

    // Shares the enable rule with setInnerShadow, and is one of the two calls that switch the
    // shadow back on after drawInnerShadow turned it off on failure.
    fun setInnerShadowRadiusDp(dp: Float) {
        innerShadowRadius = max(0f, dp * resources.displayMetrics.density)
        innerShadowEnabled = innerShadowRadius > 0f
        invalidate()
    }

    // Same NaN and negative rule as the blur radius. Null selects 24dp × glassAmount in
    // drawLiquidGlass.
    fun setRefractionAmountDp(dp: Float) {
        val value = if (!dp.isNaN() && dp >= 0f) dp else null
        if (refractionAmountDp == value) return
        refractionAmountDp = value
        lastRenderKey = Long.MIN_VALUE
        invalidate()
    }

    fun setRefractionHeightDp(dp: Float) {
        val value = if (!dp.isNaN() && dp >= 0f) dp else null
        if (refractionHeightDp == value) return
        refractionHeightDp = value
        lastRenderKey = Long.MIN_VALUE
        invalidate()
    }

    fun setShadowAlpha(alpha: Float) {
        shadowAlpha = alpha.coerceIn(0f, 1f)
        invalidate()
    }

    fun setShadowBlendMode(mode: String?) {
        val blendMode = when (mode) {
            "multiply" -> PorterDuff.Mode.MULTIPLY
            "plus" -> PorterDuff.Mode.ADD
            "screen" -> PorterDuff.Mode.SCREEN
            else -> PorterDuff.Mode.SRC_OVER
        }
        if (shadowBlendMode == blendMode) return
        shadowBlendMode = blendMode
        invalidate()
    }

    fun setShadowColor(color: Int) {
        shadowColor = color
        invalidate()
    }

    fun setShadowOffsetXDp(dp: Float) {
        shadowOffsetX = dp * resources.displayMetrics.density
        invalidate()
    }

    fun setShadowOffsetYDp(dp: Float) {
        shadowOffsetY = dp * resources.displayMetrics.density
        invalidate()
    }

    // A radius of 0 makes drawShadow return at once.
    fun setShadowRadiusDp(dp: Float) {
        shadowRadius = max(0f, dp * resources.displayMetrics.density)
        invalidate()
    }

    fun setTintColor(color: Int) {
        if (tintColor == color) return
        tintColor = color
        invalidate()
    }

    fun setVibrancy(enabled: Boolean) {
        if (vibrancy == enabled) return
        vibrancy = enabled
        lastRenderKey = Long.MIN_VALUE
        invalidate()
    }

    // The token is bumped before any branch, so an empty uri or a cache hit also discards any load
    // still in flight. A cache hit is applied synchronously. A miss decodes on ioExecutor and
    // posts the result back, and that result is dropped if another request came first or decoding
    // gave null. Failed loads are never cached, so a later request tries again.
    private fun loadBackdrop(uri: String?) {
        val token = ++loadToken
        if (uri.isNullOrEmpty()) {
            backdropBitmap = null
            invalidate()
            return
        }
        bitmapCache.get(uri)?.let {
            backdropBitmap = it
            invalidate()
            return
        }
        ioExecutor.execute {
            val bmp = try { loadBitmap(uri) } catch (e: Exception) {
                Log.w("LiquidGlassView", "failed to load backdrop: $uri", e); null
            }
            mainHandler.post {
                if (token != loadToken || bmp == null) return@post
                bitmapCache.put(uri, bmp)
                backdropBitmap = bmp
                invalidate()
            }
        }
    }

    // Chooses the stream by a case-insensitive scheme prefix. Anything without http, https, file
    // or content is opened as a plain file path. decodeStream yields null for data it cannot
    // decode, and use closes the stream on every exit.
    private fun loadBitmap(uri: String): Bitmap? {
        val lower = uri.lowercase()
            val input: InputStream? = when {
            lower.startsWith("http://") || lower.startsWith("https://") -> {
                val conn = URL(uri).openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000
                conn.instanceFollowRedirects = true
                // Reading responseCode sends the request. Any status outside 200..299 yields null.
                if (conn.responseCode !in 200..299) { conn.disconnect(); return null }
                conn.inputStream
            }
            lower.startsWith("file://") -> FileInputStream(Uri.parse(uri).path!!)
            lower.startsWith("content://") -> context.contentResolver.openInputStream(Uri.parse(uri))
            else -> FileInputStream(uri)
        }
        input?.use { return BitmapFactory.decodeStream(it) }
        return null
    }

    // Without a host, a host render node or API 29, it falls back to the bitmap drawing plus
    // children. Otherwise it draws in host coordinates inside one ancestor-alpha layer: dock frost
    // first, then the refracted glass, then children on top. Either glass stage may be skipped by
    // its FloatingTabBar check, and only children then remain.
    override fun drawGlass(canvas: android.graphics.Canvas) {
        val w = width; val h = height
        if (w <= 0 || h <= 0) return
        val host = findGlassParent()
        val sourceRn = host?.renderNode
        if (host == null || sourceRn == null || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            drawGlass(canvas, w, h)
            super.dispatchDraw(canvas)
            return
        }
        // Fills pointBuffer with this view's x and y inside the host, used both to place the
        // drawing and to line up the backdrop.
        host.getOffsetInHost(this, pointBuffer)
        val locX = pointBuffer[0]
        val locY = pointBuffer[1]
        val glassSave = canvas.save()
        canvas.translate(locX, locY)
        val pa = parentAlpha
        // Alpha of ancestors between this view and the host is applied as one layer. Parents at
        // 0.5 and 0.8 give 0.4, or 102 of 255. Near-opaque values skip the layer. The layer is
        // unbounded, so the shadow drawn outside the view's rectangle stays.
        val glassLayer = if (pa < 0.999f) canvas.saveLayerAlpha(
            null, (pa * 255f).toInt().coerceIn(0, 255)
        ) else -1
        if (FloatingTabBar.isDockAnimating(this)) {
            drawDockFrost(canvas, sourceRn, w, h, locX, locY)
        }
        if (FloatingTabBar.isTouchAllowed(this)) {
            drawLiquidGlass(canvas, sourceRn, w, h, locX, locY)
        }
        // Children draw inside the alpha layer, so they fade with the ancestors as well.
        super.dispatchDraw(canvas)
        if (glassLayer >= 0) canvas.restoreToCount(glassLayer)
        canvas.restoreToCount(glassSave)
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Children are not drawn while GlassBackdropHost is recording.
        if (GlassBackdropHost.isRecording()) return
        super.dispatchDraw(canvas)
    }

    override fun draw(canvas: android.graphics.Canvas) {
        val host = findGlassParent()
        // When the host can record render nodes, normal drawing is skipped and the content arrives
        // through drawGlass.
        if (host != null && host.renderNode != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) return
        super.draw(canvas)
    }

    override fun invalidate() {
        super.invalidate()
        // The host is invalidated too, because it draws this view's glass through drawGlass.
        findGlassParent()?.invalidate()
    }

    // Nearest GlassBackdropHost ancestor, or null when detached or when there is none.
    private fun findGlassParent(): GlassBackdropHost? {
        var p = parent
        while (p != null) {
            if (p is GlassBackdropHost) return p
            p = p.parent
        }
        return null
    }

    // Forces createRenderEffect to rebuild, since the padded sizes and shader size uniform depend
    // on width and height.
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        lastRenderKey = Long.MIN_VALUE
    }

    // Registers with the host. This pairs with removeGlass in onDetachedFromWindow.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        findGlassParent()?.addGlass(this)
        // The load the last detach discarded starts again, since the uri prop is not set anew. A
        // bitmap already cached comes back at once.
        if (reloadOnAttach) { reloadOnAttach = false; loadBackdrop(srcUri) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        findGlassParent()?.removeGlass(this)
        // Bumping the token on detach discards any load still in flight; attach starts it again.
        loadToken++
        reloadOnAttach = true
    }

    // Decision table: while the host records, nothing is drawn. Under a DockedPageFrame with a
    // render-node host, the refracted backdrop is drawn. Under a DockedPageFrame without one, the
    // bitmap fallback is drawn. Anywhere else, the bitmap fallback is drawn only when no
    // render-node host exists.
    override fun onDraw(canvas: Canvas) {
        if (GlassBackdropHost.isRecording()) return
        val w = width; val h = height
        if (w <= 0 || h <= 0) return
        val host = findGlassParent()
        val hasRn = host != null && host.renderNode != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
        // Under a DockedPageFrame the glass is drawn here. Otherwise, with a render-node host,
        // onDraw draws nothing and drawGlass covers it.
        if (hasGlassParent()) {
            if (hasRn) {
                drawParentBackdrop(canvas)
                return
            }
            drawGlass(canvas, w, h)
            return
        }
        if (hasRn) return
        drawGlass(canvas, w, h)
    }

    // Zero or negative dp gives 0. For example, 12dp at density 2.75 gives 33px.
    private val borderRadiusPx: Float
        get() = if (borderRadiusDp > 0f) borderRadiusDp * resources.displayMetrics.density else 0f


    // Stores the backdrop scale before drawing. Render-node drawing also needs a
    // hardware-accelerated canvas, and otherwise the bitmap fallback is used.
    fun drawWithScale(canvas: Canvas, rn: RenderNode?, w: Int, h: Int, locX: Float, locY: Float, scaleX: Float = 1f, scaleY: Float = 1f) {
        if (w <= 0 || h <= 0) return
        backdropScaleX = scaleX; backdropScaleY = scaleY
        if (rn != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && canvas.isHardwareAccelerated) {
            drawLiquidGlass(canvas, rn, w, h, locX, locY)
        } else {
            drawGlass(canvas, w, h)
        }
    }

    // Draws at the canvas origin without a translate, unlike drawGlass, which first moves the
    // canvas to the offset.
    private fun drawParentBackdrop(canvas: Canvas) {
        val host = findGlassParent() ?: return
        val sourceRn = host.renderNode ?: return
        host.getOffsetInHost(this, pointBuffer)
        // Location is truncated to whole pixels here, unlike drawGlass, which uses the raw floats.
        drawLiquidGlass(canvas, sourceRn, width, height, pointBuffer[0].toInt().toFloat(), pointBuffer[1].toInt().toFloat())
        return
    }

    // Pads the node by the larger blur or refraction size, capped at half the short side, so the
    // effects have pixels beyond the edge. Example: density 3, blur unset, refraction unset and
    // glassAmount 0.5 give bgRadius 24 and edgeBlurRadius 36. For a 300×60 view the cap is 30, so
    // pad is 30 and the node spans -30..330 × -30..90. The drawing order is shadow, clipped glass,
    // tint, highlight, then inner shadow.
    private fun drawLiquidGlass(canvas: Canvas, sourceRn: RenderNode, w: Int, h: Int, locX: Float, locY: Float) {
        val density = resources.displayMetrics.density
        val shapeAmount = glassAmount.coerceIn(0f, 1f)
        val cornerRadius = borderRadiusPx.coerceAtMost(min(w, h) / 2f)

        val bgRadius = (blurRadiusDp ?: 8f) * density
        val edgeBlurRadius = (refractionHeightDp?.let { it * density } ?: 24f * density * shapeAmount)
        val edgeRadius = (refractionAmountDp?.let { it * density } ?: 24f * density * shapeAmount)
        val pad = ceil(min(
            max(bgRadius, edgeBlurRadius),
            max(min(w, h) / 2f, 1f))).toInt()
        val wf = w.toFloat(); val hf = h.toFloat()

        val rn = liquidGlassNode ?: createRenderNode("liquid-glass").also { liquidGlassNode = it }
        rn.setPosition(-pad, -pad, w + pad, h + pad)
        val rc = rn.beginRecording(w + pad * 2, h + pad * 2)
        try {
            rc.translate(pad.toFloat(), pad.toFloat())
            // The translate by pad, then scale, then translate by -loc maps the host point (locX,
            // locY) to this view's origin, then scales by 1/backdropScale about the view centre.
            // For example, scaleX 2 shows the backdrop at half width.
            rc.scale(1f / backdropScaleX, 1f / backdropScaleY, wf / 2f, hf / 2f)
            rc.translate(-locX, -locY)
            rc.drawRenderNode(sourceRn)
        } finally { rn.endRecording() }
        // The effect covers the padded node, so blur and refraction can sample the margin instead
        // of empty pixels.
        applyRenderEffect(rn, w + pad * 2, h + pad * 2, w, h, pad.toFloat(), cornerRadius, shapeAmount, bgRadius, edgeBlurRadius, edgeRadius)

        // Drawn first and unclipped, so the glass paints over its inner part.
        drawShadow(canvas, w, h, cornerRadius)

        buildClipPath(w, h, cornerRadius)
        val sc = canvas.save()
        canvas.clipPath(clipPath)
        // For example, opacity 0.6 gives a layer alpha of 153. Values near 1 skip the extra layer.
        val offLayer = if (glassOpacity < 0.999f) canvas.saveLayerAlpha(0f, 0f, wf, hf, (glassOpacity * 255f).toInt().coerceIn(0, 255)) else -1
        canvas.drawRenderNode(rn)
        if (offLayer >= 0) canvas.restoreToCount(offLayer)
        canvas.restoreToCount(sc)

        drawTint(canvas, w, h, cornerRadius, shapeAmount)
        drawHighlight(canvas, w, h, cornerRadius, density)
        drawInnerShadow(canvas, w, h, cornerRadius)
    }

    // Does nothing below API 31. A null effect from createRenderEffect is set as well, which
    // clears any earlier effect on the node.
    private fun applyRenderEffect(rn: RenderNode, innerW: Int, innerH: Int, w: Int, h: Int, pad: Float, cornerRadius: Float, refractionIntensity: Float, bgRadius: Float, edgeBlurRadius: Float, edgeRadius: Float) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) return
        val effect = createRenderEffect(innerW, innerH, w, h, pad, cornerRadius, refractionIntensity, bgRadius, edgeBlurRadius, edgeRadius)
        try { rn.setRenderEffect(effect) } catch (e: Throwable) {
            Log.w("LiquidGlassView", "setRenderEffect 失败，永久关闭 RenderEffect", e)
            // FeatureFlags is shared, so one failure turns off RenderEffect for every view that
            // checks renderEffectEnabled, not just this one.
            FeatureFlags.renderEffectEnabled = false
            try { rn.setRenderEffect(null) } catch (_: Throwable) {}
        }
    }

    private fun createRenderEffect(innerW: Int, innerH: Int, w: Int, h: Int, pad: Float, cornerRadius: Float, refractionIntensity: Float, bgRadius: Float, edgeBlurRadius: Float, edgeRadius: Float): RenderEffect? {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S || !FeatureFlags.renderEffectEnabled) return null
        val prime = 31L
        // A base-31 polynomial over every input of the effect chain. Floats are scaled by 1000 or
        // 100 and truncated, and pad and corner radius enter as whole pixels. So changes below
        // 0.001 in intensity or color controls, below 0.01px in radii, or within the same whole
        // pixel reuse the cached effect.
        val key = (((((((((((((((((innerW.toLong() * prime + innerH) * prime + w) * prime + h) * prime + pad.toLong()) * prime + cornerRadius.toLong()) * prime + (refractionIntensity * 1000).toLong()) * prime + (bgRadius * 100).toLong()) * prime + (edgeBlurRadius * 100).toLong()) * prime + (edgeRadius * 100).toLong()) * prime + (if (depthEffect) 1 else 0)) * prime + (if (chromaticAberration) 1 else 0)) * prime + (if (colorControlsEnabled) 1 else 0)) * prime + (colorBrightness * 1000).toLong()) * prime + (colorContrast * 1000).toLong()) * prime + (colorSaturation * 1000).toLong()) * prime + (if (vibrancy) 1 else 0)) * prime + blurTileMode.ordinal) * prime + (if (matchReferenceOptics) 1 else 0)
        if (key == lastRenderKey) return cachedRenderEffect

        // Chain order, from inner to outer: vibrancy, then color controls, then blur, then the
        // refraction shader. Each createXxx(…, layer) call applies the new stage to the output of
        // the earlier one.
        var layer: RenderEffect? = null
        try {
        if (vibrancy) {
            layer = try { RenderEffect.createColorFilterEffect(vibrancyFilter) } catch (e: Throwable) {
                Log.w("LiquidGlassView", "vibrancy 不可用，跳过", e); null
            }
        }
        if (colorControlsEnabled) {
            try {
                val cm = createColorControlsFilter()
                layer = if (layer != null) RenderEffect.createColorFilterEffect(cm, layer)
                else RenderEffect.createColorFilterEffect(cm)
            } catch (e: Throwable) { Log.w("LiquidGlassView", "colorControls 不可用，跳过", e) }
        }
        if (bgRadius > 0f) {
            layer = if (layer != null) RenderEffect.createBlurEffect(bgRadius, bgRadius, layer, blurTileMode)
            else RenderEffect.createBlurEffect(bgRadius, bgRadius, blurTileMode)
        }
        } catch (e: Throwable) {
            Log.w("LiquidGlassView", "BlurEffect 不可用，永久关闭 RenderEffect", e)
            FeatureFlags.renderEffectEnabled = false
            cachedRenderEffect = null; lastRenderKey = key; return null
        }

        // Refraction needs API 33, positive intensity and sizes, and the shared shader switch.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU && refractionIntensity > 0f && edgeBlurRadius > 0f && edgeRadius > 0f && FeatureFlags.refractionShaderEnabled) {
            val shader = getRefractionShader(chromaticAberration)
            if (shader != null) {
                try {
                    shader.setFloatUniform("size", w.toFloat(), h.toFloat())
                    // The node's content is shifted by pad, so the offset maps shader coordinates
                    // back to view coordinates.
                    shader.setFloatUniform("offset", -pad, -pad)
                    shader.setFloatUniform("cornerRadii", cornerRadius, cornerRadius, cornerRadius, cornerRadius)
                    shader.setFloatUniform("refractionHeight", edgeBlurRadius)
                    shader.setFloatUniform("refractionAmount", -edgeRadius)
                    // Depth strength is 1.0 with matchReferenceOptics, 0.25 otherwise, and 0 when
                    // depth is off.
                    shader.setFloatUniform("depthEffect",
                        if (depthEffect) (if (matchReferenceOptics) 1.0f else 0.25f) else 0f
                    )
                    if (chromaticAberration) {
                        // For example, glassAmount 0.5 gives 0.5 × 0.15 = 0.075. It is set only
                        // for the shader compiled with true.
                        shader.setFloatUniform("chromaticAberration",
                            if (matchReferenceOptics) 1.0f else refractionIntensity * 0.15f
                        )
                    }
                    val chain = RenderEffect.createRuntimeShaderEffect(shader, "content")
                    // createChainEffect(outer, inner) runs the inner effect first, so refraction
                    // bends the already blurred and color-adjusted content.
                    layer = if (layer != null) RenderEffect.createChainEffect(chain, layer) else chain
                } catch (e: Throwable) {
                    Log.w("LiquidGlassView", "折射效果构造失败，永久关闭 AGSL 折射", e)
                    FeatureFlags.refractionShaderEnabled = false
                }
            }
        }

        cachedRenderEffect = layer
        lastRenderKey = key
        return layer
    }

    // Rewinds and refills the shared path. Each caller rebuilds it right before clipping, because
    // other draw steps overwrite it.
    private fun buildClipPath(w: Int, h: Int, cornerRadius: Float) {
        rectF.set(0f, 0f, w.toFloat(), h.toFloat())
        clipPath.rewind()
        clipPath.addRoundRect(rectF, cornerRadius, cornerRadius, Path.Direction.CW)
    }

// The matchReferenceOptics branch records the offset shape into a padded node, blurs it with DECAL
// and clips out the glass shape so the shadow shows only outside. It composites through a layer in
// shadowBlendMode. The other branch draws one round rect with a BlurMaskFilter and no clip.
// Example pad: radius 10 and offset (0, 4) give ceil(20 + 4) = 24.
private fun drawShadow(canvas: Canvas, w: Int, h: Int, cornerRadius: Float) {
        if (shadowRadius <= 0f || shadowAlpha <= 0f) return

        if (matchReferenceOptics && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && canvas.isHardwareAccelerated) {
            val pad = ceil(shadowRadius * 2 + max(abs(shadowOffsetX), abs(shadowOffsetY))).toInt()
            val node = tabsShadowNode ?: createRenderNode("tabs-shadow").also { tabsShadowNode = it }
            val minX = -pad; val minY = -pad
            val maxX = w + pad; val maxY = h + pad
            node.setPosition(minX, minY, maxX, maxY)

            val recordingWidth = w + pad * 2
            val recordingHeight = h + pad * 2

            val recordingCanvas = node.beginRecording(recordingWidth, recordingHeight)
            try {
              recordingCanvas.translate(pad.toFloat() + shadowOffsetX, pad.toFloat() + shadowOffsetY)
              shadowPaint.maskFilter = null
              shadowPaint.xfermode = null
              shadowPaint.color = shadowColor
              // Color alpha and shadowAlpha multiply. For example, 128 × 0.5 gives 64.
              shadowPaint.alpha = (Color.alpha(shadowColor) * shadowAlpha).toInt().coerceIn(0, 255) 
              recordingCanvas.drawRoundRect(0f, 0f, w.toFloat(), h.toFloat(), cornerRadius, cornerRadius, shadowPaint)
            } finally {
              node.endRecording()
            }

            node.setRenderEffect(
              RenderEffect.createBlurEffect(shadowRadius, 
              shadowRadius, Shader.TileMode.DECAL)
            )

            val saveCount = canvas.save()
            buildClipPath(w, h, cornerRadius)
            canvas.clipOutPath(clipPath) 
    
            val paint = Paint().apply {
                xfermode = PorterDuffXfermode(shadowBlendMode) 
            }
            val layer = canvas.saveLayer(-pad.toFloat(), -pad.toFloat(), (w + pad).toFloat(), (h + pad).toFloat(), paint)

            canvas.drawRenderNode(node)
            canvas.restoreToCount(layer)

            canvas.restoreToCount(saveCount)

            return
        }

        shadowPaint.color = shadowColor
        shadowPaint.alpha = (Color.alpha(shadowColor) * shadowAlpha).toInt().coerceIn(0, 255)
        shadowPaint.xfermode = if (shadowBlendMode != PorterDuff.Mode.SRC_OVER) {
            PorterDuffXfermode(shadowBlendMode)
        } else null
        shadowPaint.maskFilter = android.graphics.BlurMaskFilter(shadowRadius, android.graphics.BlurMaskFilter.Blur.NORMAL)
        canvas.drawRoundRect(shadowOffsetX, shadowOffsetY, shadowOffsetX + w, shadowOffsetY + h, cornerRadius, cornerRadius, shadowPaint)
        
    }

    // Fills the shape, then clears a copy shifted by the offset, which leaves a band along the
    // edges facing away from the offset. With offset (0, 4) a 4px band stays along the top. The
    // band is blurred, clipped to the shape and blended. On failure it is turned off until
    // setInnerShadow or setInnerShadowRadiusDp turns it on again.
    private fun drawInnerShadow(canvas: Canvas, w: Int, h: Int, cornerRadius: Float) {
        if (!innerShadowEnabled) return
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S || !FeatureFlags.renderEffectEnabled) return

        // At least 1px, so the node keeps a margin even for fractional radii.
        val pad = ceil(innerShadowRadius.toDouble()).toInt().coerceAtLeast(1)
        val pw = w + pad * 2
        val ph = h + pad * 2
        val rn = innerShadowNode ?: createRenderNode("liquid-glass-inner-shadow").also { innerShadowNode = it }
        try {
            rn.setPosition(-pad, -pad, -pad + pw, -pad + ph)
            val rnCanvas = rn.beginRecording(pw, ph)
            try {
                rnCanvas.translate(pad.toFloat(), pad.toFloat())
                // Fill inner rounded rect with shadow color
                innerShadowFillPaint.color = innerShadowArgb
                innerShadowFillPaint.style = Paint.Style.FILL
                rnCanvas.drawRoundRect(0f, 0f, w.toFloat(), h.toFloat(), cornerRadius, cornerRadius, innerShadowFillPaint)
                // Cut out with shifted rect → only edges remain
                rnCanvas.save()
                rnCanvas.translate(innerShadowOffsetX, innerShadowOffsetY)
                rnCanvas.drawRoundRect(0f, 0f, w.toFloat(), h.toFloat(), cornerRadius, cornerRadius, clearPaint)
                rnCanvas.restore()
            } finally { rn.endRecording() }
            rn.setRenderEffect(RenderEffect.createBlurEffect(innerShadowRadius, innerShadowRadius, Shader.TileMode.DECAL))
        } catch (e: Throwable) {
            Log.w("LiquidGlassView", "内阴影构造失败，关闭内阴影", e)
            innerShadowEnabled = false
            return
        }

        // Clip to inner rounded rect, then draw edge shadow blended into backdrop
        buildClipPath(w, h, cornerRadius)
        val sc = canvas.save()
        canvas.clipPath(clipPath)
        if (innerShadowBlendMode != PorterDuff.Mode.SRC_OVER) {
            val shadowLayerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                xfermode = PorterDuffXfermode(innerShadowBlendMode)
            }
            val ofsLayer = canvas.saveLayer(0f, 0f, w.toFloat(), h.toFloat(), shadowLayerPaint)
            canvas.drawRenderNode(rn)
            canvas.restoreToCount(ofsLayer)
        } else {
            canvas.drawRenderNode(rn)
        }
        canvas.restoreToCount(sc)
    }

    // The tint alpha is the color's alpha scaled by the amount. The default white at glassAmount
    // 0.5 gives 127. It is drawn as an unclipped rounded rect over the glass.
    private fun drawTint(canvas: Canvas, w: Int, h: Int, cornerRadius: Float, shapeAmount: Float) {
        tintPaint.color = tintColor
        tintPaint.alpha = (Color.alpha(tintColor) * shapeAmount).toInt().coerceIn(0, 255)
        canvas.drawRoundRect(0f, 0f, w.toFloat(), h.toFloat(), cornerRadius, cornerRadius, tintPaint)
    }



    // Priority order: matchReferenceOptics on API 33 with hardware gives the node-based highlight,
    // then ambient, then plain (ambient at full strength), then the shader stroke, and finally the
    // gradient stroke. The stroke width is doubled because it is centred on the edge and the clip
    // removes the outer half. For example, 1dp at density 3 gives 6px, of which 3px stay visible.
    private fun drawHighlight(canvas: Canvas, w: Int, h: Int, cornerRadius: Float, density: Float) {
        if (matchReferenceOptics && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU && canvas.isHardwareAccelerated) {
            drawTabsHighlight(canvas, w, h, cornerRadius, density)
            return
        }
        if (ambientHighlight) {
            drawAmbientHighlight(canvas, w, h, cornerRadius, density, highlightIntensity) 
            return
        }
        if (plainHighlight) {
            drawAmbientHighlight(canvas, w, h, cornerRadius, density, 1f)
            return
        }
        val widthDp = highlightWidthDp ?: 1f
        val alpha = highlightAlpha
        if (widthDp <= 0f || alpha <= 0f) return

        val hw = max(ceil((widthDp * density).toDouble()).toFloat(), 1f) * 2f

        // The shader path runs only while FeatureFlags.highlightShaderEnabled is set. Any failure clears it,
        // and later draws fall back to drawGradientStroke.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU && FeatureFlags.highlightShaderEnabled) {
            val shader = getHighlightShader()
            if (shader != null) {
                try {
                    shader.setFloatUniform("size", w.toFloat(), h.toFloat())
                    shader.setFloatUniform("cornerRadii", cornerRadius, cornerRadius, cornerRadius, cornerRadius)
                    shader.setColorUniform("color", highlightColor)
                    shader.setFloatUniform("angle", highlightAngle)
                    shader.setFloatUniform("falloff", highlightFalloff)
                    highlightPaint.shader = shader
                    highlightPaint.strokeWidth = hw
                    highlightPaint.alpha = (alpha * 255f).toInt().coerceIn(0, 255)
                    val blurDp = highlightBlurDp ?: 0.5f
                    highlightPaint.maskFilter =
                        if (blurDp > 0f) BlurMaskFilter(blurDp * density, BlurMaskFilter.Blur.NORMAL) else null

                    buildClipPath(w, h, cornerRadius)
                    val sc = canvas.save()
                    canvas.clipPath(clipPath)
                    canvas.drawRoundRect(0f, 0f, w.toFloat(), h.toFloat(), cornerRadius, cornerRadius, highlightPaint)
                    canvas.restoreToCount(sc)
                    return
                } catch (e: Throwable) {
                    Log.w("LiquidGlassView", "高光着色器不可用，永久退化为渐变描边", e)
                    FeatureFlags.highlightShaderEnabled = false
                }
            }
        }

        drawGradientStroke(canvas, w, h, cornerRadius, density)
    }

    // Alpha is the color alpha × highlightAlpha × multiplier. For example, 255 × 0.8 × 0.5 gives
    // 102.
    private fun drawAmbientHighlight(canvas: Canvas, w: Int, h: Int, cornerRadius: Float, density: Float, sizeMultiplier: Float) {
        val widthDp = highlightWidthDp ?: 1f
        if (widthDp <= 0f || highlightAlpha <= 0f || sizeMultiplier <= 0f) return
        val hw = max(ceil((widthDp * density).toDouble()).toFloat(), 1f) * 2f

        highlightStrokePaint.color = highlightColor
        highlightStrokePaint.alpha = (Color.alpha(highlightColor) * highlightAlpha * sizeMultiplier).toInt().coerceIn(0, 255)
        highlightStrokePaint.strokeWidth = hw
        highlightStrokePaint.xfermode = null
        val blurDp = highlightBlurDp
        highlightStrokePaint.maskFilter =
            if (blurDp != null && blurDp > 0f) BlurMaskFilter(blurDp * density, BlurMaskFilter.Blur.NORMAL) else null

        buildClipPath(w, h, cornerRadius)
        val sc = canvas.save()
        canvas.clipPath(clipPath)
        canvas.drawRoundRect(0f, 0f, w.toFloat(), h.toFloat(), cornerRadius, cornerRadius, highlightStrokePaint)
        canvas.restoreToCount(sc)
    }

    // Records a clipped stroke into a padded node, blurs it and composites it through a layer that
    // carries the alpha. The layer uses ADD, or SRC_OVER for the ambient style. The width is
    // capped at half the short side before doubling, and padding is ceil(2 × blur) + 1. For
    // example, a 0.25dp blur at density 3 gives 0.75px and padding 3.
    private fun drawTabsHighlight(canvas: Canvas, w: Int, h: Int, cornerRadius: Float, density: Float) {
        val alpha = highlightAlpha
        if (alpha <= 0f || Color.alpha(highlightColor) == 0) return

        val widthDp = highlightWidthDp ?: 0.5f
        val hw = ceil(minOf(widthDp * density, min(w, h) / 2f)) * 2f
        if (hw <= 0f) return

        val blurDp = highlightBlurDp ?: 0.25f
        val blurPx = blurDp * density
        val padding = ceil((blurPx * 2)).toInt() + 1

        val node = tabsHighlightNode ?: createRenderNode("tabs-highlight").also { tabsHighlightNode = it }
        // Plain uses no shader, so the paint's solid color is drawn. Ambient uses a separate
        // shader with a fixed π/4 angle and falloff 1. Other styles reuse the highlight shader.
        val shader = if (plainHighlight) null else if (ambientHighlight) {
            tabsHighlightShader ?: run {
                GlassInitializer.initialize()
                GlassShaderFactory.createRuntimeShader(AgslSources.tabsHighlightSource()).also { tabsHighlightShader = it }
            }
        } else {
            getHighlightShader()
        }

        if (shader != null) {
            shader.setFloatUniform("size", w.toFloat(), h.toFloat())
            shader.setFloatUniform("cornerRadii", cornerRadius, cornerRadius, cornerRadius, cornerRadius)
            shader.setFloatUniform("angle", if (ambientHighlight) Math.PI.toFloat() / 4f else highlightAngle)
            shader.setFloatUniform("falloff", if (ambientHighlight) 1f else highlightFalloff)
            // Forces the color opaque, because the fade is applied once by layerPaint instead.
            if (!ambientHighlight) shader.setColorUniform("color", highlightColor or 0xFF000000.toInt())
        }

        highlightPaint.shader = shader
        highlightPaint.xfermode = null
        highlightPaint.maskFilter = null
        highlightPaint.strokeWidth = hw
        highlightPaint.color = highlightColor
        // The paint stays fully opaque inside the node, and highlightAlpha is applied only by the
        // layer below.
        highlightPaint.alpha = 255

        node.setPosition(-padding, -padding, w + padding, h + padding)
        val rc = node.beginRecording(w + padding * 2, h + padding * 2)
        try {
            rc.translate(padding.toFloat(), padding.toFloat())
            buildClipPath(w, h, cornerRadius)
            rc.clipPath(clipPath)
            rc.drawRoundRect(0f, 0f, w.toFloat(), h.toFloat(), cornerRadius, cornerRadius, highlightPaint)
        } finally {
            node.endRecording()
        }
        node.setRenderEffect(
            if (blurPx > 0f) RenderEffect.createBlurEffect(blurPx, blurPx, Shader.TileMode.DECAL) else null
        )

        val layerPaint = Paint().apply {
            this.alpha = (alpha * 255f).toInt().coerceIn(0, 255)
            xfermode = PorterDuffXfermode(if (ambientHighlight) PorterDuff.Mode.SRC_OVER else PorterDuff.Mode.ADD)
        }
        val layer = canvas.saveLayer((-padding).toFloat(), (-padding).toFloat(), (w + padding).toFloat(), (h + padding).toFloat(), layerPaint)
        canvas.drawRenderNode(node)
        canvas.restoreToCount(layer)
    }

    // The stroke is max(1, density) px wide and fades vertically from highlightColor at the top to
    // the same RGB at alpha 0 at the bottom. The half-width inset keeps the whole stroke inside
    // the bounds. A new gradient is built on each call.
    private fun drawGradientStroke(canvas: Canvas, w: Int, h: Int, cornerRadius: Float, density: Float) {
        val sw = max(1f, density)
        strokePaint.strokeWidth = sw
        val omega = highlightColor
        strokePaint.shader = LinearGradient(
            0f, 0f, 0f, h.toFloat(),
            intArrayOf(omega, Color.argb(0, Color.red(omega), Color.green(omega), Color.blue(omega))),
            null, Shader.TileMode.CLAMP
        )
        val inset = sw / 2f
        canvas.drawRoundRect(inset, inset, w - inset, h - inset, cornerRadius, cornerRadius, strokePaint)
    }

    // Compiled once and cached. A compile failure also turns off the shared highlight-shader
    // switch.
    private fun getHighlightShader(): RuntimeShader? {
        highlightShader?.let { return it }
        return try {
            GlassInitializer.initialize()
            GlassShaderFactory.createRuntimeShader(AgslSources.highlightSource()).also { highlightShader = it }
        } catch (e: Throwable) {
            Log.w("LiquidGlassView", "高光 AGSL 编译失败，永久退化为渐变描边", e)
            FeatureFlags.highlightShaderEnabled = false
            null
        }
    }

    // Recompiles whenever the requested boolean differs from the cached one. On failure the cache
    // is cleared and refraction is turned off for all views.
    private fun getRefractionShader(depth: Boolean): RuntimeShader? {
        val cached = refractionShader
        if (cached != null && refractionShaderIsDepth == depth) return cached
        return try {
            val src = if (depth) AgslSources.depthRefractionSource() else AgslSources.refractionSource()
            GlassInitializer.initialize()
            GlassShaderFactory.createRuntimeShader(src).also {
                refractionShader = it; refractionShaderIsDepth = depth
            }
        } catch (e: Throwable) {
            Log.w("LiquidGlassView", "AGSL 编译失败，永久关闭 AGSL 折射", e)
            FeatureFlags.refractionShaderEnabled = false
            refractionShader = null; refractionShaderIsDepth = null
            null
        }
    }

    // Fallback without render nodes: the bitmap is centre-cropped to fill the clipped shape. For
    // example, a 1000×500 bitmap in a 300×60 view scales by max(0.3, 0.12) = 0.3 to 300×150,
    // placed from y = -45 to 105. Tint and the gradient edge are drawn even without a bitmap.
    private fun drawGlass(canvas: Canvas, w: Int, h: Int) {
        val density = resources.displayMetrics.density
        val alpha = glassAmount.coerceIn(0f, 1f)
        val cornerRadius = borderRadiusPx.coerceAtMost(min(w, h) / 2f)

        backdropBitmap?.let { bmp ->
            if (!bmp.isRecycled) {
                buildClipPath(w, h, cornerRadius)
                val sc = canvas.save()
                canvas.clipPath(clipPath)
                val wf = w.toFloat(); val hf = h.toFloat()
                val scale = max(wf / bmp.width, hf / bmp.height)
                val sw = bmp.width * scale; val sh = bmp.height * scale
                rectF.set((wf - sw) / 2f, (hf - sh) / 2f, (wf + sw) / 2f, (hf + sh) / 2f)
                canvas.drawBitmap(bmp, null, rectF, backdropPaint)
                canvas.restoreToCount(sc)
            }
        }

        drawTint(canvas, w, h, cornerRadius, alpha)
        drawGradientStroke(canvas, w, h, cornerRadius, density)
    }

    // Draws a plain blur of the backdrop under the glass while the dock animates. beginRecording
    // without a size uses the bounds from setPosition, and the blur effect is replaced only when
    // the radius changes.
    fun drawDockFrost(canvas: Canvas, sourceRn: RenderNode, w: Int, h: Int, locX: Float, locY: Float) {
        val density = resources.displayMetrics.density
        val cornerRadius = borderRadiusPx.coerceAtMost(min(w, h) / 2f)
        // Clamped to 4..24dp. For example, 30dp at density 3 gives 72px and a pad of 144.
        val frostRadius = (blurRadiusDp ?: 8f).coerceIn(4f, 24f) * density
        val pad = ceil(frostRadius * 2).toInt()

        val rn = dockFrostNode ?: createRenderNode("dock-frost").also { dockFrostNode = it }
        rn.setPosition(-pad, -pad, w + pad, h + pad)
        val rc = rn.beginRecording()
        try {
            rc.translate(pad.toFloat() - locX, pad.toFloat() - locY)
            rc.drawRenderNode(sourceRn)
        } finally { rn.endRecording() }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && frostRadius != lastFrostRadius) {
            rn.setRenderEffect(RenderEffect.createBlurEffect(frostRadius, frostRadius, Shader.TileMode.CLAMP))
            lastFrostRadius = frostRadius
        }
        // Opacity is applied as the node's alpha rather than through a save layer.
        rn.setAlpha(glassOpacity)
        drawShadow(canvas, w, h, cornerRadius)
        buildClipPath(w, h, cornerRadius)
        val sc = canvas.save()
        canvas.clipPath(clipPath)
        canvas.drawRenderNode(rn)
        canvas.restoreToCount(sc)
        drawTint(canvas, w, h, cornerRadius, glassAmount)
        val bw = (highlightWidthDp ?: 1f) * density
        if (bw > 0f && highlightAlpha > 0f) {
            borderPaint.strokeWidth = bw
            borderPaint.color = highlightColor
            val bwMul = if (matchReferenceOptics) highlightIntensity else 1.0f
            borderPaint.alpha = (Color.alpha(highlightColor) * highlightAlpha * bwMul).toInt().coerceIn(0, 255)
            val inset = bw / 2f
            // The radius shrinks by the inset so the stroke follows the clipped corner. For
            // example, a 20px radius with a 3px stroke gives 18.5.
            val r = max(cornerRadius - inset, 0f)
            canvas.drawRoundRect(inset, inset, w - inset, h - inset, r, r, borderPaint)
        }
    }

    // Builds a 4×5 row-major matrix: saturation with luminance weights 0.213, 0.715 and 0.072,
    // scaled by contrast, plus an offset. The offset pivots contrast around mid grey and adds
    // brightness × 255. For example, contrast 1.2 with brightness 0 gives -25.5, and saturation 1,
    // contrast 1, brightness 0 give the identity.
    private fun createColorControlsFilter(): ColorMatrixColorFilter {
        val s = colorSaturation; val is2 = 1f - s; val c = colorContrast
        val o = (0.5f - c * 0.5f + colorBrightness) * 255f
        val rR = 0.213f * is2 * c; val gR = 0.715f * is2 * c; val bR = 0.072f * is2 * c
        val diag = c * s
        return ColorMatrixColorFilter(ColorMatrix(floatArrayOf(
            rR + diag, gR, bR, 0f, o, rR, gR + diag, bR, 0f, o, rR, gR, bR + diag, 0f, o, 0f, 0f, 0f, 1f, 0f,
        )))
    }
}
