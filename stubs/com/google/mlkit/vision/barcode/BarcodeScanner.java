/*
 * Stand-in for ML Kit barcode scanning (served only as an AAR): the barcode scanner. process(image)
 * gives a task holding the list of barcodes found; decoding is handed on to zxing's core library.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes the image's bitmap with zxing on the calling thread and returns a task that has already
 * finished, unlike ML Kit, whose process completes asynchronously.
 */
public final class BarcodeScanner {
    private final BarcodeScannerOptions options;

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    public Task<List<Barcode>> process(InputImage image) {
        try {
            Bitmap bitmap = image.bitmap;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            if (options.format == Barcode.FORMAT_QR_CODE) {
                hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
            }
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            List<Barcode> found = new ArrayList<>();
            try {
                // Returns at most one barcode per image, while ML Kit can report several barcodes
                // found in one image.
                found.add(new Barcode(new MultiFormatReader().decode(binary, hints).getText()));
            } catch (NotFoundException none) {
                // no barcode in the image: an empty list
            }
            return Tasks.forResult(found);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public void close() {}
}
