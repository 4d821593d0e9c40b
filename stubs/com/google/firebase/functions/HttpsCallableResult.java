// Stand-in for Cloud Functions' HttpsCallableResult: the data a function returned; a() is the
// code's one-letter name for getData() (com.google.firebase.functions.n is this type).
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public Object a() {
        return data;
    }
}
