/*
 * Stand-in for React Native (the host, not served here): the plain view group of a React view. It positions
 * no children: React Native lays them out.
 */
package com.facebook.react.views.view;

import android.content.Context;
import android.view.ViewGroup;

public class ReactViewGroup extends ViewGroup {
    public ReactViewGroup(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {}
}
