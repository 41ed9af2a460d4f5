/*
 * Bridges QR scanning to React Native in two ways. decode loads an image from a URI and runs an ML
 * Kit barcode client on it, settling the promise inside the task's callbacks. scan launches the
 * ZXing scan activity and stores its promise in pendingScan. The listener registered in the
 * constructor later takes that promise when the matching request code returns, clears the field
 * and resolves it, so only one camera scan can be outstanding at a time.
 */
package com.lorvoto.music.qr;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.integration.android.IntentResult;

/**
 * LXQrScan —— 扫二维码。
 *
 * scan()：用摄像头扫一个码，返回文本，取消则为空串。
 * decode(uri)：从图片里识别第一个码，返回文本，没有则为空串。
 */
public class QrScanModule extends ReactContextBaseJavaModule {
    private static final String NAME = "LXQrScan";

    /**
     * Promise of the camera scan in flight: scan sets it, and the result listener or a failed
     * launch clears it. While it is non-null, new scans are rejected as busy.
     */
    private Promise pendingScan;

    private final ActivityEventListener activityListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // 只处理扫码界面返回的结果
            if (requestCode != IntentIntegrator.REQUEST_CODE || pendingScan == null) return;
            // Take and clear the field before resolving, so a new scan can start and a repeated
            // result for the same request is ignored.
            Promise promise = pendingScan;
            pendingScan = null;
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            // A null parse result and null contents, as when the user backs out, both end as an
            // empty string.
            String code = result != null ? result.getContents() : null;
            promise.resolve(code != null ? code : "");
        }
    };

    public QrScanModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Without this registration, the promise stored by scan would never be settled.
        reactContext.addActivityEventListener(activityListener);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void decode(String uri, Promise promise) {
        final InputImage image;
        try {
            image = InputImage.fromFilePath(getReactApplicationContext(), Uri.parse(uri));
        } catch (Exception e) {
            promise.reject("decode_error", "无法读取图片：" + e.getMessage());
            return;
        }
        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build();
        // The client only looks for QR codes and is closed in both the success and the failure
        // callback.
        final BarcodeScanner scanner = BarcodeScanning.getClient(options);
        scanner.process(image)
                .addOnSuccessListener(barcodes -> {
                    scanner.close();
                    if (barcodes == null || barcodes.isEmpty()) {
                        promise.resolve("");
                        return;
                    }
                    // If several codes are detected, only the first in the list is returned.
                    String value = barcodes.get(0).getRawValue();
                    promise.resolve(value != null ? value : "");
                })
                .addOnFailureListener(e -> {
                    scanner.close();
                    promise.reject("decode_failed", e);
                });
    }

    @ReactMethod
    public void scan(Promise promise) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("no_activity", "当前没有可用的界面");
            return;
        }
        if (pendingScan != null) {
            promise.reject("busy", "上一次扫码还没结束");
            return;
        }
        // Stored before launching, so a second call made during the launch is rejected as busy.
        pendingScan = promise;
        try {
            IntentIntegrator scanner = new IntentIntegrator(activity);
            scanner.setDesiredBarcodeFormats("QR_CODE");
            scanner.setPrompt("把手表上的二维码放进框内");
            scanner.setBeepEnabled(false);
            scanner.setOrientationLocked(true);
            scanner.initiateScan();
        } catch (Exception e) {
            // Reset on a launch failure so the module does not stay busy forever.
            pendingScan = null;
            promise.reject("scan_error", "打不开相机：" + e.getMessage());
        }
    }
}
