// Stand-in for Firebase Instance ID's InstanceIdResult: the id and the push token; a() is the
// code's one-letter name for getToken().
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String id;
    private final String token;

    InstanceIdResult(String id, String token) {
        this.id = id;
        this.token = token;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String a() {
        return token;
    }
}
