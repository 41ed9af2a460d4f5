/*
 * Stand-in for ML Kit barcode scanning (served only as an AAR, and called here by shortened
 * names): the input image; a(context, uri) reads it from a file or content uri.
 */
package P5;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class a_2 {
    public final Bitmap bitmap;

    private a_2(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static a_2 a(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
            if (bitmap == null) throw new IOException("not an image: " + uri);
            return new a_2(bitmap);
        }
    }
}
