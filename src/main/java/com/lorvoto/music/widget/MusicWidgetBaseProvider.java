/*
 * Drives a music home-screen widget that several provider subclasses share, all through static
 * state. The public static broadcast helpers send explicit intents to MusicWidgetProvider.
 * onReceive writes the carried values into the "MusicWidgetPrefs" SharedPreferences and then
 * rebuilds RemoteViews for the placed widgets of the providers in PROVIDERS. updateWidget reads
 * everything back from those preferences, chooses layout and colors per provider class, wires the
 * button intents, and shows cached or placeholder artwork before starting an asynchronous load.
 * Artwork is decoded on one background thread and applied on the main thread only if the widget
 * still expects that URL. Lyric and progress updates are throttled with process-wide timestamps.
 */
package com.lorvoto.music.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.lorvoto.music.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Subclasses inherit all behavior; onUpdate passes getClass(), so each subclass's class object
 * alone selects its layout and theme.
 */
public abstract class MusicWidgetBaseProvider extends AppWidgetProvider {
    private static final String TAG = "MusicWidget";

    /**
     * A single thread means artwork downloads run one at a time, in the order they were requested.
     */
    private static final ExecutorService artworkExecutor = Executors.newSingleThreadExecutor();
    /**
     * Background results are posted here, so the artwork maps are read and written only on the
     * main thread, where onReceive and onUpdate also run.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * updateAllWidgets and the lyric and progress paths only reach widgets of classes listed here;
     * onUpdate still handles any subclass.
     */
    private static final Class<?>[] PROVIDERS = {
        MusicWidgetProvider.class,
        MusicWidgetTransparentProvider.class,
        MusicWidgetThemeProvider.class,
        MusicWidgetDarkProvider.class,
        MusicWidgetLightProvider.class
    };

    /**
     * Keyed by widget id, artworkUrls records the URL last requested, even while its load is still
     * running, and artworkBitmaps holds a bitmap only once that load has finished; updateWidget
     * treats matching entries in both as a cache hit.
     */
    private static final Map<Integer, String> artworkUrls = new HashMap<>();
    private static final Map<Integer, Bitmap> artworkBitmaps = new HashMap<>();
    /**
     * Both render caches are emptied wholesale once they grow past their cap rather than evicting
     * single entries.
     */
    private static final Map<String, Bitmap> iconCache = new HashMap<>();
    private static final Map<String, Bitmap> progressCache = new HashMap<>();

    private static final int ICON_RENDER_SIZE_DP = 24;

    /**
     * These timestamps and the pending lyric are static, so one throttle window is shared by every
     * provider class.
     */
    private static long lastProgressUpdate = 0;
    private static long lastLyricUpdate = 0;
    private static final long LYRIC_THROTTLE_MS = 200;
    private static Runnable pendingLyricUpdate = null;
    private static String pendingLyric = null;

    /**
     * Each placed widget gets a full rebuild through updateWidget, which may also start an artwork
     * load.
     */
    private static void updateAllWidgets(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        for (Class<?> provider : PROVIDERS) {
            int[] ids = mgr.getAppWidgetIds(new ComponentName(context, provider));
            for (int id : ids) updateWidget(context, mgr, id, provider);
        }
    }

