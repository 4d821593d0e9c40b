// Stand-in for Firebase Auth's UserProfileChangeRequest (display name only).
package com.google.firebase.auth;

public class UserProfileChangeRequest {
    /**
     * Firebase offers getDisplayName(); this stub has no getter.
     */
    final String displayName;

    private UserProfileChangeRequest(String displayName) {
        this.displayName = displayName;
    }

    public static class Builder {
        private String displayName;

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(displayName);
        }
    }
}
