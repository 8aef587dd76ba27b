/*
 * Stand-in for the Facebook SDK's AccessToken (facebook-android-sdk, not available here): the
 * logged-in user's id and granted permissions, plus the profile fields (name, email) that the
 * login result carried, which GraphRequest answers from.
 */
package com.facebook;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private final String userId;
    private final Set<String> permissions;
    /**
     * Unlike the SDK's AccessToken, this one carries name and email and has no token string or
     * expiry.
     */
    final String name;
    final String email;

    public AccessToken(String userId, Set<String> permissions, String name, String email) {
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
        this.name = name;
        this.email = email;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
