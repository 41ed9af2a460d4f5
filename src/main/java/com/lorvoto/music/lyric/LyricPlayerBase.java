/*
 * The timed lyric player LyricController builds on. setLyric parses a lyric in timed-line form
 * ("[mm:ss.xx]text", several tags on one line allowed) with its extended lyrics (translations in
 * the same form) and hands the lines to onLyricsLoaded, each a HashMap of "text" and
 * "extendedLyrics". play(time) then calls onLineChanged(index) on the main thread when each
 * line's time comes, with speed scaling time; pause, stopTimer and a suspension stop the calls.
 */
package com.lorvoto.music.lyric;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LyricPlayerBase {
    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d+(?:\\.\\d+)?)\\]");
    static final String DISPLAY_LINES_EVENT = "lyric-display-lines";

    /** Lyric time passes this many times as fast as real time. */
    float speed = 1f;
    /**
     * Created the first time start runs or either JS flag is enabled, and never cleared, so
     * dispatchLine can require it whenever a JS flag is set.
     */
    LyricEventEmitter eventEmitter = null;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private long[] lineTimes = new long[0];
    private boolean playing;
    private boolean suspended;
    private long anchorLyricTime;
    private long anchorUptime;
    private int lastIndex = -1;

    /** Loads a lyric and its extended lyrics; playback stops until the next play. */
    public void setLyric(String lyric, List<String> extendedLyrics) {
        stopTimer();
        TreeMap<Long, String> main = parse(lyric);
        List<TreeMap<Long, String>> extended = new ArrayList<>();
        if (extendedLyrics != null) {
            for (String text : extendedLyrics) extended.add(parse(text));
        }
        List<HashMap<String, Object>> lines = new ArrayList<>(main.size());
        lineTimes = new long[main.size()];
        for (Map.Entry<Long, String> entry : main.entrySet()) {
            ArrayList<String> translations = new ArrayList<>();
            for (TreeMap<Long, String> times : extended) {
                String text = times.get(entry.getKey());
                if (text != null) translations.add(text);
            }
            HashMap<String, Object> line = new HashMap<>();
            line.put("text", entry.getValue());
            line.put("extendedLyrics", translations);
            lineTimes[lines.size()] = entry.getKey();
            lines.add(line);
        }
        lastIndex = -1;
        onLyricsLoaded(lines);
    }

    /** Plays from the given lyric time in milliseconds. */
    public void play(long timeMs) {
        anchorLyricTime = timeMs;
        anchorUptime = SystemClock.uptimeMillis();
        playing = true;
        lastIndex = -1;
        if (!suspended) tick();
    }

    public void pause() {
        if (!playing) return;
        anchorLyricTime = currentTime();
        playing = false;
        handler.removeCallbacks(tick);
    }

    void stopTimer() {
        playing = false;
        handler.removeCallbacks(tick);
    }

    /** Holds the calls while suspended; lifting it resumes at the current time. */
    void setSuspended(boolean value) {
        suspended = value;
        handler.removeCallbacks(tick);
        if (!value && playing) tick();
    }

    /** Hands the title and the shown lines on to JavaScript as one event. */
    void publishLines(String title, List lines) {
        if (eventEmitter == null) return;
        WritableMap event = Arguments.createMap();
        event.putString("title", title);
        event.putArray("lines", Arguments.makeNativeArray(lines));
        eventEmitter.emit(DISPLAY_LINES_EVENT, event);
    }

    public void onLyricsLoaded(List lines) {
    }

    public void onLineChanged(int index) {
    }

    private long currentTime() {
        return anchorLyricTime + (long) ((SystemClock.uptimeMillis() - anchorUptime) * speed);
    }

    private void tick() {
        long now = currentTime();
        int index = -1;
        while (index + 1 < lineTimes.length && lineTimes[index + 1] <= now) index++;
        if (index != lastIndex && index >= 0) {
            lastIndex = index;
            onLineChanged(index);
        }
        if (playing && !suspended && index + 1 < lineTimes.length) {
            long wait = (long) Math.ceil((lineTimes[index + 1] - now) / (double) speed);
            handler.postDelayed(tick, Math.max(wait, 1));
        }
    }

    private static TreeMap<Long, String> parse(String lyric) {
        TreeMap<Long, String> lines = new TreeMap<>();
        if (lyric == null) return lines;
        for (String raw : lyric.split("\r?\n")) {
            Matcher matcher = TIME_TAG.matcher(raw);
            List<Long> times = new ArrayList<>();
            int end = 0;
            while (matcher.find() && matcher.start() == end) {
                times.add(Long.parseLong(matcher.group(1)) * 60_000L
                        + Math.round(Double.parseDouble(matcher.group(2)) * 1000));
                end = matcher.end();
            }
            String text = raw.substring(end).trim();
            for (Long time : times) lines.put(time, text);
        }
        return lines;
    }
}
