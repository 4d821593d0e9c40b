// Stand-in for the Firebase Auth exception the code names by one letter: the phone number is
// already in use by another account.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class h extends FirebaseException {
    public h(String message) {
        super(message);
    }
}
