/*
 * Stand-in for React Native (the host, not served here): marks a view manager setter for one prop; the
 * defaults are what the host passes when the prop is absent or removed.
 */
package com.facebook.react.uimanager.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactProp {
    String name();

    float defaultFloat() default 0f;

    int defaultInt() default 0;

    boolean defaultBoolean() default false;
}