    /**
     * Builds the complete RemoteViews for one widget from stored preferences, so any call
     * reproduces the whole widget, not only the field that changed.
     */
    private static void updateWidget(Context context, AppWidgetManager mgr, int appWidgetId, Class<?> provider) {
        int layoutId = getLayoutId(provider);
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

        boolean isThemeProvider = isThemeProvider(provider);
        SharedPreferences prefs = context.getSharedPreferences("MusicWidgetPrefs", Context.MODE_PRIVATE);

        // The fallbacks apply until onReceive has stored track info for the first time.
        String title = prefs.getString("widget_title", "奶音");
        String artist = prefs.getString("widget_artist", "未在播放");
        boolean isPlaying = prefs.getBoolean("widget_is_playing", false);
        String artworkUrl = prefs.getString("widget_artwork_url", null);
        String lyric = prefs.getString("widget_lyric", null);

        views.setTextViewText(R.id.widget_title, title);
        // A non-empty lyric takes the second text line in place of the artist; once the stored
        // lyric is an empty string, the artist shows again.
        String display = !TextUtils.isEmpty(lyric) ? lyric : artist;
        views.setTextViewText(R.id.widget_artist, display);

        int progress = prefs.getInt("widget_progress", 0);
        // Theme layouts draw progress as a tinted bitmap in updateThemeViews instead of a
        // ProgressBar.
        if (!isThemeProvider) {
            views.setProgressBar(R.id.widget_progress, 100, progress, false);
        }

        // On theme layouts updateThemeViews later replaces this resource with a tinted bitmap.
        int playIcon = isPlaying ? R.drawable.ic_widget_pause : R.drawable.ic_widget_play;
        views.setImageViewResource(R.id.btn_play_pause, playIcon);

        if (isThemeProvider) {
            boolean isDark = getWidgetIsDark(provider, prefs);
            updateThemeViews(context, views, prefs, isPlaying, isDark);
        }

        // Each button broadcasts back to this widget's own provider class, whose onReceive
        // forwards the press.
        views.setOnClickPendingIntent(R.id.btn_prev, createActionIntent(context, "OMG.Milky.Music.widget.PREV", provider));
        views.setOnClickPendingIntent(R.id.btn_play_pause, createActionIntent(context, "OMG.Milky.Music.widget.PLAY_PAUSE", provider));
        views.setOnClickPendingIntent(R.id.btn_next, createActionIntent(context, "OMG.Milky.Music.widget.NEXT", provider));

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            // Tapping the background or the artwork opens the app's launcher activity; both views
            // share one PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent);
            views.setOnClickPendingIntent(R.id.widget_artwork, pendingIntent);
        }

        boolean hasArtwork = !TextUtils.isEmpty(artworkUrl);
        if (!hasArtwork) {
            artworkUrls.remove(appWidgetId);
            artworkBitmaps.remove(appWidgetId);
            setPlaceholderArtwork(context, views, provider, prefs);
        } else {
            // The loaded bitmap is reused only when it belongs to the current URL; for a URL that
            // is new or still loading, the placeholder shows first.
            Bitmap bestFit = artworkUrl.equals(artworkUrls.get(appWidgetId)) ? artworkBitmaps.get(appWidgetId) : null;
            if (bestFit != null) {
                views.setImageViewBitmap(R.id.widget_artwork, bestFit);
            } else {
                setPlaceholderArtwork(context, views, provider, prefs);
            }
        }

        // The full update is pushed before loading starts, so the widget never waits on the
        // network for its text and buttons.
        mgr.updateAppWidget(appWidgetId, views);

