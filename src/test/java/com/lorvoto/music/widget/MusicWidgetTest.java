/*
 * Drives the widget module and checks what each of five widget providers shows through
 * Robolectric's widget host. The checks cover track text, the play/pause icon, throttled lyric and
 * progress updates, theme colours, button events sent to JavaScript, opening the app, and artwork
 * loading. setUp resets the provider's static throttle timestamps and creates one widget for each
 * provider. PartialUpdates replays partial updates onto the hosted views so the test can see them.
 * Updates land only after the main looper runs, so every check follows a call to idle, and the
 * first test also writes a PNG of each widget into the target folder.
 */
package com.lorvoto.music.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.lorvoto.music.MainActivity;
import com.lorvoto.music.R;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MusicWidgetTest.PartialUpdates.class)
public class MusicWidgetTest {
  /** The launcher's side of a partial update, which Robolectric's widget host leaves out. */
  @Implements(AppWidgetManager.class)
  public static class PartialUpdates extends ShadowAppWidgetManager {
    @Implementation
    protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
      // reapply changes the view the host already shows instead of inflating a new one, so the
      // state from earlier full updates stays and only the partial changes land on top.
      views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
    }
  }

  private Application app;
  private ReactApplicationContext react;
  private MusicWidgetModule module;
  private ShadowAppWidgetManager widgets;
  /**
   * The LinkedHashMap keeps providers in setUp's order, so loops over keySet visit them in that
   * order; each value is the widget id the host gave.
   */
  private final Map<Class<?>, Integer> ids = new LinkedHashMap<>();

  @Before
  public void setUp() throws Exception {
    // the provider keeps its throttles and artwork state in statics; each test starts afresh
    for (String name : new String[] {"lastProgressUpdate", "lastLyricUpdate"}) {
      // getDeclaredField throws NoSuchFieldException if either field is renamed, which fails
      // setUp; setLong with a null target works only because the fields are static longs.
      Field field = MusicWidgetBaseProvider.class.getDeclaredField(name);
      field.setAccessible(true);
      field.setLong(null, 0L);
    }
    app = RuntimeEnvironment.getApplication();
    react = new ReactApplicationContext(app);
    module = (MusicWidgetModule) new MusicWidgetPackage().createNativeModules(react).get(0);
    widgets = shadowOf(AppWidgetManager.getInstance(app));
    ids.put(MusicWidgetProvider.class, widgets.createWidget(MusicWidgetProvider.class, R.layout.widget_layout));
    ids.put(MusicWidgetTransparentProvider.class,
        widgets.createWidget(MusicWidgetTransparentProvider.class, R.layout.widget_layout_transparent));
    ids.put(MusicWidgetThemeProvider.class, widgets.createWidget(MusicWidgetThemeProvider.class, R.layout.widget_layout_theme));
    // The dark and light providers share the theme layout with the theme provider; as the theme
    // test shows, they differ only in how they react to updateTheme.
    ids.put(MusicWidgetDarkProvider.class, widgets.createWidget(MusicWidgetDarkProvider.class, R.layout.widget_layout_theme));
    ids.put(MusicWidgetLightProvider.class, widgets.createWidget(MusicWidgetLightProvider.class, R.layout.widget_layout_theme));
  }

  private View view(Class<?> provider) {
    return widgets.getViewFor(ids.get(provider));
  }

  private String text(Class<?> provider, int id) {
    return ((TextView) view(provider).findViewById(id)).getText().toString();
  }

  private static void idle(long ms) {
    // idleFor advances the main looper's clock and runs posted and delayed work that falls due
    // within it, so the throttle delays below pass without real waiting.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private int iconRes(Class<?> provider) {
    // getCreatedFromResId reports which drawable resource the icon was set from, which is how the
    // pause and play icons are told apart.
    return shadowOf(((ImageView) view(provider).findViewById(R.id.btn_play_pause)).getDrawable()).getCreatedFromResId();
  }

  @Test
  public void trackLyricProgressAndThemeReachEveryWidget() throws Exception {
    module.updateTrackInfo("Title", "Artist", true, null);
    // Ten milliseconds is enough to run the update posted to the main looper.
    idle(10);
    for (Class<?> provider : ids.keySet()) {
      assertEquals("Title", text(provider, R.id.widget_title));
      assertEquals("Artist", text(provider, R.id.widget_artist));
    }
    // isPlaying true shows the pause icon; the false call below shows the play icon.
    assertEquals(R.drawable.ic_widget_pause, iconRes(MusicWidgetProvider.class));
    module.updateTrackInfo("Title", "Artist", false, null);
    idle(10);
    assertEquals(R.drawable.ic_widget_play, iconRes(MusicWidgetTransparentProvider.class));

    module.updateLyric("first");
    idle(10);
    // The lyric replaces the text in the artist line.
    assertEquals("first", text(MusicWidgetProvider.class, R.id.widget_artist));
    module.updateLyric("second");
    module.updateLyric("third");
    idle(10);
    // second and third arrive inside the lyric throttle, so the widget still shows first; after
    // 250 ms more it shows third, the latest one.
    assertEquals("first", text(MusicWidgetProvider.class, R.id.widget_artist));
    idle(250);
    assertEquals("third", text(MusicWidgetLightProvider.class, R.id.widget_artist));

    module.updateProgress(37);
    idle(10);
    assertEquals(37, ((ProgressBar) view(MusicWidgetProvider.class).findViewById(R.id.widget_progress)).getProgress());
    // The theme layouts draw progress as a 300×8 bitmap in an ImageView, not in a ProgressBar.
    Bitmap bar = ((BitmapDrawable) ((ImageView) view(MusicWidgetThemeProvider.class)
        .findViewById(R.id.widget_progress)).getDrawable()).getBitmap();
    assertEquals(300, bar.getWidth());
    assertEquals(8, bar.getHeight());
    module.updateProgress(80);
    idle(10);
    // 80 arrives 10 ms after 37, inside the progress throttle, and with only 10 ms of idling the
    // bar still shows 37.
    assertEquals(37, ((ProgressBar) view(MusicWidgetProvider.class).findViewById(R.id.widget_progress)).getProgress());

    // With false, the theme and light providers get a white text group and the dark provider stays
    // black; true then turns only the theme provider black.
    module.updateTheme(false);
    idle(10);
    assertEquals(Color.WHITE, background(MusicWidgetThemeProvider.class));
    assertEquals(Color.BLACK, background(MusicWidgetDarkProvider.class));
    assertEquals(Color.WHITE, background(MusicWidgetLightProvider.class));
    module.updateTheme(true);
    idle(10);
    assertEquals(Color.BLACK, background(MusicWidgetThemeProvider.class));
    assertEquals(Color.WHITE, background(MusicWidgetLightProvider.class));

    // Writes a picture of every widget; this step asserts nothing.
    for (Class<?> provider : ids.keySet()) save(provider);
  }

  private int background(Class<?> provider) {
    // The cast requires the text group's background to be a plain ColorDrawable; any other
    // drawable type fails the test here.
    return ((ColorDrawable) ((LinearLayout) view(provider).findViewById(R.id.widget_text_group)).getBackground()).getColor();
  }

  private void save(Class<?> provider) throws Exception {
    View view = view(provider);
    // Hosted views have no size until a parent lays them out, so they are measured and laid out at
    // 320×120 first; otherwise they would draw at zero size.
    view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 320, 120);
    Bitmap picture = Bitmap.createBitmap(320, 120, Bitmap.Config.ARGB_8888);
    // This backdrop shows through any transparent parts of a widget, such as those of the
    // transparent provider.
    picture.eraseColor(Color.rgb(0x40, 0x70, 0x90));
    view.draw(new Canvas(picture));
    // The target folder must already exist, or FileOutputStream throws FileNotFoundException and
    // the test fails.
    try (FileOutputStream out = new FileOutputStream(new File("target", provider.getSimpleName() + ".png"))) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  @Test
  public void buttonsReachJavaScriptAndTheBodyOpensTheApp() {
    String[] buttons = {"prev", "playPause", "next"};
    int[] viewIds = {R.id.btn_prev, R.id.btn_play_pause, R.id.btn_next};
    for (Class<?> provider : new Class<?>[] {MusicWidgetProvider.class, MusicWidgetDarkProvider.class}) {
      for (int i = 0; i < buttons.length; i++) {
        // The JS call count is taken before the click, so only the calls this click caused are
        // checked.
        int sent = react.getJSCalls().size();
        view(provider).findViewById(viewIds[i]).performClick();
        idle(10);
        List<ReactContext.JSCall> calls = react.getJSCalls().subList(sent, react.getJSCalls().size());
        // Each click must give exactly one call: emit with widgetButtonPress and a map whose
        // button entry names the button; the button's name is the assertion message.
        assertEquals(buttons[i], 1, calls.size());
        assertEquals("emit", calls.get(0).method);
        assertEquals("widgetButtonPress", calls.get(0).args.get(0));
        assertEquals(buttons[i], ((ReadableMap) calls.get(0).args.get(1)).getString("button"));
      }
      // Clicking the widget body must start MainActivity; the application's shadow records the
      // start instead of launching it.
      view(provider).findViewById(R.id.widget_root).performClick();
      Intent started = shadowOf(app).getNextStartedActivity();
      assertNotNull(started);
      assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
    // Every broadcast whose action contains INTERNAL_ must name this app's package, which limits
    // delivery to that package.
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      if (intent.getAction().contains("INTERNAL_")) assertEquals(app.getPackageName(), intent.getPackage());
    }

    // After invalidate, button clicks must send nothing to JavaScript.
    module.invalidate();
    int sent = react.getJSCalls().size();
    view(MusicWidgetProvider.class).findViewById(R.id.btn_next).performClick();
    idle(10);
    assertEquals("no events once the module is torn down", sent, react.getJSCalls().size());
  }

  private Bitmap artwork(Class<?> provider) {
    return ((BitmapDrawable) ((ImageView) view(provider).findViewById(R.id.widget_artwork)).getDrawable()).getBitmap();
  }

  private Bitmap waitForArtwork(int size) throws Exception {
    // The artwork result arrives asynchronously, so this polls with real sleeps for up to 5 s and
    // idles the looper each time to apply what has arrived; it returns null if time runs out.
    long deadline = System.currentTimeMillis() + 5000;
    while (System.currentTimeMillis() < deadline) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
      View artwork = view(MusicWidgetProvider.class).findViewById(R.id.widget_artwork);
      // Waiting for a BitmapDrawable of the wanted width passes over the placeholder drawable.
      if (((ImageView) artwork).getDrawable() instanceof BitmapDrawable && artwork(MusicWidgetProvider.class).getWidth() == size) {
        return artwork(MusicWidgetProvider.class);
      }
    }
    return null;
  }

  @Test
  public void artworkLoadsRoundedOrLeavesThePlaceholder() throws Exception {
    File png = File.createTempFile("art", ".png");
    // The 300×200 red source is expected to come back 128 px wide; waitForArtwork checks only the
    // width.
    Bitmap source = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
    source.eraseColor(Color.RED);
    try (FileOutputStream out = new FileOutputStream(png)) {
      source.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    module.updateTrackInfo("T", "A", true, png.getPath());
    Bitmap art = waitForArtwork(128);
    assertNotNull(art);
    // The centre pixel (64,64) keeps the source's red, while the corner pixel is fully transparent
    // because the corners are rounded.
    assertEquals(Color.RED, art.getPixel(64, 64));
    assertEquals("rounded corner", 0, Color.alpha(art.getPixel(0, 0)));

    File junk = File.createTempFile("junk", ".png");
    // Three bytes that are not a PNG, and a path with no file behind it, must each leave the
    // music-note placeholder.
    java.nio.file.Files.write(junk.toPath(), new byte[] {1, 2, 3});
    for (String path : new String[] {junk.getPath(), "/no/such/file.png"}) {
      module.updateTrackInfo("T", "A", true, path);
      // The real sleep gives the load time to fail before idle applies the result.
      Thread.sleep(300);
      idle(10);
      ImageView placeholder = view(MusicWidgetProvider.class).findViewById(R.id.widget_artwork);
      assertEquals(path, R.drawable.ic_music_note, shadowOf(placeholder.getDrawable()).getCreatedFromResId());
    }
    assertTrue(art.getWidth() == 128);
  }
}
