package kr.co.fenvalix.doorlock.service;

import java.util.TimerTask;

/**
 * Only posts command 0, so timeout handling runs on the command thread.
 */
final class BleTimeoutTask extends TimerTask {

    private BleCommandLoop outer;

    BleTimeoutTask(BleCommandLoop outer) {
        this.outer = outer;
    }

    public final void run() {

        outer.service.commandQueue.offer(0);
    }
}
