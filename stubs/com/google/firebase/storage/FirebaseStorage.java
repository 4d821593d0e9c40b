// Stand-in for Firebase Storage (FirebaseStorage): uploads are kept in memory by path, with their
// bytes and metadata; uploads() lists them (for tests).
package com.google.firebase.storage;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    final Map<String, Upload> uploads = new LinkedHashMap<>();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference(String path) {
        return new StorageReference(this, path);
    }

    public synchronized Map<String, Upload> uploads() {
        return new LinkedHashMap<>(uploads);
    }

    public static final class Upload {
        public final byte[] bytes;
        public final StorageMetadata metadata;

        Upload(byte[] bytes, StorageMetadata metadata) {
            this.bytes = bytes;
            this.metadata = metadata;
        }
    }
}
