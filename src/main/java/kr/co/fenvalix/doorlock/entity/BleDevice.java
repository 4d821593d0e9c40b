package kr.co.fenvalix.doorlock.entity;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import kr.co.fenvalix.doorlock.service.SignalSmoother;

/**
 * BLE device that keeps the smoothed RSSI of the last scan
 */
public final class BleDevice implements Comparable<Object> {
    public static final int UNKNOWN = 0;
    public static final int DOOR_LOCK = 1;
    public static final int AMBIENT = 2;

    /**
     * Original device name
     */
    private String name;

    /**
     * BLE MAC address
     */
    private String address;

    /**
     * 1 - DoorLock, 2 - Ambient, Unknown - 0
     */
    private int deviceType;

    /**
     * The RSSI signal strength after signal smoothing
     */
    private int rssi;

    /**
     * The last time the device was seen in milliseconds
     */
    private long lastSeen;

    private boolean connected;

    private int sampleCount;

    private int lowestRssi;
    private int highestRssi;

    /**
     * Smooths the RSSI readings
     */
    private SignalSmoother rssiFilter;

    /**
     * Returns the last 8 characters, e.g. "CHDL12345678AB" gives "345678AB". Null, or 8 characters
     * or fewer, is returned unchanged.
     */
    public static String lastEightChars(String name) {
        if(name != null && name.length() > 8) {
            int length = name.length();
            return name.substring(length - 8, length);
        }

        return name;
    }

    /**
     * Sorts by descending signal strength.
     *
     * @param o the device to compare with
     * @return -1 if device's signal is stronger, 1 if it is weaker, 0 if the same
     */
    @Override
    public final int compareTo(Object o) {
        BleDevice other = (BleDevice) o;
        // Higher RSSI sorts first, e.g. -60 before -80. A non-BleDevice throws ClassCastException.
        return this.rssi > other.rssi ? -1 : (this.rssi == other.rssi ? 0 : 1);
    }

    private BleDevice(String name, String address, int rssi) {
        this.name = name;
        // address must be non-null. Uppercasing makes later comparisons case-independent.
        this.address = address.toUpperCase();

        deviceType = UNKNOWN;
        // The type comes from the name prefix. A null or empty name stays UNKNOWN.
        if(!TextUtils.isEmpty(name)) {
            if (name.startsWith("CHDL")) {
                deviceType = DOOR_LOCK;
            }
            else if (name.startsWith("CHDS")) {
                deviceType = AMBIENT;
            }
        }

        this.rssi = rssi;
        lowestRssi = -0x01;
        highestRssi = -0x01;
        sampleCount = 0x01;

        rssiFilter = new SignalSmoother();
        // The stored RSSI is the first sample passed through the smoother, replacing the raw value
        // set above.
        this.rssi = (int)rssiFilter.smooth(rssi);
    }

    public BleDevice(BluetoothDevice device, int rssi, boolean connected) {
        this(device.getName(), device.getAddress(), rssi);
        this.connected = connected;
        // Only this constructor sets lastSeen. The two-argument form leaves it 0 until
        // refreshAndCheck.
        lastSeen = System.currentTimeMillis();
    }

    public BleDevice(BluetoothDevice device, int rssi) {
        this(device.getName(), device.getAddress(), rssi);
    }

    public final String getName() {
        return this.name;
    }

    public final String getShortName() {
        return lastEightChars(this.name);
	}

    public final boolean isConnected() {
        return this.connected;
    }

    public final String getAddress() {
        return this.address;
    }

    public final int getDeviceType() {
        return this.deviceType;
    }

    public final int getRssi() {
        return this.rssi;
    }

    public final long getLastSeen() {
        return this.lastSeen;
    }

    /**
     * Updates the last seen time and checks the device type.
     *
     * @param ambient true to check for an ambient device, false for a door lock
     */
    public final boolean refreshAndCheck(boolean ambient) {
        boolean result;

        // Both branches stamp lastSeen. ambient only chooses which device type counts as a match.
        if (ambient) {
            this.lastSeen = System.currentTimeMillis();
            result = deviceType == AMBIENT;
        }
        else {
            this.lastSeen = System.currentTimeMillis();
            result = deviceType == DOOR_LOCK;
        }

        return result;
    }

    @Override
    public final String toString() {
        return "Ble {N=" + name + ", A=" + this.address + ", R=" + rssi + ", B=" + false
            + ", U=" + null + " }";
    }
}
