// Stand-in for Firebase Auth's FirebaseUser: uid, phone number, display name, updateProfile, and
// updatePhoneNumber with a verified credential (fails with FirebaseAuthUserCollisionException when
// another user has that number).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class FirebaseUser {
    private final String uid;
    private String phoneNumber;
    private String displayName;

    FirebaseUser(String uid, String phoneNumber) {
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    public String getUid() {
        return uid;
    }

    public synchronized String getPhoneNumber() {
        return phoneNumber;
    }

    public synchronized String getDisplayName() {
        return displayName;
    }

    public synchronized Task<Void> updateProfile(UserProfileChangeRequest request) {
        // Here a null name keeps the old one, whereas in Firebase, setting the display name to
        // null clears it.
        if (request.displayName != null) displayName = request.displayName;
        return Tasks.forResult(null);
    }

    public Task<Void> updatePhoneNumber(PhoneAuthCredential credential) {
        try {
            String phone = PhoneAuthProvider.verify(credential);
            synchronized (this) {
                if (!phone.equals(phoneNumber)) FirebaseAuth.getInstance().move(this, phone);
                phoneNumber = phone;
            }
            return Tasks.forResult(null);
        } catch (FirebaseException e) {
            return Tasks.forException(e);
        }
    }

    @Override
    public String toString() {
        return "FirebaseUser{uid=" + uid + ", phoneNumber=" + getPhoneNumber() + "}";
    }
}
