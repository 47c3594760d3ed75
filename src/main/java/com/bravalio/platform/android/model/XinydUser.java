/*
 * Immutable holder of the platform's user id, read from a reply's user.user_id.
 */
package com.bravalio.platform.android.model;

public class XinydUser {
    private final String userId;

    public XinydUser(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
