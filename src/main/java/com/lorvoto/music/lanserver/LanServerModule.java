/*
 * Runs a small HTTP/1.1 server and a UDP broadcaster so a watch on the local network can find this
 * phone and fetch a playlist manifest plus each song's audio, lyric and cover. JS calls start with
 * a manifest and settings; start clears any earlier run, loads the song table, binds a port and
 * then begins broadcasting, while stop or invalidate tears the sockets and threads down. A watch's
 * prepare request moves a song to pending and emits an event, JS answers through setReady or
 * setFailed, and the watch's next prepare poll reports that outcome. Song entries sit in one
 * ordered map guarded by songLock, and per-song fields are volatile so request threads read them
 * without the lock.
 */
package com.lorvoto.music.lanserver;

import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 局域网歌曲同步服务端：通过 HTTP 提供清单、音频、歌词与封面，
 * 并周期性发送 UDP 广播，供手表在局域网中发现本机。
 * 进度、准备、跳过与同步结束事件经 RCTDeviceEventEmitter 发到 JS。
 */
public class LanServerModule extends ReactContextBaseJavaModule {
  private static final String TAG = "LXXWearLan";

  /**
   * Event names JS subscribes to through the device event emitter; payloads carry the song id,
   * plus done and total byte counts for progress.
   */
  public static final String EVENT_PREPARE = "LXXWearPrepare";
  public static final String EVENT_PROGRESS = "LXXWearProgress";
  public static final String EVENT_SKIP = "LXXWearSkip";
  /** 手表同步结束事件名。 */
  public static final String EVENT_FINISH = "LXXWearFinish";

  /**
   * Default HTTP port, used when settings carry no "port"; openServer walks upward from whatever
   * port was requested.
   */
  private static final int BASE_PORT = 8686;
  private static final int PORT_TRIES = 10; // 8686..8695
  /**
   * Every discovery packet is addressed to this UDP port.
   */
  private static final int DISCOVERY_PORT = 8687;
  /**
   * Pause between discovery rounds, and also the wait before retrying after a failed send.
   */
  private static final long BROADCAST_INTERVAL_MS = 2000L;
  /**
   * readHead stops once its buffer exceeds this size even without a blank line, bounding memory
   * per request.
   */
  private static final int MAX_HEAD_BYTES = 16 * 1024;

  /**
   * Values of Song.state, passed to JS as plain ints by getInfo; prepare moves IDLE or SKIPPED to
   * PENDING, and setReady or setFailed settle it.
   */
  private static final int STATE_IDLE = 0;     // 清单里有这首，但既没本地文件也没在拉
  private static final int STATE_PENDING = 1;  // 已请求 JS 拉取，尚未完成
  private static final int STATE_READY = 2;    // 本地文件可用
  private static final int STATE_FAILED = 3;   // 这轮拉取失败（详情在 errorMessage）
  private static final int STATE_SKIPPED = 4;  // 已被跳过

  /**
   * One manifest entry: the plain fields come from the manifest, and the volatile ones are written
   * by JS callbacks and read by handler threads. size stays -1 until ready, and a lyricRevision
   * differing from appliedLyricRevision makes the lyric endpoint answer 503.
   */
  private static class Song {
    String id = "";
    String name = "";
    String artist = "";
    String album = "";
    long duration;
    volatile int state = STATE_IDLE;
    volatile String filePath;
    volatile String extension = "";
    volatile long size = -1L;
    volatile String lyricRevision = "";
    volatile String appliedLyricRevision = "";
    volatile String lyric;
    volatile String coverPath;
    volatile String errorMessage;
  }

  /**
   * Held for every lookup, iteration and rebuild of the songs map; it does not cover writes to a
   * Song's own fields.
   */
  private final Object songLock = new Object();
  /**
   * Keyed by song id in manifest order, so the playlist JSON and getInfo list songs as the
   * manifest gave them; a repeated id replaces the earlier entry but keeps its position.
   */
  private final Map<String, Song> songs = new LinkedHashMap<>();

  /**
   * Zero while stopped; openServer sets it to the bound port, and the broadcast packet advertises
   * it.
   */
  private volatile int port = 0;
  /**
   * Read by the accept and broadcast loops as their exit condition; stopInternal clears it before
   * closing anything.
   */
  private volatile boolean running = false;
  private volatile String playlistId = "";
  private volatile String playlistName = "";
  /**
   * Kept as JSON text and reparsed by buildPlaylistJson on each playlist request.
   */
  private volatile String playlistsJson = "[]";
  private volatile String revision = "";
  private volatile String quality = "";
  /**
   * When non-empty, every request must send the same value in an X-LX-Token header or gets 401.
   */
  private volatile String token = "";
  private volatile String deviceName = "我的手机";
  /** 设置里的广播地址；为空时发受限广播和子网广播。 */
  private volatile String broadcastAddress = "";

