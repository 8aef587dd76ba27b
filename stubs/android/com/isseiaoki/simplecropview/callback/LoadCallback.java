/*
 * Stand-in for SimpleCropView's LoadCallback (com.isseiaoki:simplecropview, not available here).
 */
package com.isseiaoki.simplecropview.callback;

public interface LoadCallback {

    void onSuccess();

    void onError(Throwable e);
}
