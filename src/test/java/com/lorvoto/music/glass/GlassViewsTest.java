/*
 * Robolectric tests, with native graphics, of the glass views and their managers: LiquidGlassView
 * over a GlassBackdropHost, LiquidTabBar, the overlay frame, the portrait dock and the wide-pane
 * track. Most tests put a host in a real activity, size children with exact measure and layout,
 * render the host through GlassRender's hardware path and check pixels. Others drive touches and
 * the main looper's clock and read private fields by reflection. Several also assert that the
 * render-effect, refraction-shader and highlight-shader feature flags stayed on after drawing.
 */
package com.lorvoto.music.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Robolectric draw real pixels, which every pixel check here relies on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlassViewsTest {
  private Activity activity;
  private ThemedReactContext context;

  /** Vertical black and white stripes, 10 px each. */
  static final class Stripes extends View {
    private final Paint paint = new Paint();

    Stripes(Context context) {
      super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      // Stripe colour follows (x / 10) % 2: x 0 to 9 black, 10 to 19 white, so pixel 15 is white.
      for (int x = 0; x < getWidth(); x += 10) {
        paint.setColor((x / 10) % 2 == 0 ? Color.BLACK : Color.WHITE);
        canvas.drawRect(x, 0, x + 10, getHeight(), paint);
      }
    }
  }

  /** A solid view that counts how often it is drawn. */
  static final class Counting extends View {
    /**
     * Incremented by onDraw, so it counts content draws; the background set in the constructor is
     * drawn outside onDraw.
     */
    int draws;

    Counting(Context context, int color) {
      super(context);
      setBackgroundColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      draws++;
    }
  }

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    // The managers create views from a ThemedReactContext, which here joins a React application
    // context to the activity.
    context = new ThemedReactContext(new ReactApplicationContext(RuntimeEnvironment.getApplication()), activity);
  }

  private static void place(View view, int l, int t, int r, int b) {
    // EXACTLY specs pin the measured size to the box before layout, so views that read measured
    // size match their bounds.
    view.measure(View.MeasureSpec.makeMeasureSpec(r - l, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(b - t, View.MeasureSpec.EXACTLY));
    view.layout(l, t, r, b);
  }

  private GlassBackdropHost showHost(int w, int h) {
    GlassBackdropHost host = new GlassBackdropViewManager().createView(context);
    activity.setContentView(host, new ViewGroup.LayoutParams(w, h));
    // Runs posted work so the host is attached before children are added.
    shadowOf(Looper.getMainLooper()).idle();
    return host;
  }

  private static void idle(long ms) {
    // Advances the main looper's clock by ms, running frame callbacks and delayed posts due in
    // that time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private static Object field(Object target, String name) throws Exception {
    // getDeclaredField looks only at the runtime class itself, so the field must be declared there
    // and not in a superclass.
    Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(target);
  }

  private static void touch(View view, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    // Down time and event time are equal; metaState is 0.
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    view.dispatchTouchEvent(event);
    event.recycle();
  }

  private static int red(int c) { return Color.red(c); }
  private static int green(int c) { return Color.green(c); }

  private LiquidGlassView glassOverStripes(boolean chromatic) {
    GlassBackdropHost host = showHost(400, 200);
    Stripes stripes = new Stripes(context);
    host.addView(stripes);
    LiquidGlassViewManager manager = new LiquidGlassViewManager();
    LiquidGlassView glass = manager.createView(context);
    // Half-transparent red tint, so the glass centre should lean red over the grey stripes.
    manager.setTintColor(glass, "rgba(255,0,0,0.5)");
    manager.setBorderRadius(glass, 24);
    manager.setBlurRadius(glass, 8f);
    manager.setRefractionHeight(glass, 20f);
    manager.setRefractionAmount(glass, 20f);
    manager.setChromaticAberration(glass, chromatic);
    host.addView(glass);
    place(stripes, 0, 0, 400, 200);
    // The glass covers x 100 to 300 and y 50 to 150 of the 400 × 200 host.
    place(glass, 100, 50, 300, 150);
    return glass;
  }

  @Test
  public void liquidGlassBendsBlursAndTintsTheBackdrop() throws Exception {
    LiquidGlassView glass = glassOverStripes(true);
    // No highlight blur, so the pixel checks see only bend, blur and tint.
    new LiquidGlassViewManager().setHighlightBlurRadius(glass, 0f);
    Bitmap picture = GlassRender.render((View) glass.getParent());
    GlassRender.save(picture, "liquid-glass.png");

    // The glass centre; red minus green over 30 shows the tint.
    int center = picture.getPixel(200, 100);
    assertTrue("tinted red: " + Integer.toHexString(center), red(center) - green(center) > 30);
    // Inside the glass bounds but outside its rounded corner, so the stripe shows untinted and red
    // equals green.
    int corner = picture.getPixel(101, 51);
    assertEquals("outside the rounded corner", red(corner), green(corner));
    // Left of the glass: plain stripe.
    int outside = picture.getPixel(50, 100);
    assertEquals(red(outside), green(outside));
    assertTrue(FeatureFlags.INSTANCE.getRenderEffectEnabled());
    assertTrue(FeatureFlags.INSTANCE.getRefractionShaderEnabled());
    assertTrue(FeatureFlags.INSTANCE.getHighlightShaderEnabled());

    // A software snapshot of the host draws its subtree directly.
    Bitmap snapshot = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
    ((View) glass.getParent()).draw(new Canvas(snapshot));
    // x 15 is in the second stripe, white, so the software path drew the stripes unblurred there.
    assertEquals(Color.WHITE, snapshot.getPixel(15, 100));
  }

  @Test
  public void shadowStaysBesideTheGlassUnderAFadingParent() throws Exception {
    GlassBackdropHost host = showHost(200, 200);
    host.setBackgroundColor(Color.WHITE);
    FrameLayout fading = new FrameLayout(context);
    fading.setAlpha(0.5f);
    LiquidGlassView glass = new LiquidGlassView(context);
    glass.setShadow(8f, 0f, 0f, Color.BLACK, 1f);
    fading.addView(glass);
    host.addView(fading);
    place(fading, 0, 0, 200, 200);
    place(glass, 50, 50, 150, 150);
    // x 46 is 4 px left of the glass edge at 50; on the white host, red below 240 there means a
    // shadow darkened it despite the parent's half alpha.
    int beside = GlassRender.render(host).getPixel(46, 100);
    assertTrue("shadow beside the glass: " + Integer.toHexString(beside), red(beside) < 240);
  }

  @Test
  public void refractionMovesOnlyTheEdgeBand() throws Exception {
    LiquidGlassView glass = glassOverStripes(false);
    View host = (View) glass.getParent();
    Bitmap bent = GlassRender.render(host);
    // Renders the same scene unbent for comparison.
    glass.setRefractionAmountDp(0f);
    Bitmap flat = GlassRender.render(host);
    int edgeDiff = 0;
    // x 105 to 114 lies just inside the glass's left edge at 100; the red difference summed over
    // those 10 columns must exceed 40.
    for (int x = 105; x < 115; x++) edgeDiff += Math.abs(red(bent.getPixel(x, 100)) - red(flat.getPixel(x, 100)));
    assertTrue("edge band refracted: " + edgeDiff, edgeDiff > 40);
    // The centre pixel must be identical, so refraction leaves the middle alone.
    assertEquals(flat.getPixel(200, 100), bent.getPixel(200, 100));
    assertTrue(FeatureFlags.INSTANCE.getRefractionShaderEnabled());
  }

  @Test
  public void srcUriBackdropIsDrawnWithoutAHost() throws Exception {
    // A 20 × 20 solid blue PNG on disk, loaded through a file URI.
    File png = File.createTempFile("backdrop", ".png");
    Bitmap blue = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
    blue.eraseColor(Color.BLUE);
    try (FileOutputStream out = new FileOutputStream(png)) {
      blue.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    LiquidGlassViewManager manager = new LiquidGlassViewManager();
    LiquidGlassView glass = manager.createView(context);
    FrameLayout list = new FrameLayout(context);
    activity.setContentView(list);
    list.addView(glass, 100, 100);
    // Loading starts while the glass is attached, then the remove and re-add below must not lose
    // it.
    manager.setSrcUri(glass, "file://" + png.getAbsolutePath());
    // Detached while loading and attached again, as a recycled list row is.
    list.removeView(glass);
    list.addView(glass, 100, 100);
    place(glass, 0, 0, 100, 100);
    Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    // Loading is asynchronous, so the loop sleeps, runs main-looper work and redraws until the
    // centre is clearly blue or 5 s pass.
    long deadline = System.currentTimeMillis() + 5000;
    int center;
    do {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
      picture.eraseColor(Color.TRANSPARENT);
      glass.draw(new Canvas(picture));
      center = picture.getPixel(50, 50);
    } while (Color.blue(center) - Color.red(center) < 60 && System.currentTimeMillis() < deadline);
    // Alpha 255 means the glass paints its area opaquely.
    assertTrue("blue backdrop under white tint: " + Integer.toHexString(center),
        Color.blue(center) - Color.red(center) >= 60 && Color.alpha(center) == 255);
  }

  @Test
  public void managerParsesColoursAsItsCommentsSay() throws Exception {
    LiquidGlassViewManager manager = new LiquidGlassViewManager();
    LiquidGlassView glass = manager.createView(context);
    // Expected parses: rgb channels clamp and round, so 300 becomes ff and 12.6 becomes 0d; alpha
    // 0.5 gives 127.5, rounded to 0x80; an alpha of 128 is taken as 0 to 255; junk or a malformed
    // number falls back to opaque white.
    String[][] cases = {
      {"transparent", "00000000"}, {"#80FF0000", "80ff0000"}, {"rgb(300, 12.6, 0)", "ffff0d00"},
      {"rgba(0,0,0,0.5)", "80000000"}, {"rgba(0,0,0,128)", "80000000"}, {"junk", "ffffffff"},
      {"rgb(1.2.3, 0, 0)", "ffffffff"},
    };
    for (String[] c : cases) {
      manager.setTintColor(glass, c[0]);
      // Integer.toHexString(0) is "0", so it is padded to eight digits; every other case has
      // non-zero alpha and already eight.
      assertEquals(c[0], c[1], Integer.toHexString((Integer) field(glass, "tintColor")).replaceFirst("^0$", "00000000"));
    }
  }

  private LiquidTabBar tabsInHost(GlassBackdropHost host) {
    View backdrop = new View(context);
    backdrop.setBackgroundColor(Color.GRAY);
    host.addView(backdrop);
    LiquidTabsViewManager manager = new LiquidTabsViewManager();
    LiquidTabBar bar = manager.createView(context);
    // Id 42 comes back as the first argument of receiveEvent.
    bar.setId(42);
    for (int i = 0; i < 4; i++) bar.addView(new View(context));
    host.addView(bar);
    place(backdrop, 0, 0, 400, 200);
    place(bar, 0, 100, 400, 164);
    // Four 98 px slots from x 4: slot i spans 4 + 98i to 4 + 98(i + 1), so slot 1 is 102 to 200
    // and slot 2 is 200 to 298.
    for (int i = 0; i < 4; i++) place(bar.getChildAt(i), 4 + i * 98, 4, 4 + (i + 1) * 98, 60);
    WritableMap params = Arguments.createMap();
    params.putString("highlightKind", "ambient");
    manager.setGlassParams(bar, params);
    // Starts with slot 1 selected.
    manager.setSelectedIndex(bar, 1);
    return bar;
  }

  private static List<ReactContext.JSCall> calls(View view) {
    // The JavaScript calls the bar's React context keeps; tests read the last one.
    return ((ReactContext) view.getContext()).getJSCalls();
  }

  @Test
  public void tabsDrawPillAndSendTheTappedIndex() throws Exception {
    GlassBackdropHost host = showHost(400, 200);
    LiquidTabBar bar = tabsInHost(host);
    Bitmap picture = GlassRender.render(host);
    GlassRender.save(picture, "liquid-tabs.png");
    // Centre of slot 1, x 151, at y 132, mid-height of the bar at 100 to 164; compared with the
    // centre of slot 3.
    int pill = picture.getPixel(4 + 98 + 49, 132);
    int other = picture.getPixel(4 + 3 * 98 + 49, 132);
    assertTrue("pill lighter than another slot", green(pill) > green(other) + 5);

    // x 249 is the centre of slot 2, in the bar's own coordinates.
    touch(bar, MotionEvent.ACTION_DOWN, 249, 32);
    idle(100);
    // Rendered while pressed so the press path is drawn too.
    GlassRender.render(host); // pressed: the pill lens refracts
    touch(bar, MotionEvent.ACTION_UP, 249, 32);
    ReactContext.JSCall call = calls(bar).get(calls(bar).size() - 1);
    assertEquals("receiveEvent", call.method);
    assertEquals(42, call.args.get(0));
    assertEquals("topTabSelect", call.args.get(1));
    WritableMap event = (WritableMap) call.args.get(2);
    // A tap on slot 2 sends index 2 with dragged false.
    assertEquals(2, event.getInt("index"));
    assertFalse(event.getBoolean("dragged"));
    assertTrue(FeatureFlags.INSTANCE.getRefractionShaderEnabled());
    assertTrue(FeatureFlags.INSTANCE.getHighlightShaderEnabled());
  }

  @Test
  public void tabsDragAndCancel() throws Exception {
    GlassBackdropHost host = showHost(400, 200);
    LiquidTabBar bar = tabsInHost(host);
    // x 53 is the centre of slot 0; moving through 150 to 249 drags the pill to slot 2.
    touch(bar, MotionEvent.ACTION_DOWN, 53, 32);
    touch(bar, MotionEvent.ACTION_MOVE, 150, 32);
    touch(bar, MotionEvent.ACTION_MOVE, 249, 32);
    touch(bar, MotionEvent.ACTION_UP, 249, 32);
    WritableMap event = (WritableMap) calls(bar).get(calls(bar).size() - 1).args.get(2);
    assertEquals(2, event.getInt("index"));
    assertTrue(event.getBoolean("dragged"));

    int sent = calls(bar).size();
    // x 347 is the centre of slot 3; a press ended by cancel must send no event.
    touch(bar, MotionEvent.ACTION_DOWN, 4 + 3 * 98 + 49, 32);
    touch(bar, MotionEvent.ACTION_CANCEL, 4 + 3 * 98 + 49, 32);
    assertEquals(sent, calls(bar).size());
    idle(3000);
    // After 3 s the springs rest, no frame is pending, and the position stays at 2, so the
    // cancelled press did not move the selection.
    assertFalse("frames stop once the springs rest", (Boolean) field(bar, "frameScheduled"));
    assertEquals(2f, ((SpringSimulator) field(bar, "positionSpring")).getPosition(), 0.05f);

    host.removeView(bar);
    // Set while detached; the spring must still reach 0 once the bar is attached again.
    new LiquidTabsViewManager().setSelectedIndex(bar, 0);
    host.addView(bar);
    idle(3000);
    assertEquals("set while detached, slides once attached", 0f,
        ((SpringSimulator) field(bar, "positionSpring")).getPosition(), 0.05f);
  }

  @Test
  public void overlayChildrenAreDrawnOnceAboveTheGlass() throws Exception {
    GlassBackdropHost host = showHost(200, 200);
    LiquidGlassView glass = new LiquidGlassView(context);
    glass.setTintColor(Color.GREEN);
    glass.setGlassAmount(1f);
    host.addView(glass);
    DockedPageFrame overlay = new GlassOverlayManager().createView(context);
    Counting child = new Counting(context, Color.RED);
    DockedPageFrame nested = new DockedPageFrame(context);
    Counting nestedChild = new Counting(context, Color.BLUE);
    overlay.addView(child);
    nested.addView(nestedChild);
    overlay.addView(nested);
    host.addView(overlay);
    place(glass, 0, 0, 200, 200);
    place(overlay, 0, 0, 200, 200);
    place(child, 50, 50, 150, 150);
    place(nested, 0, 0, 40, 40);
    place(nestedChild, 0, 0, 40, 40);
    // Resets the counters so only draws made by the render below are counted.
    child.draws = 0;
    nestedChild.draws = 0;

    Bitmap picture = GlassRender.render(host);
    assertEquals(1, child.draws);
    assertEquals(1, nestedChild.draws);
    // The child covers 50 to 150, so its centre is red; (180, 180) is outside it, where the green
    // glass shows.
    assertEquals(Color.RED, picture.getPixel(100, 100));
    assertTrue(green(picture.getPixel(180, 180)) > 200);

    // One renderer across frames, as a window draws: the overlay's cached display list must
    // follow the host from one path to the other when the last glass goes or the first comes.
    host.setBackgroundColor(0xff404040);
    // Half-alpha red over a 0x40 grey host: red = 255·128/255 + 64·127/255 ≈ 0xa0 and green ≈
    // 0x20; drawing the child twice would push red higher.
    child.setBackgroundColor(0x80ff0000);
    place(glass, 0, 0, 200, 40);
    GlassRender.Window window = new GlassRender.Window(host);
    window.frame();
    host.removeView(glass);
    int direct = window.frame().getPixel(100, 100);
    // The glass was shrunk to the top 40 px and then removed, so (100, 100) shows only the host
    // and the child.
    assertEquals("drawn once over the host: " + Integer.toHexString(direct), 0xa0, red(direct), 2);
    assertEquals(0x20, green(direct), 2);
    host.addView(glass);
    // With the glass back, the same pixel must match, so the child is still drawn only once.
    assertEquals("drawn once beside the glass", direct, window.frame().getPixel(100, 100));
  }

  @Test
  public void dockExpandsAndCollapses() throws Exception {
    PortraitDockLayoutManager manager = new PortraitDockLayoutManager();
    FloatingTabBar bar = manager.createView(context);
    FrameLayout dock = new FrameLayout(context);
    View dockContent = new View(context);
    View pill = new View(context);
    dock.addView(dockContent, new FrameLayout.LayoutParams(400, 100));
    dock.addView(pill, new FrameLayout.LayoutParams(400, 60));
    bar.addView(new View(context));
    bar.addView(dock);
    activity.setContentView(bar, new ViewGroup.LayoutParams(400, 800));
    shadowOf(Looper.getMainLooper()).idle();
    place(dock, 0, 700, 400, 800);
    manager.setInset(bar, 20f);
    // The inset in pixels: 20 dp times the display density.
    float inset = 20f * activity.getResources().getDisplayMetrics().density;

    // An upward drag of 40 px moves the pill down by its full 60 px height and the dock content by
    // 60 minus the inset, floored at 0.
    touch(bar, MotionEvent.ACTION_DOWN, 200, 600);
    touch(bar, MotionEvent.ACTION_MOVE, 200, 560);
    touch(bar, MotionEvent.ACTION_UP, 200, 560);
    idle(500);
    assertEquals(60f, pill.getTranslationY(), 0.01f);
    assertEquals(Math.max(60f - inset, 0f), dockContent.getTranslationY(), 0.01f);

    touch(bar, MotionEvent.ACTION_DOWN, 200, 600);
    // A downward drag of 50 px brings the pill back to 0.
    touch(bar, MotionEvent.ACTION_MOVE, 200, 650);
    touch(bar, MotionEvent.ACTION_UP, 200, 650);
    idle(500);
    assertEquals(0f, pill.getTranslationY(), 0.01f);

    // Marking the dock secondary moves the pill away too; clearing it is followed by another
    // upward drag.
    manager.setSecondary(bar, true);
    idle(500);
    assertEquals(60f, pill.getTranslationY(), 0.01f);
    manager.setSecondary(bar, false);
    idle(500);
    touch(bar, MotionEvent.ACTION_DOWN, 200, 600);
    touch(bar, MotionEvent.ACTION_MOVE, 200, 560);
    touch(bar, MotionEvent.ACTION_UP, 200, 560);
    idle(500);
    // setActiveTab does not move the pill at once; the change waits for a posted check that runs
    // during the next idle.
    manager.setActiveTab(bar, "library");
    assertEquals("collapses only after the posted check", 60f, pill.getTranslationY(), 0.01f);
    idle(500);
    assertEquals(0f, pill.getTranslationY(), 0.01f);
  }

  @Test
  public void widePaneTrackFollowsClampedProgress() {
    WidePaneTrackManager manager = new WidePaneTrackManager();
    PageTrackView track = manager.createView(context);
    place(track, 0, 0, 900, 100);
    // On a 900 px track, progress 1 shifts by -300 px.
    manager.setPageProgress(track, 1f);
    assertEquals(-300f, track.getTranslationX(), 0.01f);
    // Progress is clamped to 0 to 1, so 2 gives the same -300 and -1 gives 0.
    manager.setPageProgress(track, 2f);
    assertEquals(-300f, track.getTranslationX(), 0.01f);
    manager.setPageProgress(track, -1f);
    assertEquals(0f, track.getTranslationX(), 0.01f);
  }
}
