/*
 * Offers command 5 to the service's command queue when the timer fires, and skips it once the
 * queue is null.
 */
package kr.co.fenvalix.doorlock.service;

import java.util.TimerTask;

final class CommandTimerTask extends TimerTask {
    private CommandLoop owner;

    CommandTimerTask(CommandLoop owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (owner.service.commandQueue != null) {
            owner.service.commandQueue.offer(5);
        }
    }
}
