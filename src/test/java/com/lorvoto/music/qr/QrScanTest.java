/*
 * Tests the QR module that its package creates, under Robolectric, through two paths. decode reads
 * a QR code from an image URI and resolves with the code's text. scan starts a scanner activity
 * for a result and resolves once the host context passes that result back. qrPng draws codes into
 * temporary PNG files for decode to read. The scan tests first resume a host activity, because
 * without a current activity scan rejects with no_activity.
 */
package com.lorvoto.music.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScanTest {
  private ReactApplicationContext context;
  private QrScanModule module;

  @Before
  public void setUp() {
    // Each test gets a fresh context, so the module starts with no current activity and no pending
    // scan left over from another test.
    context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    // The package's first native module is taken to be the QR module; the cast fails if the
    // package lists another module first.
    module = (QrScanModule) new QrScanPackage().createNativeModules(context).get(0);
  }

  /** A PNG of a QR code of the text, drawn with zxing's writer; null text gives a blank image. */
  static String qrPng(String text) throws Exception {
    // The size matches the 200×200 matrix the writer is asked for, so each matrix cell maps to
    // exactly one pixel.
    Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.WHITE);
    if (text != null) {
      BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
      for (int y = 0; y < 200; y++) {
        // BitMatrix.get takes x first and then y; set cells become black pixels on the white
        // background.
        for (int x = 0; x < 200; x++) if (matrix.get(x, y)) bitmap.setPixel(x, y, Color.BLACK);
      }
    }
    File file = File.createTempFile("qrcode", ".png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return "file://" + file.getAbsolutePath();
  }

  /**
   * Fails the test with the rejection message if decode rejects; otherwise returns the resolved
   * value, which is null if the promise never settled.
   */
  private Object decode(String uri) {
    PromiseImpl promise = new PromiseImpl();
    module.decode(uri, promise);
    assertFalse(promise.getMessage(), promise.isRejected());
    return promise.getValue();
  }

  @Test
  public void decodeReadsTheCodeInAnImage() throws Exception {
    assertEquals("hello 123", decode(qrPng("hello 123")));
  }

  @Test
  public void decodeOfNoCodeOrAnUnreadableUri() throws Exception {
    // A blank image resolves with an empty string instead of rejecting, while a file that does not
    // exist rejects with decode_error.
    assertEquals("", decode(qrPng(null)));
    PromiseImpl promise = new PromiseImpl();
    module.decode("file:///no/such/image.png", promise);
    assertEquals("decode_error", promise.getCode());
  }

  @Test
  public void scanAsksTheScannerScreenForAQrCode() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Makes the activity the context's current one; the next test shows that scan rejects with
    // no_activity without this step.
    context.onHostResume(activity);
    PromiseImpl promise = new PromiseImpl();
    module.scan(promise);
    // Robolectric records the startActivityForResult call instead of launching a scanner, so the
    // request code and extras can be checked.
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
    assertEquals("QR_CODE", started.intent.getStringExtra("SCAN_FORMATS"));
    // Feeds the scanner's answer back through the context, which hands it to the module;
    // SCAN_RESULT is the extra that zxing's integrator reads the scanned text from.
    context.onActivityResult(activity, IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "watch-42"));
    assertEquals("watch-42", promise.getValue());
  }

  @Test
  public void scanWithoutActivityWhileBusyOrCancelled() {
    PromiseImpl none = new PromiseImpl();
    module.scan(none);
    assertEquals("no_activity", none.getCode());

    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    context.onHostResume(activity);
    PromiseImpl first = new PromiseImpl();
    module.scan(first);
    PromiseImpl second = new PromiseImpl();
    module.scan(second);
    assertEquals("busy", second.getCode());
    // The first scan stays pending while the scanner is open, which is why the second one rejects
    // with busy.
    assertNull(first.getValue());
    // Cancelling, even with null data, resolves the pending scan with an empty string and does not
    // reject it.
    context.onActivityResult(activity, IntentIntegrator.REQUEST_CODE, Activity.RESULT_CANCELED, null);
    assertEquals("", first.getValue());
    assertFalse(first.isRejected());
  }
}
