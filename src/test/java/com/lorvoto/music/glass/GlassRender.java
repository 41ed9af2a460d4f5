package com.lorvoto.music.glass;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.HardwareRenderer;
import android.graphics.PixelFormat;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.media.Image;
import android.media.ImageReader;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/** Draws a view through a hardware renderer, as a device draws glass, and reads the pixels back. */
final class GlassRender {
  private GlassRender() {}

  /** Whether the renderer's bytes come as B, G, R, A; found once by drawing red. */
  private static Boolean bgra;

  static Bitmap render(View view) {
    int w = view.getWidth();
    int h = view.getHeight();
    RenderNode root = new RenderNode("root");
    root.setPosition(0, 0, w, h);
    RecordingCanvas canvas = root.beginRecording();
    view.draw(canvas);
    root.endRecording();
    return read(root, w, h);
  }

  /**
   * Draws frames of a view with one renderer kept across them, as a window does, so the display
   * lists of views that did not change are reused from the frame before.
   */
  static final class Window {
    private final View view;
    private final RenderNode root = new RenderNode("window");
    private final ImageReader reader;
    private final HardwareRenderer renderer = new HardwareRenderer();

    Window(View view) {
      this.view = view;
      root.setPosition(0, 0, view.getWidth(), view.getHeight());
      reader = ImageReader.newInstance(view.getWidth(), view.getHeight(), PixelFormat.RGBA_8888, 1);
      renderer.setSurface(reader.getSurface());
      renderer.setContentRoot(root);
    }

    Bitmap frame() {
      RecordingCanvas canvas = root.beginRecording();
      canvas.drawRenderNode(view.updateDisplayListIfDirty());
      root.endRecording();
      return draw(renderer, reader, view.getWidth(), view.getHeight());
    }
  }

  private static Bitmap read(RenderNode root, int w, int h) {
    ImageReader reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 1);
    HardwareRenderer renderer = new HardwareRenderer();
    renderer.setSurface(reader.getSurface());
    renderer.setContentRoot(root);
    Bitmap out = draw(renderer, reader, w, h);
    renderer.destroy();
    reader.close();
    return out;
  }

  private static Bitmap draw(HardwareRenderer renderer, ImageReader reader, int w, int h) {
    if (bgra == null) {
      bgra = false; // the red pixel is read as R, G, B, A
      RenderNode red = new RenderNode("red");
      red.setPosition(0, 0, 1, 1);
      red.beginRecording().drawColor(Color.RED);
      red.endRecording();
      bgra = (read(red, 1, 1).getPixel(0, 0) & 0xff) == 0xff;
    }
    renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw();
    Image image = reader.acquireNextImage();
    Image.Plane plane = image.getPlanes()[0];
    ByteBuffer bytes = plane.getBuffer();
    int r = Boolean.TRUE.equals(bgra) ? 2 : 0;
    Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int i = y * plane.getRowStride() + x * 4;
        out.setPixel(x, y, ((bytes.get(i + 3) & 0xff) << 24) | ((bytes.get(i + r) & 0xff) << 16)
            | ((bytes.get(i + 1) & 0xff) << 8) | (bytes.get(i + 2 - r) & 0xff));
      }
    }
    image.close();
    return out;
  }

  /** Saves the picture under target/ to look at. */
  static void save(Bitmap bitmap, String name) throws Exception {
    try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
