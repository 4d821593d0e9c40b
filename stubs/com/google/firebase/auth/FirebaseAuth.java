// Stand-in for Firebase Auth (FirebaseAuth), phone sign-in only; a sign-in service is not rebuilt
// here. Signing in with a credential whose code matches the one PhoneAuthProvider made for that
// verification gives the user of that phone number: the first sign-in of a number makes its uid,
// later ones give the same uid. A wrong code or unknown verification fails. Users live for the
// process. uidOf(phone) is the lookup the functions stand-in uses as a backend would.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final Map<String, FirebaseUser> users = new HashMap<>();
    private FirebaseUser currentUser;
    private String languageCode;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String phone;
        try {
            phone = PhoneAuthProvider.verify(credential);
        } catch (FirebaseException e) {
            return Tasks.forException(e);
        }
        synchronized (this) {
            FirebaseUser user = users.get(phone);
            if (user == null) {
                StringBuilder uid = new StringBuilder();
                for (int i = 0; i < 28; i++) uid.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
                user = new FirebaseUser(uid.toString(), phone);
                users.put(phone, user);
            }
            currentUser = user;
            return Tasks.forResult(new AuthResult(user));
        }
    }

    /** The uid of the user with this phone number, or null. */
    public static String uidOf(String phoneNumber) {
        synchronized (INSTANCE) {
            FirebaseUser user = INSTANCE.users.get(phoneNumber);
            return user == null ? null : user.getUid();
        }
    }

    /** Moves a user to another phone number; fails when that number has a user. */
    synchronized void move(FirebaseUser user, String phone) throws FirebaseAuthUserCollisionException {
        if (users.containsKey(phone)) throw new FirebaseAuthUserCollisionException("The phone number is already in use by another account");
        users.remove(user.getPhoneNumber());
        users.put(phone, user);
    }
}
