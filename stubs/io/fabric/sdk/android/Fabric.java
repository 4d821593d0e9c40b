// Stand-in for Fabric (io.fabric.sdk.android.Fabric): with() keeps the kits it is given; no
// reporting service exists here.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static Fabric instance;

    private final List<Object> kits;

    private Fabric(Object[] kits) {
        this.kits = Arrays.asList(kits);
    }

    public static synchronized Fabric with(Context context, Object... kits) {
        instance = new Fabric(kits);
        return instance;
    }
}
