// Stand-in for Firebase Auth's PhoneAuthProvider. verifyPhoneNumber takes an E.164 number
// ("+" and 7 to 15 digits; anything else goes to onVerificationFailed), makes a random 6-digit
// code and a verification id, keeps them, and calls onCodeSent at once; onCodeAutoRetrievalTimeOut
// follows on the main looper after the timeout. No SMS exists here: sentCode(phone) gives the last
// code made for a number, as the SMS would. getCredential pairs a verification id with the code
// entered; FirebaseAuth / FirebaseUser check it.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** verification id -> {phone number, code} */
    private static final Map<String, String[]> verifications = new HashMap<>();
    private static final Map<String, String> sentCodes = new HashMap<>();

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        if (phoneNumber == null || !phoneNumber.matches("\\+[1-9][0-9]{6,14}")) {
            callbacks.onVerificationFailed(new FirebaseException("The format of the phone number provided is incorrect: " + phoneNumber));
            return;
        }
        String verificationId = UUID.randomUUID().toString();
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        synchronized (verifications) {
            verifications.put(verificationId, new String[]{phoneNumber, code});
            sentCodes.put(phoneNumber, code);
        }
        callbacks.onCodeSent(verificationId, new ForceResendingToken());
        new Handler(Looper.getMainLooper()).postDelayed(() -> callbacks.onCodeAutoRetrievalTimeOut(verificationId), unit.toMillis(timeout));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    /** The last code made for the phone number (what the SMS would carry), or null. */
    public static String sentCode(String phoneNumber) {
        synchronized (verifications) {
            return sentCodes.get(phoneNumber);
        }
    }

    /** The phone number a credential verifies; fails for an unknown verification or a wrong code. */
    static String verify(PhoneAuthCredential credential) throws FirebaseException {
        String[] verification;
        synchronized (verifications) {
            verification = verifications.get(credential.verificationId);
        }
        if (verification == null) throw new FirebaseException("The verification ID used to create the phone auth credential is invalid");
        if (!verification[1].equals(credential.code)) throw new FirebaseException("The sms verification code used to create the phone auth credential is invalid");
        return verification[0];
    }

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
        }
    }
}
