/*
 * Stand-in for React Native (the host, not served here): a JavaScript-side module native code calls into.
 */
package com.facebook.react.bridge;

public interface JavaScriptModule {}
