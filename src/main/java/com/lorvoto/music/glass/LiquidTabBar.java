/*
 * Draws a floating glass tab bar whose pill slides between the child items, and turns touches on
 * the bar into tab selections. Touch handling and setSelectedIndex only set targets on a group of
 * springs. doFrame advances those springs on each Choreographer frame and invalidates both this
 * view and its backdrop host. The two draw paths (dispatchDraw without a backdrop node, drawGlass
 * when a GlassBackdropHost supplies one) read the spring positions to place and stretch the
 * container, the pill lens and the accent-tinted items. Glass settings come from a ReadableMap
 * that is kept and read again at draw time. A finished selection is reported to JavaScript as a
 * "topTabSelect" event.
 */
package com.lorvoto.music.glass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.os.Build;
import android.view.Choreographer;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.NativeGestureUtil;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

/**
 * Floating tab bar: a single glass container holding the items, with a refractive pill that
 * slides under the selected item. Spring-driven slide, press scale, and drag-to-scrub with
 * velocity stretch.
 */
public final class LiquidTabBar extends ViewGroup implements CanvasDrawer, Choreographer.FrameCallback {

    private final float density = getResources().getDisplayMetrics().density;
    private final LiquidGlassView containerGlass;
    private final LiquidGlassView pillGlass;
    private final LiquidGlassView pillLensGlass;
    /**
     * Receives this view's x and y inside the backdrop host from getOffsetInHost; it is reused
     * on every drawGlass call to avoid allocation.
     */
    private final float[] offset = new float[2];
    /**
     * Its color filter is set in setGlassParams; until then it has none, and the tinted layer in
     * drawItems is composited unchanged.
     */
    private final Paint tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by every fill, the highlight and the indicator, so any shader or xfermode set on it
     * must be cleared before the next use.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Nearest GlassBackdropHost ancestor, found on attach and cleared on detach; while it has a
     * render node, draw() skips normal drawing.
     */
    private GlassBackdropHost glassHost;
    private boolean dark = true;
    private ReadableMap glassParams;
    private int accentColor = Color.rgb(0x00, 0x91, 0xFF);
    /**
     * Never negative, but it may exceed the last child index, so every reader clamps it with
     * getLastIndex.
     */
    private int selectedIndex;
    /**
     * Lets the first setSelectedIndex jump the pill into place without animating.
     */
    private boolean selectionInitialized;

    /**
     * Id of the pointer being tracked, or -1 once a gesture has ended or settled; ACTION_UP uses
     * -1 to ignore an up that arrives after settle.
     */
    private int pointerId = -1;
    private float touchStartX;
    private float touchStartY;
    /**
     * Tab index under the finger at ACTION_DOWN; drag targets are measured from it in slot units.
     */
    private float dragStartPosition;
    /**
     * tracking is true from down until up, cancel or settle; dragged becomes true once either axis
     * passes touchSlop; animating keeps frames running until the pill nears its target.
     */
    private boolean tracking;
    private boolean dragged;
    private boolean animating;
    private final int touchSlop;

    /**
     * positionSpring holds the pill's place in tab units (0 to last index); the others drive press
     * stretch, pill scale on each axis, velocity stretch, the drag offset in pixels and the press
     * glow.
     */
    private final SpringSimulator positionSpring = new SpringSimulator(0f, 1f, 1000f);
    private final SpringSimulator pressSpring = new SpringSimulator(0f, 1f, 1000f);
    private final SpringSimulator pillScaleXSpring = new SpringSimulator(1f, 0.6f, 250f);
    private final SpringSimulator pillScaleYSpring = new SpringSimulator(1f, 0.7f, 250f);
    private final SpringSimulator stretchSpring = new SpringSimulator(0f, 0.5f, 300f);
    private final SpringSimulator dragOffsetSpring = new SpringSimulator(0f, 1f, 300f);
    private final SpringSimulator pressGlowSpring = new SpringSimulator(0f, 0.5f, 300f);
    /**
     * doFrame steps every spring in this array and keeps scheduling frames until all report
     * isAtRest.
     */
    private final SpringSimulator[] springs = new SpringSimulator[]{
        positionSpring, pressSpring, pillScaleXSpring, pillScaleYSpring,
        stretchSpring, dragOffsetSpring, pressGlowSpring
    };

    /**
     * Nanosecond time of the previous frame; 0 means the next frame uses a fixed 1/60 s step.
     */
    private long lastFrameTime;
    private boolean frameScheduled;
    /**
     * Created lazily on the first recorded frame, then reused; its display list is discarded on
     * detach.
     */
    private RenderNode liquidNode;
    private final Path clipPath = new Path();

