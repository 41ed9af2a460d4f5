/*
 * Stand-in for React Native (the host, not served here): a manager of views that take JavaScript children.
 */
package com.facebook.react.uimanager;

import android.view.ViewGroup;

public abstract class ViewGroupManager<T extends ViewGroup> extends BaseViewManager<T> {}
