// Stand-in for Fresco's com.facebook.imagepipeline.core.ImagePipelineConfig: the pipeline's main
// disk cache.
package com.facebook.imagepipeline.core;

import android.content.Context;
import com.facebook.cache.disk.DiskCacheConfig;

public final class ImagePipelineConfig {
    /**
     * Fresco exposes this through getMainDiskCacheConfig; the stub has no getter, so it is never
     * read back.
     */
    private final DiskCacheConfig mainDiskCacheConfig;

    private ImagePipelineConfig(Builder builder) {
        mainDiskCacheConfig = builder.mainDiskCacheConfig != null
                ? builder.mainDiskCacheConfig : DiskCacheConfig.newBuilder(builder.context).build();
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private DiskCacheConfig mainDiskCacheConfig;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setMainDiskCacheConfig(DiskCacheConfig config) {
            mainDiskCacheConfig = config;
            return this;
        }

        public ImagePipelineConfig build() {
            return new ImagePipelineConfig(this);
        }
    }
}
