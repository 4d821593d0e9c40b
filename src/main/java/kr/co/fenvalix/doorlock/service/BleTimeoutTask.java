/*
 * Posts message 0 to the owning loop's queue when its scheduled timeout fires.
 */
package kr.co.fenvalix.doorlock.service;

import java.util.TimerTask;

final class BleTimeoutTask extends TimerTask {

    private BleCommandLoop owner;

    BleTimeoutTask(BleCommandLoop owner) {
        this.owner = owner;
    }

    public final void run() {

        owner.service.commandQueue.offer(0);
    }
}
