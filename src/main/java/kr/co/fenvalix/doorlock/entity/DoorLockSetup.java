/*
 * Holds the lock's configurable settings: lock delay, volume and four on/off options.
 * DoorLockResponse fills one from a type 50 reply, the copy constructor duplicates one for
 * editing, and Parcelable support carries it between Android components.
 */
package kr.co.fenvalix.doorlock.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class DoorLockSetup implements Parcelable {
    private int lockDelay;
    private int volume;
    private boolean ledEnabled;
    private boolean buzzerEnabled;
    private boolean autoLock;
    private boolean guestMode;

    public static final Creator<DoorLockSetup> CREATOR = new Creator<DoorLockSetup>() {
        @Override
        public DoorLockSetup createFromParcel(Parcel source) {
            return new DoorLockSetup(source);
        }

        @Override
        public DoorLockSetup[] newArray(int size) {
            return new DoorLockSetup[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans are written as 1 or 0 ints, and the order must match the private Parcel constructor
     * field for field or values are read into the wrong settings.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(lockDelay);
        dest.writeInt(volume);
        dest.writeInt(ledEnabled ? 1 : 0);
        dest.writeInt(buzzerEnabled ? 1 : 0);
        dest.writeInt(autoLock ? 1 : 0);
        dest.writeInt(guestMode ? 1 : 0);
    }

    private DoorLockSetup(Parcel source) {
        lockDelay = source.readInt();
        volume = source.readInt();
        ledEnabled = source.readInt() == 1;
        buzzerEnabled = source.readInt() == 1;
        autoLock = source.readInt() == 1;
        guestMode = source.readInt() == 1;
    }

    /**
     * Starts with a lock delay of 10, volume 0 and all four options off.
     */
    public DoorLockSetup() {
        lockDelay = 10;
        volume = 0;
    }

    /**
     * Every field is a primitive, so the copy can be changed without affecting the source; a null
     * source throws NullPointerException.
     */
    public DoorLockSetup(DoorLockSetup from) {
        lockDelay = from.lockDelay;
        volume = from.volume;
        ledEnabled = from.ledEnabled;
        buzzerEnabled = from.buzzerEnabled;
        autoLock = from.autoLock;
        guestMode = from.guestMode;
    }

    public int getLockDelay() {
        return lockDelay;
    }

    public void setLockDelay(int lockDelay) {
        this.lockDelay = lockDelay;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public boolean isLedEnabled() {
        return ledEnabled;
    }

    public void setLedEnabled(boolean ledEnabled) {
        this.ledEnabled = ledEnabled;
    }

    public boolean isBuzzerEnabled() {
        return buzzerEnabled;
    }

    public void setBuzzerEnabled(boolean buzzerEnabled) {
        this.buzzerEnabled = buzzerEnabled;
    }

    public boolean isAutoLock() {
        return autoLock;
    }

    public void setAutoLock(boolean autoLock) {
        this.autoLock = autoLock;
    }

    public boolean isGuestMode() {
        return guestMode;
    }

    public void setGuestMode(boolean guestMode) {
        this.guestMode = guestMode;
    }
}
