// The build constants the Android build generates for the app; this build has no product flavours.
package kr.co.weltalor.home2.oval;

public final class BuildConfig {
    public static final String FLAVOR = "";
}
