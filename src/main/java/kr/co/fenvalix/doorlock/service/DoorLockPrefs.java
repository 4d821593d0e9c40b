/*
 * Keeps door-lock settings in one private SharedPreferences file through a lazily created single
 * instance: a Bluetooth on/off flag and a string set of bonded entries, each stored as
 * "address;key". Add and remove both read a copy of the set, change it and write the whole set
 * back with apply, which saves asynchronously.
 */
package kr.co.fenvalix.doorlock.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public final class DoorLockPrefs {
    private static DoorLockPrefs instance;
    private SharedPreferences preferences;
    private final String bluetoothKey;
    private final String bondingKey;

    public static DoorLockPrefs getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the long-lived instance holds no reference to a
            // shorter-lived Activity or Service context.
            instance = new DoorLockPrefs(context.getApplicationContext());
        }

        return instance;
    }

    private DoorLockPrefs(Context context) {
        bluetoothKey = "BluetoothOnOff";
        bondingKey = "BondingDevice";

        // Mode 0 is Context.MODE_PRIVATE.
        preferences = context.getSharedPreferences("WeltaLor", 0);
    }

    public final void setBluetoothEnabled(boolean enabled) {
        preferences.edit().putBoolean(bluetoothKey, enabled).apply();
    }

    public final Set<String> getBondingDevices() {
        Set<String> devices = preferences.getStringSet(bondingKey, null);

        if (null == devices) {
            devices = new HashSet<>();
        }

        // A copy: the set that getStringSet returns must not be changed.
        return new HashSet<>(devices);
    }

    public final boolean addBondingDevice(String address, String key) {
        // A null key stores nothing and reports false.
        if (null == key) {
            return false;
        }

        Set<String> devices = getBondingDevices();
        // For example, address "AA:BB" and key "k1" become "AA:BB;k1"; an identical entry already
        // present is not added twice.
        devices.add((address + ';' + key));
        preferences.edit().putStringSet(bondingKey, devices).apply();

        return true;
    }

    public final void removeBondingDevice(String target) {
        Set<String> devices = getBondingDevices();

        // 저장 형식은 "주소;키" 이므로 접두어로 찾는다
        for (String data : devices) {
            // Entries are matched by prefix, so only the first match in the set's unordered
            // iteration is removed. Breaking right after the removal also stops the loop before
            // the changed set is iterated again.
            if (data.startsWith(target)) {
                devices.remove(data);
                break;
            }
        }

        preferences.edit().putStringSet(bondingKey, devices).apply();
    }

    public final void clearBondingDevices() {
        // Putting a null set removes the key, so getBondingDevices then returns an empty set.
        preferences.edit().putStringSet(bondingKey, null).apply();
    }
}
