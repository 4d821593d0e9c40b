/*
 * Builds BleDevice values from Robolectric Bluetooth devices with a chosen name and signal
 * strength. Against these it checks four things: the type read from the name prefix,
 * refreshAndCheck's answer for each type, the id cut from the name, and the sort order by signal.
 * refreshAndCheck is expected to answer true only when its flag matches the device: false for a
 * lock, true for a setup-mode lock.
 */
package kr.co.fenvalix.doorlock.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What a scanned name tells: lock or setup-mode lock by prefix, and its 8-character id. */
@RunWith(RobolectricTestRunner.class)
public class BleDeviceTest {

    /**
     * The name is set on the shadow in place of one reported by a scan; the address must be a
     * valid colon-separated MAC, or getRemoteDevice throws.
     */
    private static BleDevice device(String name, String address, int rssi) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return new BleDevice(device, rssi);
    }

    @Test
    public void typeFromNamePrefix() {
        // The CHDL prefix followed by AB12CD34 is a normal lock, so it passes
        // refreshAndCheck(false) but not refreshAndCheck(true).
        BleDevice lock = device("CHDLAB12CD34", "00:11:22:33:44:01", -60);
        assertEquals(BleDevice.DOOR_LOCK, lock.getDeviceType());
        assertTrue(lock.refreshAndCheck(false));
        assertFalse(lock.refreshAndCheck(true));

        // The CHDS prefix is reported as AMBIENT, and the refreshAndCheck answers are reversed.
        BleDevice setup = device("CHDSAB12CD34", "00:11:22:33:44:02", -60);
        assertEquals(BleDevice.AMBIENT, setup.getDeviceType());
        assertTrue(setup.refreshAndCheck(true));
        assertFalse(setup.refreshAndCheck(false));

        // The prefix is case-sensitive; other and missing names are unknown.
        assertEquals(BleDevice.UNKNOWN, device("chdlAB12CD34", "00:11:22:33:44:03", -60).getDeviceType());
        assertEquals(BleDevice.UNKNOWN, device("Phone", "00:11:22:33:44:04", -60).getDeviceType());
        assertEquals(BleDevice.UNKNOWN, device(null, "00:11:22:33:44:05", -60).getDeviceType());
    }

    @Test
    public void idIsLastEightCharacters() {
        // The last eight characters keep their case, so CHDLAB12cd34 gives AB12cd34.
        assertEquals("AB12cd34", device("CHDLAB12cd34", "00:11:22:33:44:06", -60).getShortName());
        // From the 14-character CHDL12345678AB the id is characters 6 to 13; a name of exactly 8
        // characters comes back whole, and null stays null.
        assertEquals("345678AB", BleDevice.lastEightChars("CHDL12345678AB"));
        assertEquals("12345678", BleDevice.lastEightChars("12345678"));
        assertEquals(null, BleDevice.lastEightChars(null));
    }

    @Test
    public void strongerSignalSortsFirst() {
        BleDevice near = device("CHDL00000001", "00:11:22:33:44:07", -50);
        BleDevice far = device("CHDL00000002", "00:11:22:33:44:08", -85);
        BleDevice[] devices = {far, near};
        // Arrays.sort uses BleDevice's compareTo. An rssi of -50 is stronger than -85, so near
        // comes first, and two devices with equal rssi compare as 0 whatever their names.
        Arrays.sort(devices);
        assertEquals(near, devices[0]);
        assertEquals(0, near.compareTo(device("CHDL00000003", "00:11:22:33:44:09", -50)));
    }
}
