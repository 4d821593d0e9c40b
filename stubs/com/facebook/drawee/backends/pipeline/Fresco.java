// Stand-in for Fresco's com.facebook.drawee.backends.pipeline.Fresco: initialize keeps the
// application context and the pipeline configuration that the app gives at start.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

public final class Fresco {
    private static Context context;
    private static ImagePipelineConfig config;

    private Fresco() {
    }

    public static synchronized void initialize(Context context, ImagePipelineConfig config) {
        Fresco.context = context.getApplicationContext();
        Fresco.config = config;
    }
}
