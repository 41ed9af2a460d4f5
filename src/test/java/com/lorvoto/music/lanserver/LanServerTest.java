/*
 * Exercises LanServerModule over real loopback sockets under Robolectric. Each test calls start
 * with the shared manifest, which binds HTTP on a free port and announces over UDP. It then sends
 * hand-built HTTP/1.1 requests carrying the X-LX-Token header and checks statuses, bodies and the
 * events the module emits to JS, which the context records as JSCalls. Bridge calls such as
 * setReady, setLyric, setFailed and setManifest change what later requests return. The context,
 * module and port are rebuilt for every test, and the module is invalidated after each one.
 */
package com.lorvoto.music.lanserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanServerTest {
  /**
   * Two songs: only "a" has a lyricRevision, so the tests use "a" as the song that becomes ready
   * and "b" as the one that fails, is skipped or has no lyric.
   */
  private static final String MANIFEST = "{\"playlistName\":\"Mix\",\"revision\":\"r1\",\"songs\":["
      + "{\"id\":\"a\",\"name\":\"A\",\"lyricRevision\":\"2\"},{\"id\":\"b\",\"name\":\"B\"}]}";

  private ReactApplicationContext context;
  private LanServerModule module;
  private int port;

  /**
   * One parsed reply: status from the status line, head as everything before the blank line, and
   * body as the raw bytes after it.
   */
  static final class Response {
    int status;
    String head;
    byte[] body;

    String text() {
      return new String(body, StandardCharsets.UTF_8);
    }
  }

  @Before
  public void setUp() throws Exception {
    context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    module = (LanServerModule) new LanServerPackage().createNativeModules(context).get(0);
    // A port the OS reported free a moment ago; its socket is closed so the module can bind the
    // same number.
    port = freePort();
  }

  @After
  public void tearDown() {
    module.invalidate();
  }

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /**
   * The requested port goes into the settings JSON, and broadcastAddress is loopback so the
   * discovery announcement reaches the test's UDP socket. A rejected promise fails with its
   * message.
   */
  private ReadableMap start(int requested) throws Exception {
    PromiseImpl promise = new PromiseImpl();
    module.start(MANIFEST, "{\"name\":\"Phone\",\"token\":\"t0k\",\"port\":" + requested
        + ",\"broadcastAddress\":\"127.0.0.1\"}", promise);
    assertFalse(promise.getMessage(), promise.isRejected());
    return (ReadableMap) promise.getValue();
  }

  /**
   * The helper reads until end of stream, so it returns only after the server closes the
   * connection. Content-Length counts UTF-8 bytes, not chars.
   */
  private Response http(String method, String path, String token, String range, String body) throws Exception {
    try (Socket socket = new Socket("127.0.0.1", port)) {
      StringBuilder request = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: x\r\n");
      if (token != null) request.append("X-LX-Token: ").append(token).append("\r\n");
      if (range != null) request.append("Range: ").append(range).append("\r\n");
      if (body != null) request.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n");
      request.append("\r\n");
      if (body != null) request.append(body);
      OutputStream out = socket.getOutputStream();
      out.write(request.toString().getBytes(StandardCharsets.UTF_8));
      out.flush();
      InputStream in = socket.getInputStream();
      ByteArrayOutputStream all = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; ) all.write(buffer, 0, n);
      byte[] bytes = all.toByteArray();
      // ISO-8859-1 maps each byte to one char, so the index of the blank line is also a byte
      // offset and split + 4 skips exactly the four CRLF bytes in the byte array.
      String raw = new String(bytes, StandardCharsets.ISO_8859_1);
      int split = raw.indexOf("\r\n\r\n");
      Response response = new Response();
      response.head = raw.substring(0, split);
      // "HTTP/1.1 206 Partial Content" splits on spaces to give 206 at index 1.
      response.status = Integer.parseInt(response.head.split(" ")[1]);
      response.body = java.util.Arrays.copyOfRange(bytes, split + 4, bytes.length);
      return response;
    }
  }

  private Response get(String path) throws Exception {
    return http("GET", path, "t0k", null, null);
  }

  /**
   * Keeps only "emit" calls whose first argument is the event name; the second argument is the
   * payload map.
   */
  private List<ReactContext.JSCall> events(String name) {
    List<ReactContext.JSCall> found = new ArrayList<>();
    for (ReactContext.JSCall call : context.getJSCalls()) {
      if (call.method.equals("emit") && call.args.get(0).equals(name)) found.add(call);
    }
    return found;
  }

  private static ReadableMap payload(ReactContext.JSCall call) {
    return (ReadableMap) call.args.get(1);
  }

  private File file(String name, String content) throws Exception {
    File file = File.createTempFile(name, ".bin");
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  @Test
  public void watchDiscoversPreparesAndDownloadsASong() throws Exception {
    // The listener is bound to port 8687 before start so the first announcement is caught. The 5 s
    // timeout makes receive throw instead of hanging.
    try (DatagramSocket discovery = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8687))) {
      discovery.setSoTimeout(5000);
      ReadableMap started = start(port);
      assertEquals(port, started.getInt("port"));
      assertEquals("Phone", started.getString("name"));
      DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
      discovery.receive(packet);
      JSONObject announce = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
      assertEquals("lxnx-lan", announce.getString("service"));
      assertEquals(port, announce.getInt("port"));
      assertFalse("the token stays off the air", announce.has("token"));
    }

    assertEquals("lxnx-lan", new JSONObject(get("/api/ping").text()).getString("service"));
    // Without the token header the same route answers 401.
    assertEquals(401, http("GET", "/api/ping", null, null, null).status);
    JSONObject playlist = new JSONObject(get("/api/playlist").text());
    assertEquals(2, playlist.getJSONArray("songs").length());
    assertFalse(playlist.getJSONArray("songs").getJSONObject(0).getJSONObject("audio").getBoolean("ready"));

    // Asking twice for a pending song yields one prepare event, not two.
    assertEquals("pending", new JSONObject(get("/api/prepare/a").text()).getString("state"));
    assertEquals("pending", new JSONObject(get("/api/prepare/a").text()).getString("state"));
    assertEquals(1, events(LanServerModule.EVENT_PREPARE).size());
    assertEquals("a", payload(events(LanServerModule.EVENT_PREPARE).get(0)).getString("id"));

    File audio = file("audio", "0123456789");
    // Marks "a" ready with a 10-byte file; the trailing null is the cover path, which another test
    // sets.
    module.setReady("a", audio.getPath(), "mp3", 10, null, null);
    assertEquals("ready", new JSONObject(get("/api/prepare/a").text()).getString("state"));
    Response whole = get("/api/audio/a");
    assertEquals(200, whole.status);
    assertEquals("0123456789", whole.text());
    List<ReactContext.JSCall> progress = events(LanServerModule.EVENT_PROGRESS);
    // The last progress event reports all 10 bytes done once the whole file has been sent.
    assertEquals(10.0, payload(progress.get(progress.size() - 1)).getDouble("done"), 0);

    module.stop(new PromiseImpl());
    assertTrue("port closed", closedWithin(port, 2000));
  }

  /** A listening socket closed while its accept is blocked goes away once the accept returns. */
  private static boolean closedWithin(int port, long millis) throws Exception {
    long deadline = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < deadline) {
      // A successful connect means the port still listens, so the loop waits 20 ms and retries;
      // ConnectException means refused. A 2000 ms budget allows roughly 100 attempts.
      try (Socket ignored = new Socket("127.0.0.1", port)) {
        Thread.sleep(20);
      } catch (java.net.ConnectException closed) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void audioRangesAreServedAsAsked() throws Exception {
    start(port);
    module.setReady("a", file("audio", "0123456789").getPath(), "mp3", 10, null, null);
    // Ranges are inclusive: bytes 2 to 5 of "0123456789" give four bytes, "2345", out of a total
    // of 10.
    Response part = http("GET", "/api/audio/a", "t0k", "bytes=2-5", null);
    assertEquals(206, part.status);
    assertEquals("2345", part.text());
    assertTrue(part.head, part.head.contains("Content-Range: bytes 2-5/10"));
    // An open-ended range runs to the last byte: from 7 it gives "789".
    assertEquals("789", http("GET", "/api/audio/a", "t0k", "bytes=7-", null).text());
    // A range starting past the 10-byte end is refused with 416.
    assertEquals(416, http("GET", "/api/audio/a", "t0k", "bytes=20-25", null).status);
    // "b" was never made ready, so its audio is 404.
    assertEquals(404, get("/api/audio/b").status);
  }

  @Test
  public void lyricCoverFailureSkipAndFinish() throws Exception {
    start(port);
    // Song "a" has a lyricRevision, so it answers 503 until setLyric supplies the text, while "b"
    // has none and answers 404.
    assertEquals(503, get("/api/lyric/a").status);
    module.setLyric("a", "[00:01.00]hi");
    Response lyric = get("/api/lyric/a");
    assertEquals(200, lyric.status);
    assertEquals("[00:01.00]hi", lyric.text());
    assertEquals(404, get("/api/lyric/b").status);
    // The last setReady argument is a cover file, served as-is at /api/cover.
    module.setReady("a", file("audio", "x").getPath(), "mp3", 1, null, file("cover", "COVER").getPath());
    assertEquals("COVER", get("/api/cover/a").text());

    module.setFailed("b", "boom");
    JSONObject failed = new JSONObject(get("/api/prepare/b").text());
    assertEquals("failed", failed.getString("state"));
    assertEquals("boom", failed.getString("message"));
    // resetSong puts the failed song back to pending.
    module.resetSong("b", new PromiseImpl());
    assertEquals("pending", new JSONObject(get("/api/prepare/b").text()).getString("state"));

    assertEquals("skipped", new JSONObject(get("/api/skip/b").text()).getString("state"));
    assertEquals("b", payload(events(LanServerModule.EVENT_SKIP).get(0)).getString("id"));

    // The finish body's counts and flag reappear unchanged in the finish event.
    Response finish = http("POST", "/api/finish", "t0k", null, "{\"total\":2,\"downloaded\":1,\"skipped\":1,\"cancelled\":true}");
    assertEquals(200, finish.status);
    ReadableMap done = payload(events(LanServerModule.EVENT_FINISH).get(0));
    assertEquals(2, done.getInt("total"));
    assertEquals(1, done.getInt("downloaded"));
    assertEquals(1, done.getInt("skipped"));
    assertTrue(done.getBoolean("cancelled"));
    assertEquals(404, get("/api/nothing").status);
  }

  @Test
  public void manifestKeepsReadySongsAndBusyPortMovesOn() throws Exception {
    // Holding the requested port forces start onto the next one; the field is then updated so the
    // HTTP helpers reach the moved server.
    try (ServerSocket busy = new ServerSocket()) {
      busy.bind(new InetSocketAddress(port));
      assertEquals(port + 1, start(port).getInt("port"));
    }
    port = port + 1;
    module.setReady("a", file("audio", "abc").getPath(), "mp3", 3, null, null);
    PromiseImpl set = new PromiseImpl();
    // With false, the new manifest keeps the ready state of "a". getInfo reports it as state 2,
    // while "b" stays 0.
    module.setManifest(MANIFEST, false, set);
    assertFalse(set.isRejected());
    PromiseImpl info = new PromiseImpl();
    module.getInfo(info);
    @SuppressWarnings("unchecked")
    List<Object> songs = (List<Object>) ((ReadableMap) info.getValue()).toHashMap().get("songs");
    assertEquals(2.0, ((Number) ((java.util.Map<?, ?>) songs.get(0)).get("state")).doubleValue(), 0);
    assertEquals(0.0, ((Number) ((java.util.Map<?, ?>) songs.get(1)).get("state")).doubleValue(), 0);
    // With true, the same manifest resets "a" to pending.
    module.setManifest(MANIFEST, true, new PromiseImpl());
    assertEquals("pending", new JSONObject(get("/api/prepare/a").text()).getString("state"));
  }
}
