package kr.co.fenvalix.doorlock.service;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * What Android does for the door-lock service under Robolectric: creates and starts CookieService
 * so that DoorLockServiceManager's bindService reaches it, and runs the main thread in step with
 * the real time the Bluetooth threads and the lock stand-in run on.
 */
public final class DoorLockHost {
    private static long lastPump;

    private DoorLockHost() {
    }

    public static CookieService startCookieService(Application app) {
        CookieService service = Robolectric.buildService(CookieService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CookieService.class),
                service.onBind(new Intent(app, CookieService.class)));
        return service;
    }

    /** Runs the main looper, moving its clock on by the real time since the last call. */
    public static void pump() {
        long now = System.nanoTime();
        long elapsed = lastPump == 0 ? 10 : Math.min(100, (now - lastPump) / 1_000_000);
        lastPump = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, elapsed)));
    }

    /** Pumps until the condition holds, failing after the given seconds. */
    public static void pumpUntil(String what, int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("no " + what + " within " + seconds + " s");
            pump();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
