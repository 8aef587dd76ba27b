/*
 * Stand-in for the Facebook SDK's FacebookException (facebook-android-sdk, not available here).
 */
package com.facebook;

/**
 * Only the no-argument constructor exists here, whereas the SDK's class also takes a message or a
 * cause.
 */
public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
