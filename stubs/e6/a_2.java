/*
 * Stand-in for zxing-android-embedded's scanner intent helper (served only as an AAR, and called
 * here by shortened names): a(activity) prepares the scan intent; k sets the barcode formats, m the prompt, j the beep, l
 * whether the orientation is locked, and f starts the scanner screen for result 49374. h reads
 * a result intent. The scanner screen itself is a device's camera and is not part of this.
 */
package e6;

import android.app.Activity;
import android.content.Intent;

public final class a_2 {
    public static final int REQUEST_CODE = 49374;
    public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    public static final String EXTRA_FORMATS = "SCAN_FORMATS";
    public static final String EXTRA_PROMPT = "PROMPT_MESSAGE";
    public static final String EXTRA_BEEP = "BEEP_ENABLED";
    public static final String EXTRA_ORIENTATION_LOCKED = "SCAN_ORIENTATION_LOCKED";
    public static final String EXTRA_RESULT = "SCAN_RESULT";

    private final Activity activity;
    private final Intent intent = new Intent(ACTION_SCAN);

    public a_2(Activity activity) {
        this.activity = activity;
    }

    public a_2 k(String... formats) {
        intent.putExtra(EXTRA_FORMATS, String.join(",", formats));
        return this;
    }

    public a_2 m(String prompt) {
        intent.putExtra(EXTRA_PROMPT, prompt);
        return this;
    }

    public a_2 j(boolean beep) {
        intent.putExtra(EXTRA_BEEP, beep);
        return this;
    }

    public a_2 l(boolean locked) {
        intent.putExtra(EXTRA_ORIENTATION_LOCKED, locked);
        return this;
    }

    public void f() {
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** The scan's result, with null contents when it was cancelled; null for another request. */
    public static b_2 h(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) return null;
        return new b_2(resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra(EXTRA_RESULT) : null);
    }
}
