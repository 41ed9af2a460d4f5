/*
 * Stand-in for ML Kit barcode scanning (served only as an AAR, and called here by shortened
 * names): the barcode scanner. O(image) gives a task holding the list of barcodes found; decoding is
 * handed on to zxing's core library.
 */
package K5;

import android.graphics.Bitmap;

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

public final class a_2 {
    private static final int FORMAT_QR_CODE = 256;
    private final b_2 options;

    a_2(b_2 options) {
        this.options = options;
    }

    public Task<List<M5.a_2>> O(P5.a_2 image) {
        try {
            Bitmap bitmap = image.bitmap;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            if (options.format == FORMAT_QR_CODE) {
                hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
            }
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            List<M5.a_2> found = new ArrayList<>();
            try {
                found.add(new M5.a_2(new MultiFormatReader().decode(binary, hints).getText()));
            } catch (NotFoundException none) {
                // no barcode in the image: an empty list
            }
            return new Task<>(found, null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }

    public void close() {}

    /** The finished task: listeners added to it are called at once with its outcome. */
    public static final class Task<T> {
        private final T result;
        private final Exception error;

        Task(T result, Exception error) {
            this.result = result;
            this.error = error;
        }

        public Task<T> f(SuccessListener<? super T> listener) {
            if (error == null) listener.onSuccess(result);
            return this;
        }

        public Task<T> d(FailureListener listener) {
            if (error != null) listener.onFailure(error);
            return this;
        }
    }

    public interface SuccessListener<T> {
        void onSuccess(T result);
    }

    public interface FailureListener {
        void onFailure(Exception e);
    }
}
