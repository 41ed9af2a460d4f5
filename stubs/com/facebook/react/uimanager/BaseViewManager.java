/*
 * Stand-in for React Native (the host, not served here): the base of the view managers.
 */
package com.facebook.react.uimanager;

import android.view.View;

public abstract class BaseViewManager<T extends View> extends ViewManager<T> {}
