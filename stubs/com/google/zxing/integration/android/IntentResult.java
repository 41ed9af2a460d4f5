/*
 * Stand-in for zxing-android-embedded's scanner intent helper (served only as an AAR): a scan's
 * result; getContents() is the text read, or null.
 */
package com.google.zxing.integration.android;

public final class IntentResult {
    private final String contents;

    IntentResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
