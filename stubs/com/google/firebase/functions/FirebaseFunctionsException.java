// Stand-in for Cloud Functions' FirebaseFunctionsException with its error code.
package com.google.firebase.functions;

import com.google.firebase.FirebaseException;

/**
 * Keeps only seven of the real error codes, and no details.
 */
public class FirebaseFunctionsException extends FirebaseException {
    public enum Code { INVALID_ARGUMENT, NOT_FOUND, ALREADY_EXISTS, PERMISSION_DENIED, FAILED_PRECONDITION, INTERNAL, UNAUTHENTICATED }

    private final Code code;

    public FirebaseFunctionsException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
