// Stand-in for Firebase's FirebaseException (com.google.firebase).
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
