/*
 * Stand-in for zxing-android-embedded's scanner intent helper (served only as an AAR): it prepares
 * the scan intent (barcode formats, prompt, beep, orientation lock), initiateScan starts the
 * scanner screen for REQUEST_CODE, and parseActivityResult reads the result intent. The scanner
 * screen itself is a device's camera and is not part of this.
 */
package com.google.zxing.integration.android;

import android.app.Activity;
import android.content.Intent;

public class IntentIntegrator {
    public static final int REQUEST_CODE = 49374;
    private static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    private static final String EXTRA_FORMATS = "SCAN_FORMATS";
    private static final String EXTRA_PROMPT = "PROMPT_MESSAGE";
    private static final String EXTRA_BEEP = "BEEP_ENABLED";
    private static final String EXTRA_ORIENTATION_LOCKED = "SCAN_ORIENTATION_LOCKED";
    private static final String EXTRA_RESULT = "SCAN_RESULT";

    private final Activity activity;
    private final Intent intent = new Intent(ACTION_SCAN);

    public IntentIntegrator(Activity activity) {
        this.activity = activity;
    }

    public IntentIntegrator setDesiredBarcodeFormats(String... formats) {
        intent.putExtra(EXTRA_FORMATS, String.join(",", formats));
        return this;
    }

    public final IntentIntegrator setPrompt(String prompt) {
        intent.putExtra(EXTRA_PROMPT, prompt);
        return this;
    }

    public IntentIntegrator setBeepEnabled(boolean enabled) {
        intent.putExtra(EXTRA_BEEP, enabled);
        return this;
    }

    public IntentIntegrator setOrientationLocked(boolean locked) {
        intent.putExtra(EXTRA_ORIENTATION_LOCKED, locked);
        return this;
    }

    public final void initiateScan() {
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** The scan's result, with null contents when it was cancelled; null for another request. */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) return null;
        return new IntentResult(resultCode == Activity.RESULT_OK && intent != null ? intent.getStringExtra(EXTRA_RESULT) : null);
    }
}
