/*
 * Exercises LyricModule and LyricPlayerBase under Robolectric. start builds the overlay, a
 * LyricEngine reached through module.controller.player, on the main looper. setLyric loads LRC
 * text plus translations, and play drives timed line changes. Time passes only when the tests idle
 * the main looper, so every delay below is virtual. The tests check the overlay's line views, JS
 * events, screen-off and screen-on handling, look setters, marquee scrolling, dragging, and the
 * player's handling of several tags, speed and pause.
 */
package com.lorvoto.music.lyric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode lets the views measure and lay out real text, which the scrolling test
 * depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LyricTest {
  /**
   * Lines are timed at 0, 1.0 and 2.5 s after a [ti:] tag. The translation uses the same stamps,
   * so each line pairs with one translated line.
   */
  private static final String LYRIC = "[ti:Song]\n[00:00.00]one\n[00:01.00]two\n[00:02.50]three";
  private static final String TRANSLATION = "[00:00.00]uno\n[00:01.00]dos\n[00:02.50]tres";

  private ReactApplicationContext context;
  private LyricModule module;

  @Before
  public void setUp() {
    context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    module = (LyricModule) new LyricPackage().createNativeModules(context).get(0);
  }

  /**
   * Advances the paused main looper's clock by ms, running every task that falls due.
   */
  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /**
   * Overlay setup is posted to the main looper, so the looper is drained before the promise is
   * checked.
   */
  private void start() {
    WritableMap info = Arguments.createMap();
    info.putDouble("textSize", 20);
    info.putBoolean("translucent", true);
    PromiseImpl promise = new PromiseImpl();
    module.start(info, promise);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(promise.isSettled());
    assertFalse(promise.isRejected());
  }

  /**
   * The translation goes in as the only element of the extended-lyrics array.
   */
  private void load() {
    WritableArray extended = Arguments.createArray();
    extended.pushString(TRANSLATION);
    module.setLyric(LYRIC, extended);
  }

  private LyricEngine engine() {
    return module.controller.player;
  }

  /**
   * Index 0 holds the current line and index 1 its translation, as the assertions below show.
   */
  private String shown(int line) {
    return engine().lineViews[line].getText().toString();
  }

  private List<ReadableMap> emitted(String name) {
    List<ReadableMap> found = new ArrayList<>();
    for (ReactContext.JSCall call : context.getJSCalls()) {
      if (call.method.equals("emit") && call.args.get(0).equals(name)) found.add((ReadableMap) call.args.get(1));
    }
    return found;
  }

  @Test
  public void linesShowInTheOverlayAsTheirTimeComes() {
    start();
    start(); // already loaded: answered at once
    assertTrue(engine().root.isAttachedToWindow());
    load();
    // From 0 ms "one" shows at once, "two" after 1000 ms, and "three" after another 1500 ms, at
    // 2.5 s.
    module.play(0);
    assertEquals("one", shown(0));
    assertEquals("uno", shown(1));
    idle(1000);
    assertEquals("two", shown(0));
    assertEquals("dos", shown(1));
    idle(1500);
    assertEquals("three", shown(0));
    assertEquals("tres", shown(1));
  }

  @Test
  public void jsOutputsEmitLinesAndDisplayLines() {
    // No overlay is started here; line events reach JS once they are enabled.
    module.setLyricEnabled(true);
    load();
    module.play(0);
    idle(1000);
    List<ReadableMap> lines = emitted("lyric-line-play");
    ReadableMap last = lines.get(lines.size() - 1);
    assertEquals("two", last.getString("text"));
    assertEquals(List.of("dos"), last.toHashMap().get("extendedLyrics"));

    // The empty third line is left out of the published list, which holds only "A"; hiding the
    // first line empties it.
    module.setDisplayLines("Title", "A", "");
    module.setExtendedJsEnabled(true);
    List<ReadableMap> display = emitted(LyricPlayerBase.DISPLAY_LINES_EVENT);
    ReadableMap published = display.get(display.size() - 1);
    assertEquals("Title", published.getString("title"));
    assertEquals(List.of("A"), published.toHashMap().get("lines"));
    module.setShowFirstLine(false);
    display = emitted(LyricPlayerBase.DISPLAY_LINES_EVENT);
    assertEquals(List.of(), display.get(display.size() - 1).toHashMap().get("lines"));
  }

  @Test
  public void screenOffHoldsTheOverlayAndScreenOnShowsTheCurrentLine() {
    start();
    load();
    module.play(0);
    // While the screen is off the overlay stays on "one" though 1.2 s pass; screen-on brings it to
    // the current line, "two", within 10 ms.
    context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    idle(1200);
    assertEquals("one", shown(0));
    context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    idle(10);
    assertEquals("two", shown(0));
    idle(1500);
    assertEquals("three", shown(0));

    module.stopPlayback();
    assertEquals("", shown(0));
    LyricEngine first = engine();
    // release detaches the overlay and drops the engine, so the next start builds a fresh one.
    module.release();
    assertFalse(first.root != null && first.root.isAttachedToWindow());
    assertNull(module.controller.player);
    start();
    assertTrue(engine().root.isAttachedToWindow());

    // Suspended at screen-off; a JS flag turned on before screen-on must not keep it suspended.
    module.play(0);
    context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    idle(10);
    module.setLyricEnabled(true);
    context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    // 1.2 s after screen-on the line events have reached "two".
    idle(1200);
    List<ReadableMap> lines = emitted("lyric-line-play");
    assertEquals("two", lines.get(lines.size() - 1).getString("text"));
  }

  @Test
  public void lookSettersChangeTheOverlayAndDraggingReportsThePosition() {
    start();
    // translucent true from start gives a fully transparent background.
    assertEquals(Color.TRANSPARENT, ((ColorDrawable) engine().root.getBackground()).getColor());
    float size = engine().lineViews[0].getTextSize();
    module.setTextSize(30);
    assertTrue(engine().lineViews[0].getTextSize() > size);
    // Alignment 2 gives END gravity, and turning highlight off leaves the text white.
    module.setAlignment(2);
    assertEquals(Gravity.END, engine().lineViews[0].getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
    module.setHighlight(false);
    assertEquals(Color.WHITE, engine().lineViews[0].getCurrentTextColor());
    module.setTranslucent(false);
    assertTrue(Color.alpha(((ColorDrawable) engine().root.getBackground()).getColor()) > 0);
    module.setStyleIndex(1);
    assertEquals(Typeface.BOLD, engine().lineViews[0].getTypeface().getStyle());
    module.setMetadata("title", "Song");
    assertEquals("Song", engine().metadataView.getText().toString());
    module.setLyricText("x", "y", "z");
    assertEquals("z", shown(2));

    // A line wider than the overlay scrolls: after 500 ms scrollX is past the layout's left edge,
    // pause holds it still, and resume moves it on.
    module.setLyricText("a line much wider than the overlay window can ever show at once, so it scrolls", "", "");
    idle(500);
    int left = (int) engine().lineViews[0].getLayout().getLineLeft(0);
    int scrolled = engine().lineViews[0].getScrollX();
    assertTrue(scrolled > left);
    module.pausePlayback();
    idle(500);
    assertEquals(scrolled, engine().lineViews[0].getScrollX());
    module.resumePlayback();
    idle(200);
    assertTrue(engine().lineViews[0].getScrollX() > scrolled);

    // A drag 30 px right and 60 px down is reported on release as x 30, y 60.
    engine().root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    engine().root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 70, 0));
    engine().root.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 40, 70, 0));
    ReadableMap position = emitted("set-position").get(0);
    assertEquals(30, position.getInt("x"));
    assertEquals(60, position.getInt("y"));
  }

  @Test
  public void playerHonoursSeveralTagsSpeedAndPause() {
    List<Integer> changes = new ArrayList<>();
    // Records every index passed to onLineChanged, so the list shows each change in order.
    LyricPlayerBase player = new LyricPlayerBase() {
      @Override
      public void onLineChanged(int index) {
        changes.add(index);
      }
    };
    player.speed = 2f;
    // The double-tagged "ab" becomes two lines, at 1 s and 2 s, sorted before "c" at 3 s. At speed
    // 2, 500 ms of real time covers 1 s of lyric, reaching index 0, and 1000 ms covers 2 s,
    // reaching index 1.
    player.setLyric("[00:03.00]c\n[00:01.00][00:02.00]ab", null);
    player.play(0);
    idle(500);
    assertEquals(List.of(0), changes);
    idle(500);
    assertEquals(List.of(0, 1), changes);
    player.pause();
    idle(2000);
    assertEquals(List.of(0, 1), changes);
    // Restarting at 2.5 s reports index 1 again at once; 300 ms at double speed then reaches 3.1 s
    // and index 2.
    player.play(2500);
    idle(300);
    assertEquals(List.of(0, 1, 1, 2), changes);
  }
}
