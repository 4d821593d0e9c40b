// Stand-in for Firebase's FirebaseNetworkException (com.google.firebase).
package com.google.firebase;

public class FirebaseNetworkException extends FirebaseException {
    public FirebaseNetworkException(String message) {
        super(message);
    }
}
