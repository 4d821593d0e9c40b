/*
 * Describes one mobile key for a single door lock, created only through the nested Builder. It
 * bundles the access code, guest flag, signal thresholds and auto-lock time with optional access
 * limits: an absolute validity period and a weekly schedule of days and hours.
 * isOutsideValidPeriod and isWithinSchedule check those limits against the device clock at call
 * time.
 */
package kr.co.fenvalix.doorlock.entity;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

/**
 * Mobile key model
 */
public class MobileKey {
    /**
     * DoorLock identifier
     */
    private String doorLock;

    private String name;

    /**
     * Access code
     */
    private String code;

    private short keyType;

    /**
     * Indicates if the key is a guest key
     */
    private boolean guest;

    /**
     * Set to -70 and -90 by the constructor; the Builder has no setter for them, and only the
     * minimum has a getter.
     */
    private int rssiMax;
    private int rssiMin;

    /**
     * Auto lock time; negative when not set.
     */
    private int autoLockTime;

    /**
     * Access privileges
     */
    private boolean scheduled;
    private Date validFrom;
    private Date validUntil;
    private Set<Integer> days;
    private int startHour;
    private int endHour;

    /**
     * Private so that instances come only from Builder, which ensures doorLock is never null.
     */
    private MobileKey(String doorLock) {
        this.doorLock = doorLock;

        rssiMax = -70;
        rssiMin = -90;
        autoLockTime = -1;
    }

    public String getDoorLock() {
        return this.doorLock;
    }

    public String getName() {
        return this.name;
    }

    public int getRssiMin() {
        return this.rssiMin;
    }

    /**
     * @return True if key is of the same door lock as it's parameter
     */
    public boolean matchesDoorLock(String doorLock) {
        // Case-insensitive, so the same identifier in upper or lower case matches.
        return this.doorLock.equalsIgnoreCase(doorLock);
    }

    public String getCode() {
        return code;
    }

    public short getKeyType() {
        return keyType;
    }

    /**
     * @return True if key is a guest key
     */
    public boolean isGuest() {
        return guest;
    }

    public boolean hasAutoLock() {
        return autoLockTime >= 0;
    }

    public int getAutoLockTime() {
        return autoLockTime;
    }

    public void clearAutoLock() {
        autoLockTime = -1;
    }

    public boolean isOutsideValidPeriod() {
        // The period applies only when both dates are set; if either is null the key is never
        // outside it.
        if(validFrom == null || validUntil == null) {
            return false;
        }

        long now = System.currentTimeMillis();
        // Both ends are inclusive: a time exactly equal to validFrom or validUntil counts as
        // inside.
        return now < validFrom.getTime() || now > validUntil.getTime();
    }

    /**
     * Returns true when no schedule was given. days holds Calendar.DAY_OF_WEEK values, where
     * Sunday is 1, and the hour must fall in [startHour, endHour): with 9 to 18, 17:59 passes and
     * 18:00 fails. A range that wraps past midnight such as 22 to 2 never passes.
     */
    public boolean isWithinSchedule() {
        if(!scheduled) {
            return true;
        }

        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        return days.contains(day) && startHour <= hour && endHour > hour;
    }

    @Override
    public String toString() {
        // Only the first eight characters of the code are included, and the validity and schedule
        // fields are left out.
        return new StringBuilder()
            .append("MobileKey {")
            .append(" DoorLock = " + doorLock)
            .append(", Code = " + (code == null ? "" : code.substring(0, Math.min(8, code.length()))))
            .append(", Guest = " + guest)
            .append(", RssiMax = " + rssiMax)
            .append(", RssiMin= " + rssiMin)
            .append(", AutoLockTimeEx = " + autoLockTime)
            .append("}").toString();
    }

    /**
     * All with-calls change one shared instance, and build returns that same object, so calling a
     * with-method after build still changes the built key.
     */
    public static class Builder {
        private final MobileKey key;
        private final String defaultDoorLock = "00000000";

        public Builder(String doorLock) {
            // A null identifier is replaced with a fixed eight-character string so that
            // matchesDoorLock can call equalsIgnoreCase on it.
            if (doorLock == null) {
                doorLock = defaultDoorLock;
            }

            key = new MobileKey(doorLock);
        }

        public Builder withName(String name) {
            key.name = name;
            return this;
        }

        public Builder withGuest(boolean guest) {
            key.guest = guest;
            return this;
        }

        public Builder withCode(String code) {
            key.code = code;
            return this;
        }

        public Builder withValidPeriod(Date from, Date until) {
            key.validFrom = from;
            key.validUntil = until;
            return this;
        }

        public Builder withSchedule(Set<Integer> days, int startHour, int endHour) {
            key.scheduled = true;
            key.days = days;
            key.startHour = startHour;
            // An end hour of 0 is read as 24, so a schedule from 20 to 0 allows hours 20 to 23.
            key.endHour = endHour == 0 ? 24 : endHour;
            return this;
        }

        public MobileKey build() {
            return key;
        }
    }
}
