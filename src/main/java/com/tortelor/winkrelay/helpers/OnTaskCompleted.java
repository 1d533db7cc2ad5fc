/*
 * Result callback; callers cast obj, which is a String from diagnostics or an AppUpdate.
 */
package com.tortelor.winkrelay.helpers;

public interface OnTaskCompleted {
    void onTaskCompleted(Object obj);
}
