/*
 * Holds the outcome of one door-lock control attempt or scan event and carries it between Android
 * components as a Parcelable. Two constructor families fill it: the ones taking a DoorLockResponse
 * turn its status and door-control bytes into a result through ResultCodes and copy the lock's
 * reported fields, while the ones taking a code stamp the current time and optionally copy details
 * from a BleDevice. applyScan adds the scan-timing data afterwards. writeToParcel and the private
 * Parcel constructor must keep exactly the same field order.
 */
package kr.co.fenvalix.doorlock.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

public class ControlResult implements Parcelable {
    private boolean setup;
    private boolean succeeded;
    private int result;
    private int rssi;
    private long duration;
    private String serial;
    private String deviceName;
    private String firmwareVersion;
    /**
     * Set from the response's lock-state byte, not from its door-control byte; the door-control
     * byte only feeds the result code.
     */
    private int doorControl;
    private int scanCount;
    private int scanTotal;
    private Date timestamp;
    private String message;
    private Date rtcTime;
    /**
     * Filled only by the code-based constructors; the response-based ones leave it 0.
     */
    private int code;
    private String note;

    /**
     * Android calls this to rebuild an instance on the receiving side; it hands the Parcel to the
     * private constructor, which reads fields back in write order.
     */
    public static final Creator<ControlResult> CREATOR = new Creator<ControlResult>() {
        @Override
        public ControlResult createFromParcel(Parcel source) {
            return new ControlResult(source);
        }

        @Override
        public ControlResult[] newArray(int size) {
            return new ControlResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans travel as 1 or 0 ints. This sequence is the parcel layout that the private
        // constructor reads back, so adding, removing or moving a field must change both places
        // the same way.
        dest.writeInt(setup ? 1 : 0);
        dest.writeInt(succeeded ? 1 : 0);
        dest.writeInt(result);
        dest.writeInt(doorControl);
        dest.writeInt(scanCount);
        dest.writeInt(scanTotal);
        dest.writeInt(rssi);
        dest.writeString(serial);
        dest.writeString(deviceName);
        dest.writeString(firmwareVersion);
        dest.writeLong(duration);
        // A null date is written as 0 and read back as a Date at the epoch rather than as null, so
        // a round trip does not keep null timestamps.
        dest.writeLong(timestamp == null ? 0 : timestamp.getTime());
        dest.writeString(message);
        dest.writeLong(rtcTime == null ? 0 : rtcTime.getTime());
        dest.writeInt(code);
        dest.writeString(note);
    }

    private ControlResult(Parcel source) {
        setup = source.readInt() == 1;
        succeeded = source.readInt() == 1;
        result = source.readInt();
        doorControl = source.readInt();
        scanCount = source.readInt();
        scanTotal = source.readInt();
        rssi = source.readInt();
        serial = source.readString();
        deviceName = source.readString();
        firmwareVersion = source.readString();
        duration = source.readLong();
        timestamp = new Date(source.readLong());
        message = source.readString();
        rtcTime = new Date(source.readLong());
        code = source.readInt();
        note = source.readString();
    }

    /**
     * With a null response only setup is stored and every other field keeps its default. succeeded
     * is true only when the response type is 4, and result comes from ResultCodes.getResultCode
     * using the raw status and door-control values.
     */
    public ControlResult(boolean setup, DoorLockResponse response) {
        this.setup = setup;

        if(response != null) {
            result = ResultCodes.getResultCode(
                response.getStatus(), response.getDoorControl());
            succeeded = response.isTypeFour();
            serial = response.getSerial();
            doorControl = response.getLockState();
            firmwareVersion = response.getFirmwareVersion();
            scanCount = response.getScanCount();
            message = response.getErrorText();
            rtcTime = response.getRtcTime();
        }
    }

    public ControlResult(boolean setup, int result, String serial) {
        // Passing null skips the response mapping, so result and serial come only from the
        // arguments.
        this(setup, null);
        this.result = result;
        this.serial = serial;
    }

    /**
     * The code-based constructors leave setup and succeeded false and record the moment of
     * creation as the timestamp.
     */
    public ControlResult(int code) {
        this.code = code;
        timestamp = Calendar.getInstance().getTime();
    }

    public ControlResult(int code, String message) {
        this(code);
        this.note = message;
    }

    public ControlResult(int code, BleDevice device) {
        this(code);
        if(device != null) {
            rssi = device.getRssi();
            // serial keeps only the last eight characters of the device name, and note becomes the
            // upper-cased address, so no separate message is stored here.
            serial = device.getShortName();
            note = device.getAddress();
        }
    }

    /**
     * Unlike the two-argument device constructor, note keeps the given message and the address is
     * not copied.
     */
    public ControlResult(int code, String message, BleDevice device) {
        this(code, message);
        if(device != null) {
            rssi = device.getRssi();
            serial = device.getShortName();
        }
    }

    public ControlResult(int code, String message, String serial) {
        this(code, message);
        this.serial = serial;
    }

    public ControlResult(int code, int rssi, String message, String serial) {
        this(code, message, serial);
        this.rssi = rssi;
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    public int getResult() {
        return result;
    }

    public int getDoorControl() {
        return doorControl;
    }

    public int getRssi() {
        return rssi;
    }

    public String getSerial() {
        return serial;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getCode() {
        return code;
    }

    public String getNote() {
        return note;
    }

    /**
     * Without a device, rssi and duration are reset and the timestamp is the current time. With
     * one, duration is the time since the device was last seen, so a device stamped 1500 ms before
     * this call gives 1500, and the timestamp is that sighting time. deviceName receives the
     * address only for a connected device and is empty otherwise. A device built without the
     * connected flag and never refreshed has lastSeen 0, which makes duration equal the current
     * epoch milliseconds.
     */
    public void applyScan(BleDevice device) {
        if(device == null) {
            rssi = 0;
            duration = 0;
            timestamp = Calendar.getInstance().getTime();
        }
        else {
            deviceName = device.isConnected() ? device.getAddress() : "";
            rssi = device.getRssi();
            duration = System.currentTimeMillis() - device.getLastSeen();
            timestamp = new Date(device.getLastSeen());
        }
    }

    @Override
    public String toString() {
        // The value labelled ScanCount is scanTotal, not the scanCount taken from the response.
        return "ControlResult {Setup = " + this.setup + ", ControlResult = " + this.result
            + ", Duration = " + this.duration + ", Serial = " + this.serial + ", ScanCount = " + this.scanTotal
            + ", Rssi = " + this.rssi + ", RtcTime = " + (this.rtcTime == null ? "" : this.rtcTime.toString()) + " }";
    }
}
