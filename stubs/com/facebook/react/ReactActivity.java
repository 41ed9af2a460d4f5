/*
 * Stand-in for React Native (the host, not served here): the activity that would render the app's
 * JavaScript component. Here it shows that component's name on a plain screen.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public abstract class ReactActivity extends Activity {
    /** The name under which JavaScript registered the component this activity shows. */
    protected abstract String getMainComponentName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView screen = new TextView(this);
        screen.setText(getMainComponentName());
        setContentView(screen);
    }
}