  /**
   * Handles for the current run; stopInternal copies each to a local and nulls the field before
   * closing it, so a second stop finds nothing left to close.
   */
  private ServerSocket serverSocket;
  private Thread acceptThread;
  private ExecutorService pool;
  private Thread broadcastThread;
  private DatagramSocket broadcastSocket;

  public LanServerModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    // Name under which JS finds this module among the native modules.
    return "LanServer";
  }

  @Override
  public void invalidate() {
    // Releases the sockets and threads when React tears the module down.
    stopInternal();
    super.invalidate();
  }

  // ---- JS 侧接口 -------------------------------------------------------

  @ReactMethod
  public void start(String manifestJson, String settingsJson, Promise promise) {
    try {
      // Stopping first lets start double as restart without leaving the old listener bound; reset
      // true then drops every earlier song state.
      stopInternal();
      applyManifest(manifestJson, true);
      // Null or empty settings parse as an empty object, so each option falls back to its default.
      JSONObject settings = new JSONObject(settingsJson == null || settingsJson.isEmpty() ? "{}" : settingsJson);
      deviceName = settings.optString("name", "");
      // An empty name falls back to the device model, and to a fixed label if that is null.
      if (deviceName.isEmpty()) deviceName = Build.MODEL != null ? Build.MODEL : "我的手机";
      token = settings.optString("token", "");
      broadcastAddress = settings.optString("broadcastAddress", "");
      int requested = settings.optInt("port", BASE_PORT);
      // openServer tries ten consecutive ports from the requested one and returns -1 if none
      // binds.
      int actual = openServer(requested);
      if (actual <= 0) {
        promise.reject("E_PORT", "端口 " + BASE_PORT + "-" + (BASE_PORT + PORT_TRIES - 1) + " 都被占用了");
        return;
      }
      // Broadcasting starts only after a port is bound, since each packet carries the port.
      startBroadcast();
      WritableMap result = Arguments.createMap();
      result.putInt("port", actual);
      result.putString("ip", localIp());
      result.putString("name", deviceName);
      promise.resolve(result);
    } catch (Exception e) {
      Log.w(TAG, "启动失败", e);
      stopInternal();
      promise.reject("E_START", e.getMessage(), e);
    }
  }

  @ReactMethod
  public void stop(Promise promise) {
    stopInternal();
    promise.resolve(null);
  }

  @ReactMethod
  public void setManifest(String manifestJson, boolean reset, Promise promise) {
    try {
      // Usable while running; with reset false, ready songs whose files still exist and skipped
      // songs keep their state.
      applyManifest(manifestJson, reset);
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject("E_MANIFEST", e.getMessage(), e);
    }
  }

  /** JS 报告一首已备好：记录本地文件、歌词与封面，并标记为就绪。 */
  @ReactMethod
  public void setReady(String id, String filePath, String extension, double size, String lyric, String coverPath) {
    // An id missing from the current manifest is ignored without error.
    Song song = find(id);
    if (song == null) return;
    song.filePath = filePath;
    // A manifest extension wins; the reported one only fills an empty value.
    if ((song.extension == null || song.extension.isEmpty()) && extension != null && !extension.isEmpty()) {
      song.extension = extension;
    }
    // Numbers from JS arrive as double; the cast drops any fraction.
    song.size = (long) size;
    song.lyric = lyric;
    // Records the manifest's lyric revision as applied, which unblocks /api/lyric for this song.
    song.appliedLyricRevision = song.lyricRevision == null ? "" : song.lyricRevision;
    song.coverPath = coverPath;
    song.errorMessage = null;
    song.state = STATE_READY;
    Log.i(TAG, "已就绪 " + id + " (" + song.size + "B)");
  }

  /** JS 报告一首准备失败；失败信息会在 prepare 响应里返回给手表。 */
  @ReactMethod
  public void setFailed(String id, String message) {
    // Unknown ids are ignored; the message stays until resetSong, setReady or a manifest rebuild
    // replaces the entry.
    Song song = find(id);
    if (song == null) return;
    song.errorMessage = message;
    song.state = STATE_FAILED;
    Log.i(TAG, "准备失败 " + id + "：" + message);
  }

  @ReactMethod
  public void setLyric(String id, String lyric) {
    // Leaves state untouched; updating the applied revision ends the 503 that handleFile returns
    // while revisions differ.
    Song song = find(id);
    if (song == null) return;
    song.lyric = lyric;
    song.appliedLyricRevision = song.lyricRevision == null ? "" : song.lyricRevision;
    Log.i(TAG, "歌词已更新 " + id);
  }

  /** 清掉这首的失败状态，回到未准备。 */
  @ReactMethod
  public void resetSong(String id, Promise promise) {
    // Resolves false for an unknown id. Any state, ready included, returns to idle, so the next
    // prepare request emits a fresh prepare event.
    Song song = find(id);
    if (song == null) {
      promise.resolve(false);
      return;
    }
    song.errorMessage = null;
    song.state = STATE_IDLE;
    promise.resolve(true);
  }

  @ReactMethod
  public void getInfo(Promise promise) {
    // Snapshot for JS; the song list is copied under songLock so a concurrent manifest rebuild
    // cannot change it mid-iteration.
    try {
      WritableMap map = Arguments.createMap();
      map.putBoolean("running", running);
      map.putInt("port", port);
      map.putString("ip", localIp());
      map.putString("name", deviceName);
      map.putString("revision", revision);
      map.putString("quality", quality);
      map.putString("playlistName", playlistName);
      WritableArray array = Arguments.createArray();
      synchronized (songLock) {
        for (Song song : songs.values()) {
          WritableMap item = Arguments.createMap();
          item.putString("id", song.id);
          item.putString("name", song.name);
          item.putInt("state", song.state);
          // -1 until the song is ready.
          item.putDouble("size", song.size);
          if (song.errorMessage != null) item.putString("error", song.errorMessage);
          array.pushMap(item);
        }
      }
      map.putArray("songs", array);
      promise.resolve(map);
    } catch (Exception e) {
      promise.reject("E_INFO", e.getMessage(), e);
    }
  }

  /**
   * addListener and removeListeners are the hooks the React Native event emitter calls from JS;
   * events here are sent regardless, so both do nothing.
   */
  @ReactMethod
  public void addListener(String eventName) {}

  @ReactMethod
  public void removeListeners(double count) {}

  // ---- 服务生命周期 ---------------------------------------------------

  private void startBroadcast() {
    running = true; // 广播线程靠它判断何时退出
    // broadcastLoop runs until running turns false or the thread is interrupted.
    broadcastThread = new Thread(this::broadcastLoop, "lxxwear-broadcast");
    broadcastThread.start();
  }

  private void stopInternal() {
    // Cleared first so acceptLoop treats the exception from the closed server socket as shutdown
    // and does not log it.
    running = false;
    ServerSocket ss = serverSocket;
    serverSocket = null;
    if (ss != null) {
      try { ss.close(); } catch (IOException ignored) {}
    }
    ExecutorService ex = pool;
    pool = null;
    // shutdownNow stops the handler pool; acceptLoop, finding pool null, closes any further client
    // at once.
    if (ex != null) ex.shutdownNow();
    Thread bt = broadcastThread;
    broadcastThread = null;
    // The interrupt ends the broadcast thread's sleep; closing its socket below makes a send in
    // progress throw.
    if (bt != null) bt.interrupt();
    DatagramSocket sock = broadcastSocket;
    broadcastSocket = null;
    if (sock != null) sock.close();
    Thread at = acceptThread;
    acceptThread = null;
    // Closing the server socket above is what unblocks accept; the interrupt alone does not.
    if (at != null) at.interrupt();
    port = 0;
  }

  /** 从 requested 起依次尝试绑端口，绑成了再起 accept 线程；全部被占用返回 -1。 */
  private int openServer(int requested) {
    // With requested 8686 the candidates are 8686 through 8695; the first that binds is kept.
    for (int i = 0; i < PORT_TRIES; i++) {
      int candidate = requested + i;
      try {
        ServerSocket ss = new ServerSocket();
        // Address reuse lets a quick restart rebind a port still held in TIME_WAIT.
        ss.setReuseAddress(true);
        // Binds the wildcard address on the candidate port with a backlog of 16 pending
        // connections.
        ss.bind(new InetSocketAddress(candidate), 16);
        serverSocket = ss;
        port = candidate;
        running = true;
        // Four handler threads, so at most four requests are served at once and later ones wait in
        // the queue.
        pool = Executors.newFixedThreadPool(4);
        acceptThread = new Thread(this::acceptLoop, "lxxwear-accept");
        acceptThread.start();
        Log.i(TAG, "HTTP 服务已启动 :" + candidate);
        return candidate;
      } catch (IOException e) {
        // A bind failure is logged and the next port is tried.
        Log.w(TAG, "端口 " + candidate + " 不可用: " + e.getMessage());
      }
    }
    return -1;
  }

  // ---- 清单 -----------------------------------------------------------

  private Song find(String id) {
    synchronized (songLock) {
      return songs.get(id);
    }
  }

  /** reset 为 true 时不沿用旧状态；否则已就绪（文件仍在）或已跳过的歌曲保留原状态。 */
  private void applyManifest(String manifestJson, boolean reset) throws JSONException {
    // A null or empty manifest parses as an empty object, leaving no songs and empty playlist
    // fields.
    JSONObject manifest = new JSONObject(
      manifestJson == null || manifestJson.isEmpty() ? "{}" : manifestJson
    );
    synchronized (songLock) {
      // Old entries are copied before clearing so their state can be carried over by id.
      Map<String, Song> previous = new LinkedHashMap<>(songs);
      songs.clear();
      playlistId = manifest.optString("playlistId", "");
      playlistName = manifest.optString("playlistName", "");
      revision = manifest.optString("revision", "");
      quality = manifest.optString("quality", "");
      JSONArray lists = manifest.optJSONArray("playlists");
      playlistsJson = lists != null ? lists.toString() : "[]";

      JSONArray list = manifest.optJSONArray("songs");
      if (list != null) {
        for (int i = 0; i < list.length(); i++) {
          JSONObject item = list.optJSONObject(i);
          // Non-object items and items without an id are skipped.
          if (item == null) continue;
          Song song = new Song();
          song.id = item.optString("id", "");
          if (song.id.isEmpty()) continue;
          song.name = item.optString("name", "");
          song.artist = item.optString("artist", "");
          song.album = item.optString("album", "");
          song.duration = item.optLong("duration", 0);
          song.lyricRevision = item.optString("lyricRevision", "");
          String ext = item.optString("ext", "");
          // An empty ext leaves extension empty, which the playlist JSON reports as "mp3".
          if (!ext.isEmpty()) song.extension = ext;
          Song old = reset ? null : previous.get(song.id);
          // Only a ready song whose file still exists with non-zero length, or a skipped song,
          // keeps its state; failed and pending songs restart as idle. Example: reset false, old
          // state ready but file deleted, so the new entry is idle.
          if (old != null && ((old.state == STATE_READY && fileExists(old.filePath)) || old.state == STATE_SKIPPED)) {
            song.state = old.state;
            song.filePath = old.filePath;
            // The old extension replaces the manifest one, and appliedLyricRevision comes from the
            // old entry while lyricRevision is new, so a bumped revision makes /api/lyric answer
            // 503 until setLyric or setReady runs.
            song.extension = old.extension;
            song.size = old.size;
            song.lyric = old.lyric;
            song.appliedLyricRevision = old.appliedLyricRevision;
            song.coverPath = old.coverPath;
          }
          songs.put(song.id, song);
        }
      }
    }
    Log.i(TAG, "清单更新：" + playlistName + " / " + songs.size() + " 首 / " + revision);
  }

  // ---- accept 与请求分发 -------------------------------------------------

  private void acceptLoop() {
    // Loops until stop; accept throws once stopInternal closes the server socket.
    while (running) {
      Socket client;
      try {
        client = serverSocket.accept();
      } catch (IOException e) {
        if (running) Log.w(TAG, "accept 失败: " + e.getMessage());
        return;
      }
      // pool is read once; null means stop ran after accept returned, so the client is closed
      // unserved.
      Executor ex = pool;
      if (ex == null) {
        closeQuietly(client);
        continue;
      }
      // One request per connection: the socket is always closed in finally, matching the
      // Connection: close header on every response.
      ex.execute(() -> {
        try {
          handle(client);
        } catch (Exception e) {
          Log.w(TAG, "请求处理失败: " + e.getMessage());
        } finally {
          closeQuietly(client);
        }
      });
    }
  }

  private void handle(Socket client) throws IOException, JSONException {
    // A ten-second read timeout keeps a silent client from holding one of the four pool threads
    // forever.
    client.setSoTimeout(10_000);
    InputStream in = client.getInputStream();
    // readHead consumes bytes only up to the blank line, so any body stays in the stream for
    // handleFinish.
    String head = readHead(in);
    if (head == null || head.isEmpty()) return;

    String[] lines = head.split("\r\n");
    // For "GET /api/audio/abc HTTP/1.1", first[1] is "/api/audio/abc"; routing below goes by path
    // alone.
    String[] first = lines[0].split(" ");
    if (first.length < 2) return;
    String method = first[0];
    String target = first[1];

    String path = target;
    int q = target.indexOf('?');
    // The query string is dropped, so "/api/playlist?x=1" routes as "/api/playlist".
    if (q >= 0) path = target.substring(0, q);

    Map<String, String> headers = new LinkedHashMap<>();
    for (int i = 1; i < lines.length; i++) {
      String line = lines[i];
      int colon = line.indexOf(':');
      if (colon > 0) {
        // Names are lowercased so lookups use "range", "content-length" and "x-lx-token"; a
        // repeated header keeps its last value.
        headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
      }
    }

    OutputStream out = client.getOutputStream();

    // Checked before any route, ping included.
    if (!token.isEmpty()) {
      String got = headers.get("x-lx-token");
      if (got == null || !got.equals(token)) {
        sendJson(out, 401, "{\"error\":\"token\"}");
        return;
      }
    }

    if ("/api/ping".equals(path)) {
      JSONObject pong = new JSONObject();
      pong.put("service", "lxnx-lan");
      pong.put("version", 1);
      pong.put("name", deviceName);
      sendJson(out, 200, pong.toString());
      return;
    }
    if ("/api/playlist".equals(path)) {
      sendJson(out, 200, buildPlaylistJson().toString());
      return;
    }
    // The id after each prefix is percent-decoded, so "/api/prepare/a%20b" looks up "a b".
    if (path.startsWith("/api/prepare/")) {
      handlePrepare(out, decodeId(path.substring("/api/prepare/".length())));
      return;
    }
    if (path.startsWith("/api/skip/")) {
      handleSkip(out, decodeId(path.substring("/api/skip/".length())));
      return;
    }
    if ("/api/finish".equals(path)) {
      handleFinish(out, in, headers);
      return;
    }
    if (path.startsWith("/api/audio/")) {
      // Only audio honours a Range header; lyric and cover are always sent whole.
      handleFile(out, decodeId(path.substring("/api/audio/".length())), "audio", headers.get("range"));
      return;
    }
    if (path.startsWith("/api/lyric/")) {
      handleFile(out, decodeId(path.substring("/api/lyric/".length())), "lyric", null);
      return;
    }
    if (path.startsWith("/api/cover/")) {
      handleFile(out, decodeId(path.substring("/api/cover/".length())), "cover", null);
      return;
    }
    sendJson(out, 404, "{\"error\":\"not found\"}");
  }

  private void handlePrepare(OutputStream out, String id) throws IOException {
    // The watch polls this: the first call for an idle or skipped song emits a prepare event and
    // answers pending, and later calls answer pending until JS reports through setReady or
    // setFailed.
    Song song = find(id);
    if (song == null) {
      sendJson(out, 404, "{\"state\":\"failed\",\"message\":\"歌单里没有这首\"}");
      return;
    }
    switch (song.state) {
      case STATE_READY:
        sendJson(out, 200, "{\"state\":\"ready\"}");
        return;
      // Failed stays failed until resetSong or a manifest rebuild, so polling does not ask JS to
      // retry; the message is text from JS, hence the escaping builder.
      case STATE_FAILED:
        FlatJsonBuilder response = new FlatJsonBuilder();
        response.put("state", "failed");
        response.put("message", song.errorMessage == null ? "手机端准备失败" : song.errorMessage);
        sendJson(out, 200, response.toString());
        return;
      case STATE_IDLE:
      case STATE_SKIPPED:
        // State is set before emitting, so a poll arriving after this write answers pending
        // without another event.
        song.state = STATE_PENDING;
        emitPrepare(id);
        break;
      // STATE_PENDING：已经在处理中，直接答 pending。
    }
    // Reached for idle, skipped and pending songs.
    sendJson(out, 200, "{\"state\":\"pending\"}");
  }

  private void handleSkip(OutputStream out, String id) throws IOException {
    Song song = find(id);
    if (song == null) {
      sendJson(out, 404, "{\"error\":\"no song\"}");
      return;
    }
    // A ready song stays ready so its file can still be served; the skip event is emitted for any
    // known id.
    if (song.state != STATE_READY) {
      song.state = STATE_SKIPPED;
      song.errorMessage = null;
    }
    emitSkip(id);
    sendJson(out, 200, "{\"state\":\"skipped\"}");
  }

  private void handleFile(OutputStream out, String id, String kind, String rangeHeader)
    throws IOException {
    Song song = find(id);
    if (song == null) {
      sendJson(out, 404, "{\"error\":\"no song\"}");
      return;
    }
    // Lyrics are served from the text JS supplied, not from a file.
    if ("lyric".equals(kind)) {
      String current = song.lyricRevision == null ? "" : song.lyricRevision;
      String applied = song.appliedLyricRevision == null ? "" : song.appliedLyricRevision;
      // Example: manifest revision "2" with applied "1" gives 503; an empty manifest revision
      // skips this check.
      if (!current.isEmpty() && !current.equals(applied)) {
        // 清单里的歌词版本还没回填到本地。
        sendJson(out, 503, "{\"error\":\"lyric not ready\"}");
        return;
      }
      String text = song.lyric;
      if (text == null || text.isEmpty()) {
        sendJson(out, 404, "{\"error\":\"no lyric\"}");
        return;
      }
      byte[] body = text.getBytes(StandardCharsets.UTF_8);
      StringBuilder header = new StringBuilder();
      header.append("HTTP/1.1 200 OK\r\n");
      header.append("Content-Type: text/plain; charset=utf-8\r\n");
      header.append("Content-Length: ").append(body.length).append("\r\n");
      header.append("Connection: close\r\n\r\n");
      out.write(header.toString().getBytes(StandardCharsets.UTF_8));
      out.write(body);
      out.flush();
      return;
    }

    // Cover uses coverPath and audio uses filePath; fileExists treats a zero-length file as
    // missing, giving 404.
    String filePath = "cover".equals(kind) ? song.coverPath : song.filePath;
    if (filePath == null || !fileExists(filePath)) {
      sendJson(out, 404, "{\"error\":\"file not ready\"}");
      return;
    }
    serveFile(out, new File(filePath), rangeHeader, song);
  }

  /** 只含字符串值的扁平 JSON 对象拼接器。 */
  private static class FlatJsonBuilder {
    private final StringBuilder json = new StringBuilder("{");
    private boolean first = true;

    void put(String key, String value) {
      // A comma precedes every pair except the first.
      if (!first) json.append(',');
      first = false;
      json.append('"').append(escapeJson(key)).append("\":\"")
        .append(escapeJson(value)).append('"');
    }

    @Override
    public String toString() {
      return json.append('}').toString();
    }

    private static String escapeJson(String value) {
      // A null value is written as an empty string.
      if (value == null) return "";
      String quoted = JSONObject.quote(value);
      // quote returns the text wrapped in double quotes, so the first and last characters are cut.
      return quoted.substring(1, quoted.length() - 1);
    }
  }

  private void handleFinish(OutputStream out, InputStream in, Map<String, String> headers)
    throws IOException {
    // A missing or malformed body still emits the finish event, with zero counts, cancelled false
    // and an empty message, and still answers ok.
    JSONObject summary = null;
    String body = readBody(in, headers);
    if (!body.isEmpty()) {
      try { summary = new JSONObject(body); } catch (Exception ignored) {}
    }
    WritableMap payload = Arguments.createMap();
    payload.putInt("total", summary == null ? 0 : summary.optInt("total", 0));
    payload.putInt("downloaded", summary == null ? 0 : summary.optInt("downloaded", 0));
    payload.putInt("skipped", summary == null ? 0 : summary.optInt("skipped", 0));
    payload.putInt("removed", summary == null ? 0 : summary.optInt("removed", 0));
    payload.putBoolean("cancelled", summary != null && summary.optBoolean("cancelled", false));
    payload.putString("message", summary == null ? "" : summary.optString("message", ""));
    emit(EVENT_FINISH, payload);
    Log.i(TAG, "手表同步结束：" + (summary == null ? "{}" : summary.toString()));
    sendJson(out, 200, "{\"ok\":true}");
  }

  /**
   * Reads exactly Content-Length bytes after the head; a missing, non-numeric, zero, negative or
   * over-64 KB length yields "", and a stream that ends early yields what arrived.
   */
  private static String readBody(InputStream in, Map<String, String> headers) {
    try {
      String raw = headers.get("content-length");
      if (raw == null) return "";
      int length = Integer.parseInt(raw.trim());
      if (length <= 0 || length > 64 * 1024) return "";
      byte[] body = new byte[length];
      int offset = 0;
      while (offset < length) {
        int read = in.read(body, offset, length - offset);
        if (read <= 0) break;
        offset += read;
      }
      return new String(body, 0, offset, "UTF-8");
    } catch (Exception ignored) {
      return "";
    }
  }

  // ---- 内容响应构造 -----------------------------------------------------

  private JSONObject buildPlaylistJson() throws JSONException {
    // Every song is listed; audio.size is -1 and ready false unless the state is ready.
    JSONObject root = new JSONObject();
    root.put("playlistId", playlistId);
    root.put("playlistName", playlistName);
    root.put("revision", revision);
    root.put("quality", quality);
    try {
      // playlistsJson was produced from a JSONArray in applyManifest, so parsing it again rebuilds
      // the same array.
      root.put("playlists", new JSONArray(playlistsJson));
    } catch (Exception e) {
      // 格式不对时退回空数组，别因此让整个清单响应失败。
      root.put("playlists", new JSONArray());
    }
    JSONArray songsArray = new JSONArray();
    synchronized (songLock) {
      for (Song song : songs.values()) {
        JSONObject item = new JSONObject();
        item.put("id", song.id);
        item.put("name", song.name);
        item.put("artist", song.artist);
        item.put("album", song.album);
        item.put("duration", song.duration);
        if (song.lyricRevision != null && !song.lyricRevision.isEmpty()) {
          item.put("lyricRevision", song.lyricRevision);
        }
        JSONObject audio = new JSONObject();
        boolean ready = song.state == STATE_READY;
        audio.put("ready", ready);
        audio.put("ext", song.extension.isEmpty() ? "mp3" : song.extension);
        audio.put("size", ready ? song.size : -1L);
        item.put("audio", audio);
        songsArray.put(item);
      }
    }
    root.put("songs", songsArray);
    return root;
  }

  private void serveFile(OutputStream out, File file, String rangeHeader, Song song)
    throws IOException {
    long length = file.length();
    long start = 0;
    long end = length - 1;
    boolean partial = false;
    // Example for a 1000-byte file: "bytes=100-" serves 100..999, "bytes=-200" serves 800..999,
    // "bytes=100-5000" is cut to 100..999, and "bytes=2000-" ends in 416.
    if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
      try {
        String spec = rangeHeader.substring("bytes=".length()).trim();
        int dash = spec.indexOf('-');
        if (dash >= 0) {
          String a = spec.substring(0, dash).trim();
          String b = spec.substring(dash + 1).trim();
          partial = true;
          if (!a.isEmpty()) start = Long.parseLong(a);
          // bytes=-N 是最后 N 字节
          else if (!b.isEmpty()) { start = Math.max(0, length - Long.parseLong(b)); b = ""; }
          long requestedEnd = b.isEmpty() ? end : Long.parseLong(b);
          if (start > requestedEnd) {
            start = 0;
          } else {
            end = requestedEnd;
          }
        }
      } catch (NumberFormatException ignored) {
        // An unparseable number clears partial, so the response status is 200.
        partial = false;
      }
    }
    // 请求的结束位置超出文件时截到末尾
    if (end >= length) end = length - 1;
    if (start >= length) {
      String response = "HTTP/1.1 416 Range Not Satisfiable\r\n"
        + "Content-Range: bytes */" + length + "\r\n"
        + "Content-Length: 0\r\n"
        + "Connection: close\r\n\r\n";
      out.write(response.getBytes(StandardCharsets.UTF_8));
      out.flush();
      return;
    }
    // Inclusive range: start 800, end 999 gives 200 bytes.
    long contentLength = end - start + 1;

    StringBuilder header = new StringBuilder();
    if (partial) {
      header.append("HTTP/1.1 206 Partial Content\r\n");
    } else {
      header.append("HTTP/1.1 200 OK\r\n");
    }
    header.append("Content-Type: application/octet-stream\r\n");
    header.append("Accept-Ranges: bytes\r\n");
    header.append("Content-Length: ").append(contentLength).append("\r\n");
    if (partial) {
      header.append("Content-Range: bytes ").append(start).append('-').append(end)
        .append('/').append(length).append("\r\n");
    }
    header.append("Connection: close\r\n\r\n");
    out.write(header.toString().getBytes(StandardCharsets.UTF_8));

    // The first progress event reports the start offset, so a resumed download shows its real
    // position.
    if (song != null) emitProgress(song.id, start, length);

    byte[] buffer = new byte[32 * 1024];
    long sent = 0;
    long notBefore = start;
    long lastProgressAt = System.currentTimeMillis();
    try (FileInputStream fileIn = new FileInputStream(file)) {
      if (start > 0) {
        long skipped = 0;
        // skip may move fewer bytes than asked, so it repeats until start is reached or no
        // progress is made.
        while (skipped < start) {
          long n = fileIn.skip(start - skipped);
          if (n <= 0) break;
          skipped += n;
        }
      }
      while (sent < contentLength) {
        // Reads are capped at the remaining count so nothing past end is sent.
        int toRead = (int) Math.min(buffer.length, contentLength - sent);
        int n = fileIn.read(buffer, 0, toRead);
        if (n == -1) break;
        out.write(buffer, 0, n);
        sent += n;
        notBefore += n;
        long now = System.currentTimeMillis();
        // Progress events are throttled to at most one per 400 ms.
        if (song != null && now - lastProgressAt >= 400) {
          lastProgressAt = now;
          emitProgress(song.id, notBefore, length);
        }
      }
      out.flush();
    }
    // A closing event reports done equal to total, also after a partial range.
    if (song != null) emitProgress(song.id, length, length);
  }

  // ---- 局域网发现 -------------------------------------------------------

  private void broadcastLoop() {
    // Kept in a local so this thread closes its own socket even after a restart has put a new one
    // in the field.
    DatagramSocket own;
    try {
      own = new DatagramSocket();
      own.setBroadcast(true);
      // Published so stopInternal can close it.
      broadcastSocket = own;
    } catch (Exception e) {
      Log.w(TAG, "广播 socket 创建失败: " + e.getMessage());
      return;
    }
    while (running) {
      try {
        byte[] payload = buildBroadcastJson().getBytes(StandardCharsets.UTF_8);
        // 受限广播和子网广播各发一次；设置了广播地址时只发给它。
        DatagramPacket limited = new DatagramPacket(payload, payload.length,
          InetAddress.getByName(broadcastAddress.isEmpty() ? "255.255.255.255" : broadcastAddress), DISCOVERY_PORT);
        broadcastSocket.send(limited);
        String subnet = broadcastAddress.isEmpty() ? subnetBroadcast() : null;
        if (subnet != null) {
          DatagramPacket directed = new DatagramPacket(
            payload, payload.length, InetAddress.getByName(subnet), DISCOVERY_PORT);
          broadcastSocket.send(directed);
        }
        Thread.sleep(BROADCAST_INTERVAL_MS);
      } catch (InterruptedException e) {
        break;
      } catch (Exception e) {
        Log.w(TAG, "广播失败: " + e.getMessage());
        try {
          Thread.sleep(BROADCAST_INTERVAL_MS);
        } catch (InterruptedException ignored) {
          break;
        }
      }
    }
    // 只关自己的 socket：重启后字段里已是新线程的。
    if (broadcastSocket == own) broadcastSocket = null;
    // Closed whether the loop ended by stop, interrupt or error.
    own.close();
  }

  /**
   * Rebuilt every round, so a new port, name, revision or quality shows up in the next packet.
   */
  private String buildBroadcastJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("service", "lxnx-lan");
    json.put("version", 1);
    json.put("port", port);
    json.put("name", deviceName);
    json.put("revision", revision);
    json.put("quality", quality);
    return json.toString();
  }

  /** 本机 IPv4：跳过未启用与回环接口，优先 wlan 接口，否则取第一个可用地址。 */
  private String localIp() {
    // Returns null when no IPv4 address qualifies or enumeration throws; start and getInfo then
    // report a null ip.
    try {
      String fallback = null;
      for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!nic.isUp() || nic.isLoopback()) continue;
        for (InetAddress address : Collections.list(nic.getInetAddresses())) {
          if (!(address instanceof Inet4Address) || address.isLoopbackAddress()) continue;
          String ip = address.getHostAddress();
          if (ip == null || ip.isEmpty()) continue;
          String name = nic.getName() != null ? nic.getName() : "";
          // wlan 接口优先。
          if (name.startsWith("wlan")) return ip;
          if (fallback == null) fallback = ip;
        }
      }
      return fallback;
    } catch (Exception e) {
      Log.w(TAG, "取本机 IP 失败: " + e.getMessage());
      return null;
    }
  }

  private String subnetBroadcast() {
    String ip = localIp();
    if (ip == null) return null;
    int dot = ip.lastIndexOf('.');
    // A dot at or before index 0 is treated as unusable; otherwise the last octet becomes 255.
    if (dot <= 0) return null;
    return ip.substring(0, dot) + ".255";
  }

  // ---- 事件 --------------------------------------------------------------

  private void emitPrepare(String id) {
    WritableMap payload = Arguments.createMap();
    payload.putString("id", id);
    emit(EVENT_PREPARE, payload);
  }

  /**
   * Byte counts go to JS as doubles, since the map has no long type.
   */
  private void emitProgress(String id, long done, long total) {
    WritableMap payload = Arguments.createMap();
    payload.putString("id", id);
    payload.putDouble("done", done);
    payload.putDouble("total", total);
    emit(EVENT_PROGRESS, payload);
  }

  private void emitSkip(String id) {
    WritableMap payload = Arguments.createMap();
    payload.putString("id", id);
    emit(EVENT_SKIP, payload);
  }

  /**
   * Every event passes through here; emitter failures are logged and swallowed so request handling
   * goes on.
   */
  private void emit(String eventName, WritableMap payload) {
    try {
      getReactApplicationContext()
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventName, payload);
    } catch (Exception e) {
      // 发送失败只记日志，不影响请求处理。
      Log.w(TAG, "事件发送失败: " + e.getMessage());
    }
  }

  // ---- 工具 --------------------------------------------------------------

  private static void closeQuietly(Socket socket) {
    try {
      socket.close();
    } catch (IOException ignored) {}
  }

  /**
   * An empty file counts as missing, for carrying state over in applyManifest and for serving
   * files.
   */
  private static boolean fileExists(String path) {
    if (path == null || path.isEmpty()) return false;
    File file = new File(path);
    return file.isFile() && file.length() > 0;
  }

  /**
   * URLDecoder also turns "+" into a space; a malformed percent escape throws, and the raw text is
   * then used as the id.
   */
  private static String decodeId(String raw) {
    try {
      return URLDecoder.decode(raw, "UTF-8");
    } catch (Exception e) {
      return raw;
    }
  }

  /**
   * matched counts progress through "\r\n\r\n": 1 after \r, 2 after \r\n, 3 after \r\n\r, 4 when
   * done; any other byte resets it, to 1 if that byte is \r. An empty stream returns "", which
   * handle ignores.
   */
  private static String readHead(InputStream in) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    int b;
    int matched = 0;
    while ((b = in.read()) != -1) {
      buffer.write(b);
      if ((matched == 0 || matched == 2) && b == '\r') matched++;
      else if ((matched == 1 || matched == 3) && b == '\n') matched++;
      else matched = (b == '\r') ? 1 : 0;
      if (matched == 4 || buffer.size() > MAX_HEAD_BYTES) break;
    }
    return buffer.toString("UTF-8");
  }

  /**
   * Every JSON reply carries an exact Content-Length and Connection: close, since the socket is
   * closed after one request.
   */
  private static void sendJson(OutputStream out, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    String head = "HTTP/1.1 " + status + " " + statusText(status) + "\r\n"
      + "Content-Type: application/json; charset=utf-8\r\n"
      + "Content-Length: " + bytes.length + "\r\n"
      + "Connection: close\r\n\r\n";
    out.write(head.getBytes(StandardCharsets.UTF_8));
    out.write(bytes);
    out.flush();
  }

  /**
   * Codes without an entry, such as 503, get the generic reason "Status"; clients go by the
   * number.
   */
  private static String statusText(int status) {
    switch (status) {
      case 200:
        return "OK";
      case 206:
        return "Partial Content";
      case 401:
        return "Unauthorized";
      case 404:
        return "Not Found";
      default:
        return "Status";
    }
  }
}
