/*
 * Holds one parsed entry of a lock's event log, with an order value used only as a sort key.
 * compareTo sorts entries by order from highest to lowest.
 */
package kr.co.fenvalix.doorlock.entity;

import java.util.Date;

public class DoorLockLog implements Comparable {
    private int order;
    private int index;
    private int type;
    private Date eventTime;
    private String message;

    public DoorLockLog(int order, int index, int type, Date time, String message) {
        this.order = order;
        this.index = index;
        this.type = type;
        this.eventTime = time;
        // Trimming removes the padding of the fixed-width text field; a null message throws
        // NullPointerException.
        this.message = message.trim();
    }

    @Override
    public String toString() {
        return "DoorLockLog {Order = " + order + ", Index = " + index + ", Type = " + type
                + ", Message = " + message + ", EventTime = " + eventTime + " }";
    }

    public int compareByOrder(DoorLockLog other) {
        // Returns -1 when this entry's order is larger, so sorting puts 65540 before 200.
        return other.order < order ? -1 : (other.order == order ? 0 : 1);
    }

    @Override
    public int compareTo(Object another) {
        return compareByOrder((DoorLockLog)another);
    }
}
