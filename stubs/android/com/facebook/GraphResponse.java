/*
 * Stand-in for the Facebook SDK's GraphResponse (facebook-android-sdk, not available here): the
 * app only receives it; the answer's content comes as the JSONObject beside it.
 */
package com.facebook;

/**
 * Holds nothing, unlike the SDK's GraphResponse, which gives the JSON reply and any error.
 */
public final class GraphResponse {

    GraphResponse() {
    }
}
