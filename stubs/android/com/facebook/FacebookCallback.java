/*
 * Stand-in for the Facebook SDK's FacebookCallback (facebook-android-sdk, not available here).
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
