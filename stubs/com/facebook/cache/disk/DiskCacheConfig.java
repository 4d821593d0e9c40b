// Stand-in for Fresco's com.facebook.cache.disk.DiskCacheConfig: where the image disk cache lives
// and how large it may grow.
package com.facebook.cache.disk;

import android.content.Context;
import java.io.File;

/**
 * Unlike Fresco's, this stub offers no getters, so the path and size it keeps are never read back.
 */
public final class DiskCacheConfig {
    private final File baseDirectoryPath;
    private final long maxCacheSize;

    private DiskCacheConfig(Builder builder) {
        baseDirectoryPath = builder.baseDirectoryPath;
        maxCacheSize = builder.maxCacheSize;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private File baseDirectoryPath;
        private long maxCacheSize = 40L * 1024 * 1024;

        private Builder(Context context) {
            baseDirectoryPath = context.getApplicationContext().getCacheDir();
        }

        public Builder setBaseDirectoryPath(File path) {
            baseDirectoryPath = path;
            return this;
        }

        public Builder setMaxCacheSize(long bytes) {
            maxCacheSize = bytes;
            return this;
        }

        public DiskCacheConfig build() {
            return new DiskCacheConfig(this);
        }
    }
}
