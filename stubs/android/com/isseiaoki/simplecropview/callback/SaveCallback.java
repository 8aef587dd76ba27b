/*
 * Stand-in for SimpleCropView's SaveCallback (com.isseiaoki:simplecropview, not available here).
 */
package com.isseiaoki.simplecropview.callback;

import android.net.Uri;

public interface SaveCallback {

    void onSuccess(Uri uri);

    void onError(Throwable e);
}