    public LiquidTabBar(@NonNull Context context) {
        super(context);

        containerGlass = new LiquidGlassView(context);
        containerGlass.setMatchReferenceOptics$app_release(true);
        pillGlass = new LiquidGlassView(context);
        pillGlass.setMatchReferenceOptics$app_release(true);
        pillGlass.setGlassAmount(1f);
        pillGlass.setBorderRadiusDp(28f);
        pillGlass.setBlurRadiusDp(8f);
        pillGlass.setDepthEffect(false);
        pillGlass.setChromaticAberration(false);
        pillGlass.setHighlightWidthDp(0.5f);
        pillGlass.setHighlightBlurDp(0.25f);
        pillLensGlass = new LiquidGlassView(context);
        pillLensGlass.setMatchReferenceOptics$app_release(true);
        pillLensGlass.setGlassAmount(1f);
        pillLensGlass.setBorderRadiusDp(28f);
        pillLensGlass.setBlurRadiusDp(0f);
        pillLensGlass.setVibrancy(false);
        pillLensGlass.setDepthEffect(false);
        pillLensGlass.setHighlightWidthDp(0.5f);
        pillLensGlass.setHighlightBlurDp(0.25f);

        // Movement beyond this many pixels on either axis turns a press into a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Without clipping, the pill's scale and the container's press growth can draw past the
        // bounds and padding.
        setClipChildren(false);
        setClipToPadding(false);
        // ViewGroups skip their own drawing by default; this keeps draw() and dispatchDraw
        // running.
        setWillNotDraw(false);
    }

    public void setDark(boolean value) {
        dark = value;
        invalidateAll();
    }

