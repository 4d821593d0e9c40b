// Stand-in for Firebase Storage's UploadTask: a Task of the upload's snapshot, complete when made.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

/**
 * Unlike the real UploadTask, it cannot be paused, resumed or cancelled.
 */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    UploadTask(TaskSnapshot snapshot, Exception exception) {
        finish(snapshot, exception, false);
    }

    public static class TaskSnapshot {
        private final long bytesTransferred;
        private final StorageMetadata metadata;

        TaskSnapshot(long bytesTransferred, StorageMetadata metadata) {
            this.bytesTransferred = bytesTransferred;
            this.metadata = metadata;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public StorageMetadata getMetadata() {
            return metadata;
        }
    }
}