        if (hasArtwork) {
            // Returns at once when this URL is already recorded for the widget, so repeated
            // rebuilds do not download it again.
            loadArtwork(context, mgr, appWidgetId, provider, artworkUrl);
        }
    }

    private static void updateThemeViews(Context context, RemoteViews views, SharedPreferences prefs, boolean isPlaying, boolean isDark) {
        // Dark mode puts white content on a black panel, light mode the reverse.
        int primaryColor = isDark ? Color.BLACK : Color.WHITE;
        int contentColor = isDark ? Color.WHITE : Color.BLACK;
        views.setInt(R.id.widget_text_group, "setBackgroundColor", primaryColor);
        views.setTextColor(R.id.widget_title, contentColor);
        views.setTextColor(R.id.widget_artist, contentColor);

        Bitmap prog = renderProgressBar(contentColor, prefs.getInt("widget_progress", 0));
        if (prog != null) views.setImageViewBitmap(R.id.widget_progress, prog);

        // All three icons use one content color so they contrast with the panel behind them.
        Bitmap play = renderIcon(context, isPlaying ? R.drawable.ic_widget_pause : R.drawable.ic_widget_play, contentColor, ICON_RENDER_SIZE_DP);
        Bitmap prev = renderIcon(context, R.drawable.ic_widget_prev, contentColor, ICON_RENDER_SIZE_DP);
        Bitmap next = renderIcon(context, R.drawable.ic_widget_next, contentColor, ICON_RENDER_SIZE_DP);

        if (play != null) views.setImageViewBitmap(R.id.btn_play_pause, play);
        if (prev != null) views.setImageViewBitmap(R.id.btn_prev, prev);
        if (next != null) views.setImageViewBitmap(R.id.btn_next, next);
    }

    /**
     * Tints a drawable into a square bitmap and caches it under "resId#color#sizeDp"; it returns
     * null on failure, and callers then keep the untinted resource or skip the change.
     */
    private static Bitmap renderIcon(Context context, int resId, int color, int sizeDp) {
        String cacheKey = resId + "#" + color + "#" + sizeDp;
        Bitmap cached = iconCache.get(cacheKey);
        if (cached != null) return cached;
        // The check runs before insertion, so the cache can hold 25 entries and is emptied on the
        // next miss.
        if (iconCache.size() > 24) iconCache.clear();
        try {
            Drawable d = context.getDrawable(resId);
            if (d == null) return null;
            Drawable mutable = d.mutate();
            mutable.setTint(color);
            // For example, 24 dp at density 2.75 gives round(66.0) = 66 px; the max keeps the
            // bitmap at least 1 px.
            int sizePx = Math.max(1, Math.round(sizeDp * context.getResources().getDisplayMetrics().density));
            Bitmap b = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            mutable.setBounds(0, 0, sizePx, sizePx);
            mutable.draw(c);
            iconCache.put(cacheKey, b);
            return b;
        } catch (Exception e) {
            Log.w(TAG, "Failed to render icon: " + e.getMessage());
            return null;
        }
    }

    /**
     * Draws a 300x8 px bar: a translucent full-width track with an opaque fill on top, cached per
     * color and clamped percentage.
     */
    private static Bitmap renderProgressBar(int color, int progress) {
        if (progress < 0) progress = 0;
        if (progress > 100) progress = 100;
        String cacheKey = color + "#" + progress;
        Bitmap cached = progressCache.get(cacheKey);
        if (cached != null) return cached;
        try {
            if (progressCache.size() > 32) progressCache.clear();
            int width = 300, height = 8;
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            Paint p = new Paint();
            // Track in a translucent tint, filled part in the full color
            p.setColor(withAlpha(color, 0.28f));
            c.drawRect(0, 0, width, height, p);
            // Integer math: progress 37 fills 37 * 300 / 100 = 111 px.
            int fill = (progress * width) / 100;
            p.setColor(color);
            c.drawRect(0, 0, fill, height, p);
            progressCache.put(cacheKey, b);
            return b;
        } catch (Exception e) {
            Log.w(TAG, "Failed to render progress bar: " + e.getMessage());
            return null;
        }
    }

    /**
     * The color's own alpha is replaced: 0.28 gives round(71.4) = 71, and RGB is kept from the low
     * 24 bits.
     */
    private static int withAlpha(int color, float alpha) {
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255f)));
        return (a << 24) | (color & 0x00FFFFFF);
    }

    private static PendingIntent createActionIntent(Context context, String action, Class<?> provider) {
        Intent intent = new Intent(context, provider);
        intent.setAction(action);
        // A request code derived from action and provider keeps each button's PendingIntent
        // separate, so FLAG_UPDATE_CURRENT does not merge them.
        int requestCode = (action + "#" + provider.getSimpleName()).hashCode();
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static boolean isThemeProvider(Class<?> provider) {
        return provider == MusicWidgetThemeProvider.class || provider == MusicWidgetDarkProvider.class || provider == MusicWidgetLightProvider.class;
    }

    /**
     * Dark and Light providers are fixed; only the plain theme provider follows the stored
     * preference.
     */
    private static boolean getWidgetIsDark(Class<?> provider, SharedPreferences prefs) {
        if (provider == MusicWidgetDarkProvider.class) return true;
        if (provider == MusicWidgetLightProvider.class) return false;
        // Dark is the default until UPDATE_THEME has stored a value.
        return prefs.getBoolean("widget_theme_is_dark", true);
    }

    /**
     * Transparent has its own layout, the three theme providers share one, and every other class
     * gets the default layout.
     */
    private static int getLayoutId(Class<?> provider) {
        if (provider == MusicWidgetTransparentProvider.class) return R.layout.widget_layout_transparent;
        if (isThemeProvider(provider)) return R.layout.widget_layout_theme;
        return R.layout.widget_layout;
    }

    /**
     * Records the URL before the work starts; the URL check in the posted callbacks drops any
     * result that a newer request has replaced.
     */
    private static void loadArtwork(Context context, AppWidgetManager mgr, int appWidgetId, Class<?> provider, String artworkUrl) {
        if (artworkUrl.equals(artworkUrls.get(appWidgetId))) return;
        artworkUrls.put(appWidgetId, artworkUrl);
        artworkBitmaps.remove(appWidgetId);

        artworkExecutor.execute(() -> {
            try {
                Bitmap raw;
                // http and https URLs are downloaded, and anything else is read as a local file
                // path.
                if (artworkUrl.startsWith("http://") || artworkUrl.startsWith("https://")) {
                    URL url = new URL(artworkUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.connect();
                    // The stream and the connection are released even when the status or the read
                    // throws.
                    try (InputStream is = conn.getInputStream()) {
                        raw = BitmapFactory.decodeStream(is);
                    } finally {
                        conn.disconnect();
                    }
                } else if (artworkUrl.startsWith("file://")) {
                    // Removes the scheme prefix so BitmapFactory receives a plain path.
                    raw = BitmapFactory.decodeFile(artworkUrl.replace("file://", ""));
                } else {
                    raw = BitmapFactory.decodeFile(artworkUrl);
                }

                // decodeStream and decodeFile return null for data they cannot decode; this falls
                // back to the placeholder like any other failure.
                if (raw == null) {
                    clearArtwork(context, mgr, appWidgetId, provider, artworkUrl);
                    return;
                }

                Bitmap result;
                // The source bitmap is freed even if rounding throws; the result is a separate
                // bitmap.
                try { result = toRoundedBitmap(raw); }
                finally { raw.recycle(); }

                mainHandler.post(() -> {
                    // Drop the result if the widget has moved on to another artwork meanwhile
                    if (!artworkUrl.equals(artworkUrls.get(appWidgetId))) { result.recycle(); return; }
                    artworkBitmaps.put(appWidgetId, result);
                    RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(provider));
                    views.setImageViewBitmap(R.id.widget_artwork, result);
                    // A partial update changes only the artwork and leaves the text and buttons
                    // from the last full update.
                    mgr.partiallyUpdateAppWidget(appWidgetId, views);
                });

            } catch (Exception e) {
                Log.e(TAG, "Failed to load artwork: " + e.getMessage());
                clearArtwork(context, mgr, appWidgetId, provider, artworkUrl);
            }
        });
    }

    /**
     * Resets the widget to the placeholder, but only if it still expects the URL that failed; a
     * newer request is left alone.
     */
    private static void clearArtwork(Context context, AppWidgetManager mgr, int appWidgetId, Class<?> provider, String byUrl) {
        SharedPreferences prefs = context.getSharedPreferences("MusicWidgetPrefs", Context.MODE_PRIVATE);
        mainHandler.post(() -> {
            // Removing the URL entry lets the next updateWidget try the load again.
            if (!byUrl.equals(artworkUrls.get(appWidgetId))) return;
            artworkUrls.remove(appWidgetId);
            artworkBitmaps.remove(appWidgetId);
            RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(provider));
            setPlaceholderArtwork(context, views, provider, prefs);
            mgr.partiallyUpdateAppWidget(appWidgetId, views);
        });
    }

    /**
     * Theme providers get the note icon tinted to match the panel; other layouts, or a failed
     * render, use the plain resource.
     */
    private static void setPlaceholderArtwork(Context context, RemoteViews views, Class<?> provider, SharedPreferences prefs) {
        if (isThemeProvider(provider)) {
            boolean isDark = getWidgetIsDark(provider, prefs);
            Bitmap art = renderIcon(context, R.drawable.ic_music_note, isDark ? Color.WHITE : Color.BLACK, 64);
            if (art != null) {
                views.setImageViewBitmap(R.id.widget_artwork, art);
                return;
            }
        }
        views.setImageViewResource(R.id.widget_artwork, R.drawable.ic_music_note);
    }

    /**
     * Center-crops to a square and draws it into a 128 px bitmap with 16 px corner radius; for a
     * 400x300 source, min = 300, x = 50, y = 0, and the scale is 128/300.
     */
    private static android.graphics.Bitmap toRoundedBitmap(android.graphics.Bitmap bitmap) {
        int size = 128;
        float radius = size * 0.125f;
        int min = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int x = (bitmap.getWidth() - min) / 2;
        int y = (bitmap.getHeight() - min) / 2;
        android.graphics.Bitmap cropped = android.graphics.Bitmap.createBitmap(bitmap, x, y, min, min);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        float scale = size / (float) min;
        matrix.setScale(scale, scale);
        android.graphics.Shader shader = new android.graphics.BitmapShader(cropped, android.graphics.Shader.TileMode.CLAMP, android.graphics.Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);
        android.graphics.Bitmap result = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(result);
        canvas.drawRoundRect(0, 0, size, size, radius, radius, paint);
        // createBitmap may return the source itself when the crop covers all of it; that one is
        // left for the caller, which recycles it.
        if (cropped != bitmap) cropped.recycle();
        return result;
    }

    /**
     * The artwork URL travels through preferences, written before the broadcast, not in the
     * intent; null keeps the previous URL, as null title or artist do in onReceive.
     */
    public static void broadcastTrackInfo(Context context, String title, String artist, boolean isPlaying, String artworkUrl) {
        Intent intent = new Intent(context, MusicWidgetProvider.class);
        intent.setAction("OMG.Milky.Music.widget.UPDATE");
        intent.putExtra("title", title);
        intent.putExtra("artist", artist);
        intent.putExtra("isPlaying", isPlaying);
        if (artworkUrl != null) {
            context.getSharedPreferences("MusicWidgetPrefs", Context.MODE_PRIVATE).edit().putString("widget_artwork_url", artworkUrl).apply();
        }
        context.sendBroadcast(intent);
    }

    public static void broadcastLyric(Context context, String lyric) {
        Intent intent = new Intent(context, MusicWidgetProvider.class);
        intent.setAction("OMG.Milky.Music.widget.UPDATE_LYRIC");
        intent.putExtra("lyric", lyric);
        context.sendBroadcast(intent);
    }

    // Lyric updates are throttled; within the throttle window only the latest lyric is applied.
    private void scheduleLyricUpdate(Context context, String lyric) {
        // A null lyric is ignored; an empty string is stored and makes the artist show again.
        if (lyric == null) return;
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int total = 0;
        for (Class<?> p : PROVIDERS) total += mgr.getAppWidgetIds(new ComponentName(context, p)).length;
        // With no widgets placed, the lyric is not even stored.
        if (total == 0) return;
        long now = System.currentTimeMillis();
        // If the last push was 120 ms ago, delay is 80 ms; a newer lyric within the window
        // replaces the pending one and reposts it, so the latest still lands when the window ends.
        long delay = LYRIC_THROTTLE_MS - (now - lastLyricUpdate);
        if (delay <= 0) { pushLyric(context, lyric); } else {
            pendingLyric = lyric;
            if (pendingLyricUpdate != null) mainHandler.removeCallbacks(pendingLyricUpdate);
            pendingLyricUpdate = () -> applyPendingLyric(context);
            mainHandler.postDelayed(pendingLyricUpdate, delay);
        }
    }

    /**
     * Clears the pending state before pushing, so a later lyric schedules afresh.
     */
    private void applyPendingLyric(Context context) {
        String lyric = pendingLyric;
        pendingLyric = null;
        pendingLyricUpdate = null;
        if (lyric != null) pushLyric(context, lyric);
    }

    /**
     * Stamps the time first, then stores the lyric and fully rebuilds every widget; loadArtwork's
     * URL check skips downloads repeated by these rebuilds.
     */
    private void pushLyric(Context context, String lyric) {
        lastLyricUpdate = System.currentTimeMillis();
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        SharedPreferences prefs = context.getSharedPreferences("MusicWidgetPrefs", Context.MODE_PRIVATE);
        prefs.edit().putString("widget_lyric", lyric).apply();
        for (Class<?> provider : PROVIDERS) {
            int[] ids = mgr.getAppWidgetIds(new ComponentName(context, provider));
            if (ids.length == 0) continue;
            for (int id : ids) updateWidget(context, mgr, id, provider);
        }
    }

    public static void broadcastProgress(Context context, int progress) {
        Intent intent = new Intent(context, MusicWidgetProvider.class);
        intent.setAction("OMG.Milky.Music.widget.UPDATE_PROGRESS");
        intent.putExtra("progress", progress);
        context.sendBroadcast(intent);
    }

    /**
     * Updates that arrive within 500 ms of the last applied one are dropped outright, with no
     * trailing update, and the stored progress is not changed for them.
     */
    private void updateProgress(Context context, int progress) {
        if (progress < 0) progress = 0;
        if (progress > 100) progress = 100;
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int total = 0;
        for (Class<?> p : PROVIDERS) total += mgr.getAppWidgetIds(new ComponentName(context, p)).length;
        if (total == 0) return;
        long now = System.currentTimeMillis();
        if (now - lastProgressUpdate < 500) return;
        lastProgressUpdate = now;
        SharedPreferences prefs = context.getSharedPreferences("MusicWidgetPrefs", Context.MODE_PRIVATE);
        prefs.edit().putInt("widget_progress", progress).apply();

        for (Class<?> provider : PROVIDERS) {
            int[] ids = mgr.getAppWidgetIds(new ComponentName(context, provider));
            if (ids.length == 0) continue;
            int layoutId = getLayoutId(provider);
            boolean isTheme = isThemeProvider(provider);
            Bitmap cachedTheme = null;
            if (isTheme) {
                boolean isDark = getWidgetIsDark(provider, prefs);
                // One bar bitmap per provider class is shared by all of its widget instances.
                cachedTheme = renderProgressBar(isDark ? Color.WHITE : Color.BLACK, progress);
            }
            for (int id : ids) {
                RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
                if (isTheme) {
                    if (cachedTheme != null) views.setImageViewBitmap(R.id.widget_progress, cachedTheme);
                } else views.setProgressBar(R.id.widget_progress, 100, progress, false);
                // Only the progress view is sent, so artwork and text stay as they were.
                mgr.partiallyUpdateAppWidget(id, views);
            }
        }
    }

    public static void broadcastTheme(Context context, boolean isDark) {
        Intent intent = new Intent(context, MusicWidgetProvider.class);
        intent.setAction("OMG.Milky.Music.widget.UPDATE_THEME");
        intent.putExtra("isDark", isDark);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class still handles the standard widget broadcasts and calls onUpdate for them.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action == null) return;
        switch (action) {
            case "OMG.Milky.Music.widget.UPDATE":
                String title = intent.getStringExtra("title");
                String artist = intent.getStringExtra("artist");
                boolean isPlaying = intent.getBooleanExtra("isPlaying", false);
                SharedPreferences.Editor editor = context.getSharedPreferences("MusicWidgetPrefs", Context.MODE_PRIVATE).edit();
                if (title != null) editor.putString("widget_title", title);
                if (artist != null) editor.putString("widget_artist", artist);
                // isPlaying is always written, and it becomes false when the extra is missing.
                editor.putBoolean("widget_is_playing", isPlaying);
                editor.apply();
                updateAllWidgets(context);
                break;
            case "OMG.Milky.Music.widget.PLAY_PAUSE":
            case "OMG.Milky.Music.widget.NEXT":
            case "OMG.Milky.Music.widget.PREV":
                // Forward button presses to the app as package-local INTERNAL_ broadcasts
                Intent romeIntent = new Intent(action.replace("widget.", "widget.INTERNAL_"));
                romeIntent.setPackage(context.getPackageName());
                context.sendBroadcast(romeIntent);
                break;
            case "OMG.Milky.Music.widget.UPDATE_LYRIC":
                scheduleLyricUpdate(context, intent.getStringExtra("lyric"));
                break;
            case "OMG.Milky.Music.widget.UPDATE_PROGRESS":
                updateProgress(context, intent.getIntExtra("progress", 0));
                break;
            case "OMG.Milky.Music.widget.UPDATE_THEME":
                // A missing extra stores light mode.
                boolean isDark = intent.getBooleanExtra("isDark", false);
                SharedPreferences prefs = context.getSharedPreferences("MusicWidgetPrefs", Context.MODE_PRIVATE);
                prefs.edit().putBoolean("widget_theme_is_dark", isDark).apply();
                updateAllWidgets(context);
                break;
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // getClass() is the concrete subclass, so each widget gets the layout and theme of the
        // provider that owns it.
        for (int appWidgetId : appWidgetIds) updateWidget(context, appWidgetManager, appWidgetId, getClass());
    }
}
