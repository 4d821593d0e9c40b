package kr.co.fenvalix.doorlock.service;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.BatteryManager;
import android.os.Looper;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * What Android does for the door-lock service and Robolectric leaves out (registered in
 * robolectric.properties): bindService with BIND_AUTO_CREATE creates the app's service, delivers a
 * start request made before it, and connects the caller to its binder; the system's sticky
 * battery broadcast; a Bluetooth LE scanner that takes scans from any thread. Also runs the main
 * thread in step with the real time the Bluetooth threads and the lock stand-in run on.
 */
@Implements(className = "android.app.ContextImpl")
public class DoorLockHost extends ShadowContextImpl {
    private static final Set<ComponentName> hosted = new HashSet<>();
    private static Application hostedFor;
    private static long lastPump;

    @Override
    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (hostedFor != app) {
            // Each test has its own application, and its services start afresh.
            hosted.clear();
            hostedFor = app;
            // Android's battery service keeps a sticky battery broadcast (BleDeviceService reads it).
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        }
        if (component != null && (flags & Context.BIND_AUTO_CREATE) != 0
                && component.getPackageName().equals(app.getPackageName()) && hosted.add(component)) {
            try {
                ServiceController<? extends Service> service = Robolectric.buildService(
                        Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
                if (shadowOf(app).getAllStartedServices().stream().anyMatch(i -> component.equals(i.getComponent()))) {
                    service.startCommand(0, 1);
                }
                shadowOf(app).setComponentNameAndServiceForBindService(component, service.get().onBind(intent));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return super.bindService(intent, conn, flags);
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

    /**
     * Android's BLE scanner takes starts and stops from any thread (the app's scan thread starts,
     * its main thread stops); Robolectric's keeps them in a plain list.
     */
    @Implements(BluetoothLeScanner.class)
    public static class Scanner extends ShadowBluetoothLeScanner {
        @Override
        @Implementation
        protected synchronized void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            super.startScan(filters, settings, callback);
        }

        @Override
        @Implementation
        protected synchronized void stopScan(ScanCallback callback) {
            super.stopScan(callback);
        }

        @Override
        public synchronized Set<ScanCallback> getScanCallbacks() {
            return super.getScanCallbacks();
        }
    }
}
