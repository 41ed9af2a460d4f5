/*
 * Stand-in for React Native (the host, not served here): a listener that ignores what it does not override.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

public class BaseActivityEventListener implements ActivityEventListener {
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}
}
