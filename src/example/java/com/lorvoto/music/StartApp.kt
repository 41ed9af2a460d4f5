/*
 * MainApplication and MainActivity come up under Robolectric with native graphics, and one
 * ReactApplicationContext, resumed on that activity, serves every package. call picks a scripted
 * exchange by the module's runtime type and prints what came back; it uses answer to render
 * promises and idle to let posted main-thread work run, and modules of other types get no call.
 * libraries then drives the spectrum processor, the key-value store and the memoizing provider
 * without React. Nothing is asserted: the printed lines are the result.
 */
package com.lorvoto.music

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import app.di.MemoizingProvider
import app.spectrum.SpectrumAudioProcessor
import app.spectrum.SpectrumBridge
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.google.firebase.inject.Provider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.lorvoto.music.lanserver.LanServerModule
import com.lorvoto.music.lyric.LyricModule
import com.lorvoto.music.qr.QrScanModule
import com.lorvoto.music.recorder.AudioRecorderModule
import com.lorvoto.music.widget.MusicWidgetModule
import com.lorvoto.music.widget.MusicWidgetProvider
import com.reactnativecommunity.asyncstorage.next.AsyncStorageNextAdapter
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Starts the app under Robolectric and does React Native's part: asks each package for its
 * modules and view managers, makes one JavaScript-style call on each module, creates each view,
 * and prints what came back. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
  /**
   * Runs the tasks already queued on the main looper, so work that modules post there has happened
   * before the test reads their results.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Renders a settled promise for printing: a rejection as its code and message, otherwise the
   * resolved value.
   */
  private fun answer(promise: PromiseImpl): Any? =
    if (promise.isRejected) "rejected ${promise.code}: ${promise.message}" else promise.value

  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    println("started ${app.javaClass.name} (${app.packageName})")
    val react = ReactApplicationContext(app)
    // setup() takes the activity through create, start and resume, so it is live when the React
    // context is resumed on it.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    react.onHostResume(activity)
    // View managers build their views on a themed context that wraps both the React context and
    // the activity.
    val themed = ThemedReactContext(react, activity)

    for (pkg in app.packages) {
      val modules: List<NativeModule> = pkg.createNativeModules(react)
      val managers: List<ViewManager<*>> = pkg.createViewManagers(react).map { it as ViewManager<*> }
      println("${pkg.javaClass.simpleName}: modules ${modules.map { it.name }}, views ${managers.map { it.name }}")
      modules.forEach { call(it, react) }
      managers.forEach { println("  view ${it.name} -> ${it.createView(themed).javaClass.simpleName}") }
    }
    libraries(app)
  }

  private fun call(module: NativeModule, react: ReactApplicationContext) {
    when (module) {
      is LanServerModule -> {
        // Binds a free port, closes the socket at once and keeps the number, so the server below
        // can bind a port that was free a moment ago.
        val port = ServerSocket(0).use { it.localPort }
        val started = PromiseImpl()
        // The first JSON is the song list and the second holds the server's settings, including
        // the token that the request below sends back in X-LX-Token.
        module.start(
          """{"songs":[{"id":"1","name":"Song"}]}""",
          """{"name":"Phone","token":"t","port":$port,"broadcastAddress":"127.0.0.1"}""",
          started,
        )
        // A bare HTTP request carrying the token header; readBytes waits until the server closes
        // the connection, and only the body after the blank line that ends the headers is kept.
        val ping = Socket("127.0.0.1", port).use { socket ->
          socket.getOutputStream().write("GET /api/ping HTTP/1.1\r\nX-LX-Token: t\r\n\r\n".toByteArray())
          socket.getInputStream().readBytes().toString(Charsets.UTF_8).substringAfter("\r\n\r\n")
        }
        println("  LanServer.start -> ${answer(started)}; GET /api/ping -> $ping")
        module.stop(PromiseImpl())
      }
      is LyricModule -> {
        val started = PromiseImpl()
        // Starts with an empty map, then idles so that any work start posts to the main looper
        // runs before the lyric is set.
        module.start(Arguments.createMap(), started)
        idle()
        module.setLyricEnabled(true)
        // One timed line at zero with no extended lyrics, so playing from 0 ms reaches that line
        // at once.
        module.setLyric("[00:00.00]Hello from the overlay", Arguments.createArray())
        module.play(0.0)
        val windowManager = react.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The overlay is the last view added to the window manager, and every child is read as a
        // TextView; blank ones are dropped.
        val overlay = (Shadow.extract<ShadowWindowManagerImpl>(windowManager)).views.last() as ViewGroup
        val shown = (0 until overlay.childCount).map { (overlay.getChildAt(it) as TextView).text }.filter { it.isNotEmpty() }
        println("  Lyric.start -> ${answer(started)}; overlay shows $shown; JS got ${react.jsCalls.last()}")
        module.release()
      }
      is MusicWidgetModule -> {
        // Binds one widget of MusicWidgetProvider with the widget layout, so the module's update
        // has a widget to land on.
        val widgets = shadowOf(AppWidgetManager.getInstance(react))
        val id = widgets.createWidget(MusicWidgetProvider::class.java, R.layout.widget_layout)
        module.updateTrackInfo("Song", "Artist", true, null)
        // Lets the update posted to the main looper reach the widget before its view is read.
        idle()
        val view = widgets.getViewFor(id)
        val title = view.findViewById<TextView>(R.id.widget_title)?.text
        val artist = view.findViewById<TextView>(R.id.widget_artist)?.text
        println("  MusicWidget.updateTrackInfo -> widget shows '$title' / '$artist'")
      }
      is QrScanModule -> {
        // Encodes a short text into a 200 by 200 bit matrix, paints set modules black and clear
        // ones white on a bitmap of the same size, and saves it as a lossless PNG that the module
        // reads back through a file URI.
        val matrix = QRCodeWriter().encode("hello 123", BarcodeFormat.QR_CODE, 200, 200)
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        for (y in 0 until 200) for (x in 0 until 200) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        val png = File.createTempFile("qrcode", ".png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val decoded = PromiseImpl()
        module.decode("file://${png.path}", decoded)
        println("  LXQrScan.decode -> ${answer(decoded)}")
      }
      is AudioRecorderModule -> {
        val path = File.createTempFile("take", ".m4a").path
        val started = PromiseImpl()
        module.start(path, started)
        val stopped = PromiseImpl()
        // Stops straight after starting, so both promises show how the recorder handles a take of
        // almost no length.
        module.stop(stopped)
        println("  AudioRecorder.start -> ${answer(started)}; stop -> ${answer(stopped)}")
      }
    }
  }

  private fun libraries(app: MainApplication) {
    // A sink that plays nothing: it counts frames at 4 bytes each (two 16-bit channels) and
    // consumes the whole buffer so the processor sees it as handled.
    val sink = object : AudioSink {
      var frames = 0L
      override fun configure(format: Format, size: Int, channels: IntArray?) {}
      override fun play() {}
      override fun pause() {}
      override fun flush() {}
      override fun reset() {}
      override fun release() {}
      override fun playToEndOfStream() {}
      override fun handleBuffer(buffer: ByteBuffer, pts: Long, count: Int): Boolean {
        frames += buffer.remaining() / 4
        buffer.position(buffer.limit())
        return true
      }
      // Position follows the counted frames at 48 kHz: 9600 frames give 9600 * 1 000 000 / 48000 =
      // 200 000 µs.
      override fun getCurrentPositionUs(ended: Boolean) = frames * 1_000_000L / 48000
    }
    // A player that always reports playing and keeps whatever track-selection parameters it is
    // given.
    val player = object : ExoPlayer {
      var params = TrackSelectionParameters.Builder().build()
      override fun isPlaying() = true
      override fun getTrackSelectionParameters() = params
      override fun setTrackSelectionParameters(parameters: TrackSelectionParameters) { params = parameters }
    }
    val processor = SpectrumAudioProcessor(sink)
    // 16-bit stereo PCM at 48 kHz, which matches the sink's frame arithmetic and the buffer built
    // below.
    processor.configure(Format.Builder().setSampleMimeType("audio/raw").setChannelCount(2).setSampleRate(48000)
      .setPcmEncoding(C.ENCODING_PCM_16BIT).build(), 0, null)
    SpectrumBridge.attach(player)
    SpectrumBridge.setEnabled(true)
    processor.play()
    val pcm = ByteBuffer.allocate(9600 * 4).order(ByteOrder.LITTLE_ENDIAN)
    // 9600 frames, or 0.2 s at 48 kHz, of a 1 kHz sine with amplitude 8000; each sample is written
    // twice, for left and right, and 9600 * 4 bytes fills the buffer exactly.
    for (i in 0 until 9600) repeat(2) { pcm.putShort((8000 * Math.sin(2 * Math.PI * 1000 * i / 48000)).toInt().toShort()) }
    // flip sets the limit to the bytes written and rewinds, so the processor reads all 38 400 of
    // them.
    pcm.flip()
    processor.handleBuffer(pcm, 0, 1)
    @Suppress("UNCHECKED_CAST")
    val bands = SpectrumBridge.getLatestBands()?.toHashMap()?.get("bands") as List<Double>?
    println("spectrum: 1 kHz peaks in band ${bands?.indices?.maxByOrNull { bands[it] }} of ${bands?.size}")
    SpectrumBridge.setEnabled(false)

    runBlocking {
      // runBlocking runs the store's calls to completion on the test thread; each argument is a
      // list of key and value pairs.
      val store = AsyncStorageNextAdapter.create(app)
      store.multiSet(listOf(listOf("theme", """{"dark":true}""")))
      // The merge lands on the JSON set just before, so the read shows how the two objects
      // combine.
      store.multiMerge(listOf(listOf("theme", """{"accent":"blue"}""")))
      println("key-value store: ${store.multiGet(listOf("theme"))}")
    }

    var made = 0
    // made counts runs of the wrapped provider, so printing it after two get calls shows whether
    // the first value was kept.
    val provider = MemoizingProvider<String>(Provider { "value ${++made}" })
    println("component kit: ${provider.get()}, ${provider.get()} (made $made time)")
  }
}
