/*
 * Stand-in for Google Play services tasks (served only as an AAR): called with a task's failure.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
