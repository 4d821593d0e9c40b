// Stand-in for Firebase Auth's FirebaseAuthUserCollisionException: here, the phone number is
// already in use by another account.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthUserCollisionException extends FirebaseException {
    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
