/*
 * Stand-in for React Native (the host, not served here): a manager of views without children.
 */
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends BaseViewManager<T> {}
