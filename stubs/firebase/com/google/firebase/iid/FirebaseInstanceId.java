/*
 * Stand-in for Firebase's FirebaseInstanceId (support-library era): it holds this app's current
 * FCM registration token. A token comes from Google Play services, which no machine here has, so
 * the host sets the token when it issues one; until then a generated one stands.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private volatile String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }

    /**
     * The host's part: FCM issued a new registration token.
     */
    public void setToken(String token) {
        this.token = token;
    }
}