    /**
     * Keeps the map for later readFloat and readBoolean calls, since pillAlpha and the pillLens
     * keys are looked up on every draw, then pushes every container setting, each with a fallback
     * when the key is absent or null.
     */
    public void setGlassParams(@Nullable ReadableMap params) {
        glassParams = params;
        accentColor = readColor("tabsAccentColor", Color.rgb(0x00, 0x91, 0xFF));
        containerGlass.setGlassAmount(1f);
        // With shape "capsule" (also the default) the radius is fixed at 32dp and cornerRadius is
        // ignored.
        containerGlass.setBorderRadiusDp("capsule".equals(readString("shape", "capsule"))
            ? 32f
            : readFloat("cornerRadius", 24f));
        containerGlass.setTintColor(containerTintColor());
        containerGlass.setVibrancy(readBoolean("vibrancy", true));
        containerGlass.setColorControls(
            readBoolean("colorControlsEnabled", false),
            readFloat("brightness", 0f),
            readFloat("contrast", 1f),
            readFloat("saturation", 1.5f)
        );
        containerGlass.setGlassOpacity(readFloat("opacity", 1f));
        containerGlass.setBlurRadiusDp(readBoolean("blurEnabled", true)
            ? readFloat("blurRadius", 8f)
            : 0f);
        containerGlass.setBlurTileMode(readString("blurTileMode", "clamp"));
        containerGlass.setRefractionHeightDp(readFloat("refractionHeight", 24f));
        containerGlass.setRefractionAmountDp(readFloat("refractionAmount", 24f));
        containerGlass.setDepthEffect(readBoolean("depthEffect", false));
        containerGlass.setChromaticAberration(readBoolean("chromaticAberration", false));
        containerGlass.setHighlightStyle(readString("highlightKind", "default"));
        containerGlass.setHighlightColor(readColor("highlightColor", Color.WHITE));
        containerGlass.setHighlightWidthDp(readFloat("highlightWidth", 0.5f));
        containerGlass.setHighlightBlurDp(readFloat("highlightBlur", 0.25f));
        // Highlight alpha becomes 0 when the highlight is disabled or its width is not above 0,
        // whatever highlightAlpha says.
        containerGlass.setHighlightAlpha(
            readBoolean("highlightEnabled", true) && readFloat("highlightWidth", 0.5f) > 0f
                ? readFloat("highlightAlpha", 1f)
                : 0f
        );
        containerGlass.setHighlightAngle(readFloat("highlightAngle", 45f));
        containerGlass.setHighlightFalloff(readFloat("highlightFalloff", 1f));
        containerGlass.setHighlightIntensity(readFloat("highlightIntensity", 0.38f));
        // Only the alpha depends on shadowEnabled; radius, offsets and colour are still applied
        // when the shadow is off.
        containerGlass.setShadow(
            readFloat("shadowRadius", 24f),
            readFloat("shadowOffsetX", 0f),
            readFloat("shadowOffsetY", 4f),
            readColor("shadowColor", Color.BLACK),
            readBoolean("shadowEnabled", true) ? readFloat("shadowAlpha", 0.10f) : 0f
        );
        containerGlass.setShadowBlendMode(readString("shadowBlendMode", "normal"));
        containerGlass.setInnerShadowRadiusDp(readBoolean("innerShadowEnabled", false)
            ? readFloat("innerShadowRadius", 8f)
            : 0f);
        containerGlass.setInnerShadowOffsetXDp(readFloat("innerShadowOffsetX", 0f));
        containerGlass.setInnerShadowOffsetYDp(readFloat("innerShadowOffsetY", 8f));
        containerGlass.setInnerShadowColor(readColor("innerShadowColor", Color.BLACK));
        containerGlass.setInnerShadowAlpha(readFloat("innerShadowAlpha", 0.25f));
        containerGlass.setInnerShadowBlendMode(readString("innerShadowBlendMode", "normal"));
        // The pill's refracted strip uses the same tint as the container, e.g. the default
        // 0x121212 at alpha 0.4 gives 0x66121212.
        pillGlass.setTintColor(containerTintColor());
        // SRC_IN keeps each item's alpha mask and replaces its colour with the accent when a layer
        // using tintPaint is restored.
        tintPaint.setColorFilter(new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN));
        invalidateAll();
    }

    /**
     * The first call snaps positionSpring to the index. Later calls animate only when the index
     * changes and no finger is down; during a gesture the new index is stored, and settle moves
     * there when the gesture ends.
     */
    public void setSelectedIndex(int value) {
        // Negative values become 0; no upper clamp happens here, and draw code clamps against
        // getLastIndex.
        int index = Math.max(value, 0);
        if (!selectionInitialized) {
            selectionInitialized = true;
            selectedIndex = index;
            positionSpring.reset(index);
        } else if (selectedIndex != index) {
            selectedIndex = index;
            if (!tracking) {
                animateToIndex(index);
            }
        }
        invalidateAll();
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        // While the backdrop is recording, nothing is drawn here, children included, since
        // dispatchDraw is where they would be drawn.
        if (GlassBackdropHost.Companion.isRecording()) {
            return;
        }
        // Null backdrop node: the pill lens gets no composite source, and only the containers,
        // glow, items and flat pill fills are drawn.
        drawLiquidPill(canvas, null, 0f, 0f);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // With a host render node the bar is drawn through drawGlass instead, so skipping
        // super.draw avoids drawing it twice.
        if (glassHost != null && glassHost.getRenderNode() != null) {
            return;
        }
        super.draw(canvas);
    }

    @Override
    public void drawGlass(@NonNull Canvas canvas) {
        // The host is read into a local once, so the whole pass uses one host even if the field
        // changes.
        GlassBackdropHost host = glassHost;
        if (host == null) {
            return;
        }
        host.getOffsetInHost(this, offset);

        float combinedAlpha = getAlpha();
        // Multiplies in the alpha of every ancestor below the host. The host's own alpha is left
        // out, as it applies when the host is drawn.
        for (ViewParent p = getParent(); p instanceof View && p != host; p = p.getParent()) {
            combinedAlpha *= ((View) p).getAlpha();
        }
        if (combinedAlpha <= 0f) {
            return;
        }

        int save = canvas.save();
        canvas.translate(offset[0], offset[1]);

        // The alpha layer extends past the view bounds so the pill shadow is not cut off.
        float shadowMargin = 12f * density * 4f;
        // shadowMargin is 48dp, e.g. 96px at density 2. A layer is saved only when combined alpha
        // is below 1; 0.5 becomes layer alpha 127 through the int cast.
        boolean needsLayer = combinedAlpha < 1f;
        int layer = needsLayer
            ? canvas.saveLayerAlpha(
                -shadowMargin, -shadowMargin,
                getWidth() + shadowMargin, getHeight() + shadowMargin,
                (int) (255 * combinedAlpha)
            )
            : -1;

        RenderNode wallpaperNode = host.getRenderNode();
        if (wallpaperNode != null && FloatingTabBar.Companion.isDockAnimating(this)) {
            int logicalWidth = getWidth();
            int logicalHeight = getHeight();
            // Container glass across the whole tab bar.
            containerGlass.drawDockFrost(
                canvas, wallpaperNode, logicalWidth, logicalHeight, offset[0], offset[1]
            );
            // This static indicator follows selectedIndex, not the spring, so it marks the
            // committed tab while the pill may still be moving.
            int selected = RangesKt.coerceIn(selectedIndex, 0, getLastIndex());
            // In RTL the slot is mirrored: with 4 tabs, selection 1 sits in slot 2.
            float indicatorX = 4f * density
                + (getRtl() ? getLastIndex() - selected : selected) * getSlot();
            float indicatorY = (getHeight() - 56f * density) / 2f;
            // Flat translucent fill under the selected tab.
            fillPaint.setShader(null);
            fillPaint.setColor(withAlpha(
                dark ? Color.WHITE : Color.BLACK,
                readFloat("pillAlpha", 0.1f)
            ));
            canvas.drawRoundRect(
                indicatorX, indicatorY, indicatorX + getSlot(), indicatorY + 56f * density,
                28f * density, 28f * density, fillPaint
            );
            // Items are drawn plain first; then the indicator's rectangle is clipped and they are
            // drawn again in the accent colour, so only the selected tab looks tinted.
            drawItems(canvas, 1f, false);

            int clip = canvas.save();
            canvas.clipRect(
                indicatorX, indicatorY, indicatorX + getSlot(), indicatorY + (56f * density)
            );
            drawItems(canvas, 1f, true);
            canvas.restoreToCount(clip);
        }

        // The liquid pill draws after the indicator so its glass covers it; wallpaperNode may
        // still be null here.
        if (FloatingTabBar.Companion.isTouchAllowed(this)) {
            drawLiquidPill(canvas, wallpaperNode, offset[0], offset[1]);
        }

        if (layer >= 0) {
            canvas.restoreToCount(layer);
        }
        canvas.restoreToCount(save);
    }

    private void drawLiquidPill(
        @NonNull Canvas canvas, @Nullable RenderNode wallpaperNode,
        float wallpaperOffsetX, float wallpaperOffsetY
    ) {
        // A zero-sized view or one with no children has no slot to place the pill in.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        int count = getChildCount();
        if (count == 0) {
            return;
        }

        // stretchAmount is how far the press has grown the pill, from 0 to 1; it scales the
        // container growth, the lens refraction, the shadows and the fades below.
        float stretchAmount = RangesKt.coerceIn(pressSpring.getPosition(), 0f, 1f);
        // The pill shifts at most 4dp toward the drag, whatever the finger distance.
        float rawStretch = 4f * density * Math.signum(dragOffsetSpring.getPosition());
        // The shift is softened by 1 - fraction³. At density 2, width 400px and a 100px drag,
        // fraction is 0.75, the factor is about 0.578, and dragOffset is about 4.6 of the 8
        // possible pixels.
        float fraction = 1f - RangesKt.coerceIn(Math.abs(dragOffsetSpring.getPosition()) / getWidth(), 0f, 1f);
        float landingSoftening = 1f - (fraction * fraction * fraction);
        float dragOffset = rawStretch * landingSoftening;
        // The spring may overshoot, so its position is clamped to the first and last tab before it
        // becomes a pixel x.
        float pillPosition = RangesKt.coerceIn(positionSpring.getPosition(), 0f, getLastIndex());
        float container = 4f * density;
        float slot = getSlot();
        float rawX = container + (getRtl() ? getLastIndex() - pillPosition : pillPosition) * slot;
        float pillWidth = getSlot();
        float pillHeight = 56f * density;
        float pillX = rawX + dragOffset;
        float pillY = (getHeight() - pillHeight) / 2f;
        // Velocity stretch widens and flattens the pill. At stretch 0.4, 0.75×0.4 = 0.3 clamps to
        // 0.2 and scaleX is divided by 0.8 (×1.25), while scaleY is multiplied by 0.9.
        float stretch = (stretchSpring.getPosition() / 10f);
        float scaleX = pillScaleXSpring.getPosition()
            / (1f - RangesKt.coerceIn(0.75f * stretch, -0.2f, 0.2f));
        float scaleY = pillScaleYSpring.getPosition()
            * (1f - RangesKt.coerceIn(0.25f * stretch, -0.2f, 0.2f));
        // At full press the container grows by 16dp across its width, e.g. ×1.08 for a 400px bar
        // at density 2.
        float pillScale = 1f + (16f * density / getWidth()) * stretchAmount;
        // RenderNode recording needs API 29, a backdrop node and a hardware canvas; otherwise
        // compositeNode stays null.
        boolean canUseRecording = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && wallpaperNode != null
            && canvas.isHardwareAccelerated();

        // The container is shifted by the same dragOffset as the pill and its backdrop offset is
        // shifted too, so the sampled backdrop moves with the glass.
        int containerSave = canvas.save();
        canvas.translate(dragOffset, 0f);
        canvas.scale(pillScale, pillScale, getWidth() / 2f, getHeight() / 2f);
        containerGlass.drawWithScale(
            canvas, wallpaperNode, getWidth(), getHeight(),
            wallpaperOffsetX + dragOffset, wallpaperOffsetY, pillScale, pillScale
        );
        canvas.restoreToCount(containerSave);

        // Press glow centred on the pill, drawn under the items.
        drawHighlight(canvas, pillX + slot / 2f);

        // Items in their normal colours, following the drag offset.
        int itemsSave = canvas.save();
        canvas.translate(dragOffset, 0f);
        drawItems(canvas, 1f, false);
        canvas.restoreToCount(itemsSave);

        // Record backdrop, a refracted glass strip and the accent-tinted items into one node,
        // which the pill lens below refracts.
        RenderNode compositeNode = null;
        // The composite node is what the pill lens refracts. It is re-recorded every frame because
        // pill position, stretch and item tint all change.
        if (canUseRecording) {
            // A 48dp margin on every side keeps refraction and scaled items near the edges from
            // sampling outside the recording.
            int pad = MathKt.roundToInt(48f * density);
            compositeNode = liquidNode;
            if (compositeNode == null) {
                compositeNode = RenderNodeFactory.createRenderNode("liquid-tabs-combined");
                liquidNode = compositeNode;
            }
            // Positioned at -pad and drawn after translate(pad, pad), so coordinates inside the
            // recording match this view's.
            compositeNode.setPosition(-pad, -pad, getWidth() + pad, getHeight() + pad);
            RecordingCanvas scene = compositeNode.beginRecording(getWidth() + pad * 2, getHeight() + pad * 2);
            try {
                scene.translate(pad, pad);
                scene.save();
                // Shifting by minus the view's location in the host puts the part of the backdrop
                // that lies behind this bar at the origin.
                scene.translate(-wallpaperOffsetX, -wallpaperOffsetY);
                scene.drawRenderNode(wallpaperNode);
                scene.restore();
                // Refracted glass strip at the pill's height across the whole bar.
                scene.save();
                float sceneY = (getHeight() - pillHeight) / 2f;
                scene.translate(dragOffset, sceneY);
                // Refraction and highlight scale with stretchAmount, so the strip shows no lens
                // effect when the pill is at rest.
                pillGlass.setRefractionHeightDp(24f * stretchAmount);
                pillGlass.setRefractionAmountDp(24f * stretchAmount);
                pillGlass.setHighlightAlpha(stretchAmount);
                LiquidGlassView.drawRefracted(
                    pillGlass, scene, wallpaperNode, getWidth(), MathKt.roundToInt(56f * density),
                    wallpaperOffsetX + dragOffset, wallpaperOffsetY + sceneY,
                    0f, 0f, 0xC0, null
                );
                scene.restore();

                drawHighlight(scene, pillX + slot / 2f);
                scene.translate(dragOffset, 0f);
                // Accent-tinted items are recorded up to 20% larger while pressed, so they look
                // magnified through the lens.
                drawItems(scene, 1f + 0.2f * stretchAmount, true);
            } finally {
                compositeNode.endRecording();
            }
        }

        // From here on, coordinates are pill-local, with the pill scaled about its centre (half
        // the slot, half of the 56dp height).
        int pillSave = canvas.save();
        canvas.translate(pillX, pillY);
        canvas.scale(scaleX, scaleY, slot / 2f, 28f * density);

        // Lens strength follows the press, so refraction is 0 at rest or when pillLensEnabled is
        // false.
        float lensAmount = readBoolean("pillLensEnabled", true) ? stretchAmount : 0f;
        pillLensGlass.setRefractionHeightDp(
            lensAmount * readFloat("pillLensHeight", 10f)
        );
        pillLensGlass.setRefractionAmountDp(
            lensAmount * readFloat("pillLensAmount", 14f)
        );
        pillLensGlass.setChromaticAberration(readBoolean("pillLensChromatic", true));
        pillLensGlass.setHighlightAlpha(stretchAmount);
        pillLensGlass.setShadow(24f, 0f, 4f, Color.BLACK, stretchAmount * 0.10f);
        pillLensGlass.setInnerShadow(8f * stretchAmount, 0f, 8f * stretchAmount,
            withAlpha(Color.BLACK, stretchAmount * 0.15f));
        pillLensGlass.setTintColor(Color.TRANSPARENT);
        pillLensGlass.drawWithScale(
            canvas, compositeNode, MathKt.roundToInt(slot), MathKt.roundToInt(pillHeight),
            pillX, pillY, scaleX, scaleY
        );
        // The flat pill fill fades out as the press grows, leaving the lens visible; the 3% black
        // veil drawn next fades in at the same rate.
        fillPaint.setShader(null);
        fillPaint.setColor(withAlpha(dark ? Color.WHITE : Color.BLACK,
            readFloat("pillAlpha", 0.1f) * (1f - stretchAmount)));
        canvas.drawRoundRect(0f, 0f, slot, pillHeight, 28f * density, 28f * density, fillPaint);
        fillPaint.setColor(withAlpha(Color.BLACK, 0.03f * stretchAmount));
        canvas.drawRoundRect(0f, 0f, slot, pillHeight, 28f * density, 28f * density, fillPaint);
        canvas.restoreToCount(pillSave);
    }

    /**
     * Does nothing below 0.001 strength. Otherwise it adds an 8% white wash over the whole
     * capsule, then a radial glow at centerX with radius 1.5× the height, solid to its midpoint
     * and fading out by its edge.
     */
    private void drawHighlight(@NonNull Canvas canvas, float centerX) {
        float strength = RangesKt.coerceIn(pressGlowSpring.getPosition(), 0f, 1f);
        if (strength < 0.001f) {
            return;
        }
        int save = canvas.save();
        // rewind keeps the path's memory while dropping the old shape; the capsule is rebuilt each
        // call because the size may have changed.
        clipPath.rewind();
        clipPath.addRoundRect(
            0f, 0f, getWidth(), getHeight(), getHeight() / 2f, getHeight() / 2f,
            Path.Direction.CW
        );
        canvas.clipPath(clipPath);
        fillPaint.setColor(withAlpha(Color.WHITE, 0.08f * strength));
        // ADD brightens what is already drawn instead of covering it, so the glow lightens the
        // glass under it.
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        canvas.drawPaint(fillPaint);
        // Paint alpha is set to 255 after the shader so only the gradient's own colours decide the
        // glow's opacity.
        fillPaint.setShader(new RadialGradient(
            centerX, getHeight() / 2f, getHeight() * 1.5f,
            new int[]{withAlpha(Color.WHITE, strength * 0.15f), Color.TRANSPARENT},
            new float[]{0.5f, 1f}, Shader.TileMode.CLAMP
        ));
        fillPaint.setAlpha(255);
        canvas.drawPaint(fillPaint);
        // Resetting shader and xfermode on the shared paint keeps later round rects from drawing
        // with the gradient or in ADD mode.
        fillPaint.setShader(null);
        fillPaint.setXfermode(null);
        canvas.restoreToCount(save);
    }

    /**
     * Draws each visible child scaled about its own centre. With tintToAccent every child goes
     * into one layer restored through tintPaint, so all of them take the accent colour.
     */
    private void drawItems(@NonNull Canvas canvas, float scale, boolean tintToAccent) {
        int layer = tintToAccent
            ? canvas.saveLayer(0f, 0f, getWidth(), getHeight(), tintPaint)
            : -1;
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != VISIBLE) {
                continue;
            }
            int save = canvas.save();
            canvas.scale(
                scale, scale,
                child.getLeft() + child.getWidth() / 2f,
                child.getTop() + child.getHeight() / 2f
            );
            drawChild(canvas, child, getDrawingTime());
            canvas.restoreToCount(save);
        }
        if (layer >= 0) {
            canvas.restoreToCount(layer);
        }
    }

    /**
     * Only invalidates; children are not positioned here, so they keep the bounds they already
     * have.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        invalidateAll();
    }

    /**
     * Every touch is intercepted, so children never get touch events and this view alone decides
     * selection.
     */
    @Override
    public boolean onInterceptTouchEvent(@NonNull MotionEvent event) {
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Returning false on down means no gesture is tracked at all when the bar is empty or
        // disabled.
        if (getChildCount() == 0 || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Tells React Native that a native gesture has begun, and the press springs start
                // at once, so the pill jumps to the touched tab before any drag.
                NativeGestureUtil.notifyNativeGestureStarted(this, event);
                pointerId = event.getPointerId(0);
                touchStartX = event.getX();
                touchStartY = event.getY();
                int startIndex = indexAt(touchStartX);
                dragStartPosition = startIndex;
                dragged = false;
                tracking = true;
                animating = false;
                positionSpring.setTarget(startIndex);
                primePressSprings();
                pressGlowSpring.setTarget(1f);
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                scheduleFrame();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // If the tracked pointer is gone from the event, the gesture settles back to
                // selectedIndex.
                int index = event.findPointerIndex(pointerId);
                if (index < 0) {
                    settle();
                    return true;
                }
                float deltaX = event.getX(index) - touchStartX;
                float deltaY = event.getY(index) - touchStartY;
                if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
                    dragged = true;
                }
                if (dragged) {
                    float direction = getRtl() ? -1f : 1f;
                    // One slot of finger travel moves the pill one tab. With a start at tab 1, a
                    // 144px drag and a 96px slot, the target is 2.5, then clamped; RTL reverses
                    // the direction.
                    float target = dragStartPosition + direction * deltaX / getSlot();
                    positionSpring.setTarget(RangesKt.coerceIn(target, 0f, getLastIndex()));
                    // reset rather than setTarget, so the pill offset follows the finger exactly
                    // during the drag and only springs back after release.
                    dragOffsetSpring.reset(deltaX);
                }
                scheduleFrame();
                return true;
            }
            // Lifting a non-tracked finger changes nothing; lifting the tracked one settles to
            // selectedIndex without sending a selection.
            case MotionEvent.ACTION_POINTER_UP: {
                if (event.getPointerId(event.getActionIndex()) != pointerId) {
                    scheduleFrame();
                    return true;
                }
                NativeGestureUtil.notifyNativeGestureEnded(this, event);
                settle();
                scheduleFrame();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // A settle has already ended this gesture, so its final up selects nothing and
                // sends no event.
                if (pointerId < 0) {
                    return false;
                }
                NativeGestureUtil.notifyNativeGestureEnded(this, event);
                int selection;
                if (dragged) {
                    // A drag commits the tab at the rounded, clamped spring target; a tap commits
                    // the tab under the lift point, which may differ from the tab under the down
                    // point.
                    selection = RangesKt.coerceIn(MathKt.roundToInt(positionSpring.getTarget()), 0, getLastIndex());
                } else {
                    selection = indexAt(event.getX());
                }
                // selectedIndex is set before the event goes out, so a later setSelectedIndex with
                // the same value is a no-op and does not restart the animation.
                selectedIndex = selection;
                tracking = false;
                pointerId = -1;
                positionSpring.setTarget(selection);
                animating = true;
                dragOffsetSpring.setTarget(0f);
                pressGlowSpring.setTarget(0f);
                performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                // The event carries the chosen index and whether a drag chose it, sent under this
                // view's id.
                WritableMap payload = Arguments.createMap();
                payload.putInt("index", selection);
                payload.putBoolean("dragged", dragged);
                Context context = getContext();
                ReactContext reactContext = context instanceof ReactContext ? (ReactContext) context : null;
                if (reactContext != null) {
                    RCTEventEmitter emitter = reactContext.getJSModule(RCTEventEmitter.class);
                    if (emitter != null) {
                        emitter.receiveEvent(getId(), "topTabSelect", payload);
                    }
                }
                // The parent may intercept touches again once the gesture has ended.
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                scheduleFrame();
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                NativeGestureUtil.notifyNativeGestureEnded(this, event);
                settle();
                scheduleFrame();
                return true;
            }
            default:
                scheduleFrame();
                return true;
        }
    }

    /**
     * deltaTime is clamped to 0..64 ms, so a long stall cannot make a spring jump too far in one
     * step.
     */
    @Override
    public void doFrame(long frameTimeNanos) {
        frameScheduled = false;
        float deltaTime;
        if (lastFrameTime == 0L) {
            deltaTime = 1f / 60f;
        } else {
            deltaTime = RangesKt.coerceIn((frameTimeNanos - lastFrameTime) / 1_000_000_000f, 0f, 0.064f);
        }
        lastFrameTime = frameTimeNanos;

        // positionSpring steps first so the stretch target below uses this frame's velocity,
        // divided by the last index (at least 1) to stay in proportion across tab counts.
        positionSpring.step(deltaTime);
        stretchSpring.setTarget(
            tracking && dragged ? positionSpring.getVelocity() / Math.max(getLastIndex(), 1) : 0f
        );

        // Once the pill is within 2.5% of the index range per tab, e.g. 0.1 tab with a last index
        // of 4, the press springs are released. This happens before the others step, so they start
        // returning in this same frame.
        if (!tracking && animating
            && Math.abs(positionSpring.getPosition() - positionSpring.getTarget())
            < Math.max(getLastIndex(), 1) * 0.025f) {
            animating = false;
            pressSpring.setTarget(0f);
            pillScaleXSpring.setTarget(1f);
            pillScaleYSpring.setTarget(1f);
        }

        for (SpringSimulator spring : springs) {
            if (spring != positionSpring) {
                spring.step(deltaTime);
            }
        }

        invalidateAll();

        // Frames continue while any spring moves or the slide has not neared its target; when the
        // loop stops, lastFrameTime resets so the next run starts with a 1/60 s step.
        boolean active = false;
        for (SpringSimulator spring : springs) {
            if (!spring.isAtRest()) {
                active = true;
                break;
            }
        }
        if (active || animating) {
            scheduleFrame();
        } else {
            lastFrameTime = 0L;
        }
    }

    /**
     * Walks up the ancestors to the nearest GlassBackdropHost and registers with it; with none,
     * drawGlass returns at once and only the dispatchDraw path draws.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        while (parent != null && !(parent instanceof GlassBackdropHost)) {
            parent = parent.getParent();
        }
        glassHost = parent instanceof GlassBackdropHost ? (GlassBackdropHost) parent : null;
        if (glassHost != null) {
            glassHost.addGlass(this);
        }
        invalidateAll();
        // A selection set while detached could post no frame; its slide starts now.
        if (animating) {
            scheduleFrame();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (glassHost != null) {
            glassHost.removeGlass(this);
        }
        glassHost = null;
        // The pending callback is removed and every spring is snapped to rest, so a reattached bar
        // shows the selected tab with no leftover motion.
        Choreographer.getInstance().removeFrameCallback(this);
        frameScheduled = false;
        lastFrameTime = 0L;
        tracking = false;
        pointerId = -1;
        animating = false;
        positionSpring.reset(selectedIndex);
        pressSpring.reset(0f);
        pillScaleXSpring.reset(1f);
        pillScaleYSpring.reset(1f);
        stretchSpring.reset(0f);
        dragOffsetSpring.reset(0f);
        pressGlowSpring.reset(0f);
        // The node itself is kept and re-recorded on the next frame that records.
        if (liquidNode != null) {
            liquidNode.discardDisplayList();
        }
        super.onDetachedFromWindow();
    }

    /**
     * frameScheduled prevents posting a second callback before doFrame runs, and detached views
     * post none.
     */
    private void scheduleFrame() {
        if (frameScheduled || !isAttachedToWindow()) {
            return;
        }
        frameScheduled = true;
        Choreographer.getInstance().postFrameCallback(this);
    }

    /**
     * Used only for programmatic selection; it grows the pill like a press, and doFrame shrinks it
     * once the slide settles.
     */
    private void animateToIndex(int index) {
        positionSpring.setTarget(index);
        primePressSprings();
        animating = true;
        scheduleFrame();
    }

    // Grows the pill while it is pressed or moving.
    private void primePressSprings() {
        // pressSpring drives stretchAmount. Both scale springs get the same target, so the pill
        // grows evenly and doFrame returns both to 1.
        pressSpring.setTarget(1f);
        pillScaleXSpring.setTarget(1.3928572f);
        pillScaleYSpring.setTarget(1.3928572f);
    }

    /**
     * Ends a gesture without choosing a new tab: the pill returns to the committed selectedIndex,
     * clamped in case children were removed, and no event is sent.
     */
    private void settle() {
        tracking = false;
        pointerId = -1;
        positionSpring.setTarget(RangesKt.coerceIn(selectedIndex, 0, getLastIndex()));
        animating = true;
        dragOffsetSpring.setTarget(0f);
        pressGlowSpring.setTarget(0f);
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
        scheduleFrame();
    }

    private boolean getRtl() {
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL;
    }

    /**
     * Eight dp of inset split evenly among the children, at least 1px. At width 400px, density 2
     * and 4 children: (400 - 16) / 4 = 96.
     */
    private float getSlot() {
        return Math.max((getWidth() - 8f * density) / Math.max(getChildCount(), 1), 1f);
    }

    /**
     * Truncating gives the slot under x. With a 96px slot, x = 150 gives (150 - 8) / 96 ≈ 1.48, so
     * slot 1, and tab 2 in RTL with 4 tabs.
     */
    private int indexAt(float x) {
        int index = (int) ((x - 4f * density) / getSlot());
        index = RangesKt.coerceIn(index, 0, getLastIndex());
        return getRtl() ? getLastIndex() - index : index;
    }

    /**
     * Default is 0x121212 at alpha 0.4, i.e. 0x66121212.
     */
    private int containerTintColor() {
        int base = readColor("containerColor", Color.rgb(0x12, 0x12, 0x12));
        return withAlpha(base, readFloat("containerAlpha", 0.4f));
    }

    /**
     * Falls back when there is no map, no key or a null value.
     */
    private boolean readBoolean(@NonNull String key, boolean fallback) {
        ReadableMap params = glassParams;
        return params != null && params.hasKey(key) && !params.isNull(key)
            ? params.getBoolean(key) : fallback;
    }

    private float readFloat(@NonNull String key, float fallback) {
        ReadableMap params = glassParams;
        return params != null && params.hasKey(key) && !params.isNull(key)
            ? (float) params.getDouble(key) : fallback;
    }

    /**
     * Also guards against getString returning null, so callers never get null.
     */
    @NonNull
    private String readString(@NonNull String key, @NonNull String fallback) {
        ReadableMap params = glassParams;
        String value = params == null || !params.hasKey(key) || params.isNull(key)
            ? fallback : params.getString(key);
        return value != null ? value : fallback;
    }

    /**
     * A missing key reaches parseColor as the fallback string "", so the caller's fallback colour
     * is returned.
     */
    private int readColor(@NonNull String key, int fallback) {
        try {
            return Color.parseColor(readString(key, ""));
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException ignored) {
            // A missing key yields "", which Color.parseColor rejects by index.
            return fallback;
        }
    }

    /**
     * The colour's own alpha is dropped and replaced. For alpha 0.4, 0.4 × 255 = 102 gives 0x66;
     * values outside 0..1 are clamped first.
     */
    private int withAlpha(int color, float alpha) {
        int rgb = color & 0x00FFFFFF;
        int a = MathKt.roundToInt(RangesKt.coerceIn(alpha, 0f, 1f) * 255f);
        return rgb | (a << 24);
    }

    /**
     * Returns 0 with no children, so the clamps against it pin every index to 0.
     */
    private int getLastIndex() {
        return Math.max(getChildCount() - 1, 0);
    }

    /**
     * The host is invalidated too, because while it has a render node this bar is drawn through
     * it, not through this view's own draw.
     */
    private void invalidateAll() {
        invalidate();
        if (glassHost != null) {
            glassHost.invalidate();
        }
    }
}
