// Stand-in for Firebase Storage's StorageReference: putStream reads the stream to its end and
// keeps the bytes and metadata under the path; a read error fails the upload.
package com.google.firebase.storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public UploadTask putStream(InputStream stream, StorageMetadata metadata) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) out.write(buffer, 0, n);
            byte[] bytes = out.toByteArray();
            synchronized (storage) {
                storage.uploads.put(path, new FirebaseStorage.Upload(bytes, metadata));
            }
            return new UploadTask(new UploadTask.TaskSnapshot(bytes.length, metadata), null);
        } catch (IOException e) {
            return new UploadTask(null, e);
        }
    }
}
