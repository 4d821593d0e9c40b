/*
 * Runs one device's connection as a state machine on its own thread. It takes integer messages
 * from service.commandQueue, and each pair of message and service.state picks the next state, the
 * call into BleDeviceService and the listener report. Message 0 is the tick: scheduleTimeout arms
 * a one-shot timer whose BleTimeoutTask posts 0, so each state waits either for a message from a
 * GATT callback or for its own timeout. When every step succeeds the states run 10, 20 (connect),
 * 25 (RSSI check), 30 (discovery), 40, 45, 50 (notifications), then 60 and 65, and a timeout ends
 * the link through 70 and 75 back at 10. States 80 and 90 are holds after GATT status 129 and 133,
 * and most messages leave them alone.
 */
package kr.co.fenvalix.doorlock.service;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import kr.co.fenvalix.doorlock.Logger;
import kr.co.fenvalix.doorlock.entity.ControlResult;

final class BleCommandLoop implements Runnable {

    /**
     * Package-visible so BleTimeoutTask can reach service.commandQueue through its owner.
     */
    final BleDeviceService service;

    /**
     * At most one tick is pending, because scheduleTimeout cancels the previous task and timer
     * before arming a new one.
     */
    private TimerTask timeoutTask;
    private Timer timer;
    /**
     * Counts RSSI reads and discovery attempts since the last reset. In state 25 a value above 1
     * means the RSSI read has already been retried once.
     */
    private int retryCounter;
    /**
     * Counts state-20 ticks: the first retries the connection and waits 30 s, the second abandons
     * the attempt.
     */
    private int stepCounter;
    private int pollCounter;

    BleCommandLoop(BleDeviceService service) {
        this.service = service;
        this.timeoutTask = null;
        this.timer = null;
    }

    public final void run() {

        try {
            // The test reads the service's field, not the current thread, so
            // setCommandThreadRunning(false) ends the loop by setting that field to null.
            while (service.commandThread != null && !service.commandThread.isInterrupted()) {
                if (service.commandQueue == null) {
                    continue;
                }
                try {
                    // Waits up to 600 s, and a null result only re-tests the loop condition. An
                    // interrupt here throws InterruptedException into the inner catch, so leaving
                    // the loop depends on the while test.
                    Integer message = service.commandQueue.poll(600L, TimeUnit.SECONDS);
                    if (message == null) {
                        continue;
                    }

                    // Saved so the log line after the switch shows the transition, e.g. S(20 ==>
                    // 25).
                    service.previousState = service.state;

                    switch (message) {
                        case 0:
                            // State 80 is reached through message 8's 20 s hold. Its tick returns
                            // to 10 with zero delay, so the next tick starts a fresh connect at
                            // once.
                            if (service.state == 80) {
                                service.state = 10;
                                this.scheduleTimeout(0);
                            } else if (service.state == 90) {
                                // State 90 moves to 20 without calling connect. The immediate tick
                                // then runs the first state-20 branch, which reconnects only if
                                // connected is false.
                                this.stepCounter = 0;
                                this.retryCounter = 0;
                                this.pollCounter = 0;
                                service.state = 20;
                                this.scheduleTimeout(0);
                            } else if (service.state == 10) {
                                // Fresh start: counters reset, connection opened and given 3 s. A
                                // connect callback normally moves on first by posting 25.
                                this.stepCounter = 0;
                                this.retryCounter = 0;
                                this.pollCounter = 0;
                                service.state = 20;
                                service.connect(service.address);
                                this.scheduleTimeout(3000);
                            } else if (service.state == 20) {
                                Logger.debug(Logger.Level.DAILY, " DEV[" + service.address + "] S(" + service.state + ") ALIVE MSG (VER-0727-03), Battery(" + service.getBatteryLevel() + ") bConnected(" + service.connected + ")");
                                // First timeout in 20: retry the connection if still not connected
                                // and wait 30 s. Second timeout: drop queued messages and tear
                                // down through 75 after 100 ms.
                                if (this.stepCounter <= 0) {
                                    ++this.stepCounter;
                                    if (!service.connected) {
                                        service.disconnect();
                                        service.connect(service.address);
                                    }

                                    this.scheduleTimeout(30000);
                                } else {
                                    service.commandQueue.clear();
                                    service.state = 75;
                                    this.scheduleTimeout(100);
                                }
                            } else if (service.state == 25) {
                                // The RSSI read got no answer within 500 ms. With retryCounter 1
                                // it reports code 24 and posts 25, which in state 24 reads again
                                // and makes the counter 2. A second timeout then posts 2 to tear
                                // down.
                                if (this.retryCounter > 1) {
                                    service.commandQueue.offer(2);
                                } else {
                                    service.listener.onControlResult(new ControlResult(24, service.address, service.deviceId));
                                    service.state = 24;
                                    service.commandQueue.offer(25);
                                }
                            } else if (service.state == 30) {
                                // Reached 200 ms after message 1. The 1 s timeout repeats
                                // discoverServices every second until onServicesDiscovered sets
                                // state 40 or posts 4 or 8.
                                ++this.retryCounter;
                                service.listener.onControlResult(new ControlResult(29, service.address, service.deviceId));
                                service.gatt.discoverServices();
                                this.scheduleTimeout(1000);
                            } else if (service.state == 40) {
                                // A timeout in 40, 45, 50 or 60 is logged as an error, while 65
                                // goes to 70 without a log. Each then waits 1 s in 70 and 100 ms
                                // in 75.
                                Logger.debug(Logger.Level.DAILY, " DEV[" + service.address + "] S(" + service.state + ") ERROR T.O.");
                                service.state = 70;
                                this.scheduleTimeout(1000);
                            } else if (service.state == 45) {
                                Logger.debug(Logger.Level.DAILY, " DEV[" + service.address + "] S(" + service.state + ") ERROR T.O.");
                                service.state = 70;
                                this.scheduleTimeout(1000);
                            } else if (service.state == 50) {
                                Logger.debug(Logger.Level.DAILY, " DEV[" + service.address + "] S(" + service.state + ") ERROR T.O.");
                                service.state = 70;
                                this.scheduleTimeout(1000);
                            } else if (service.state == 60) {
                                Logger.debug(Logger.Level.DAILY, " DEV[" + service.address + "] S(" + service.state + ") ERROR T.O.");
                                service.state = 70;
                                this.scheduleTimeout(1000);
                            } else if (service.state == 65) {
                                service.state = 70;
                                this.scheduleTimeout(1000);
                            } else if (service.state == 70) {
                                service.state = 75;
                                this.scheduleTimeout(100);
                            } else if (service.state == 75) {
                                // Teardown clears pending messages, goes back to 10 and releases
                                // the handle. A true result arms the 500 ms tick that reconnects
                                // from 10. On false no timer is armed, so state 10 waits for
                                // another message 0.
                                service.commandQueue.clear();
                                service.state = 10;
                                try {
                                    if (service.releaseGatt(true)) {
                                        this.scheduleTimeout(500);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    Logger.debug(Logger.Level.DAILY, " DEV[" + service.address + "] S(" + service.state + ") STEP 1");
                                }
                            } else {
                                Logger.debug(Logger.Level.DAILY, " DEV[" + service.address + "] S(" + service.state + ") UNHANDLED STATE MSG(" + message + ")");
                            }
                            break;
                        case 1:
                            // After a good RSSI reading, message 1 moves 20, 24 or 25 to discovery
                            // after 200 ms. A repeat in 30 is ignored without a log.
                            if (service.state != 80 && service.state != 90) {
                                if (service.state != 20 && service.state != 24 && service.state != 25) {
                                    if (service.state != 30) {
                                        Logger.debug(Logger.Level.DAILY, " DEV[" + service.address + "] S(" + service.state + ") UNHANDLED STATE MSG(" + message + ")");
                                    }
                                } else {
                                    service.state = 30;
                                    this.scheduleTimeout(200);
                                }
                            }
                            break;
                        case 2:
                            // In 24, 25, 30, 40, 45, 50, 60 and 70, message 2 disconnects and
                            // posts 0 so that 75 runs at once. In 65 and 20 it also posts 6 to
                            // report OPEN_FAILURE, and teardown follows after 1.5 s or 0.5 s.
                            // States such as 10 and 75 ignore it.
                            if (service.state != 80 && service.state != 90) {
                                if (service.state != 25 && service.state != 24 && service.state != 30 && service.state != 40 && service.state != 45 && service.state != 50 && service.state != 60 && service.state != 70) {
                                    if (service.state == 65) {
                                        service.disconnect();
                                        service.state = 75;
                                        this.scheduleTimeout(1500);
                                        service.commandQueue.offer(6);
                                    } else if (service.state == 20) {
                                        service.disconnect();
                                        service.state = 75;
                                        this.scheduleTimeout(500);
                                        service.commandQueue.offer(6);
                                    }
                                } else {
                                    service.disconnect();
                                    service.state = 75;
                                    service.commandQueue.offer(0);
                                }
                            }
                            break;
                        case 3:
                            // In 40, message 3 stops the timer and re-posts 3 to enter 45. In 45
                            // it writes the notification descriptor and waits 1 s in 50 for data,
                            // or tears down with code 36 if the write is refused.
                            if (service.state != 80 && service.state != 90) {
                                if (service.state == 40) {
                                    this.cancelTimeout();
                                    service.state = 45;
                                    service.commandQueue.offer(3);
                                } else if (service.state == 45) {
                                    if (BleDeviceService.enableNotifications(service.gatt)) {
                                        service.state = 50;
                                        this.scheduleTimeout(1000);
                                        service.listener.onControlResult(new ControlResult(35, service.address, service.deviceId));
                                    } else {
                                        Logger.debug(Logger.Level.DAILY, " DEV[" + service.address + "] S(" + service.state + ") ERROR setNotification");
                                        service.state = 70;
                                        this.scheduleTimeout(1000);
                                        service.listener.onControlResult(new ControlResult(36, service.address, service.deviceId));
                                    }
                                } else {
                                    Logger.debug(Logger.Level.DAILY, " DEV[" + service.address + "] S(" + service.state + ") UNHANDLED STATE MSG(" + message + ")");
                                }
                            }
                            break;
                        case 4:
                            if (service.state != 80 && service.state != 90) {
                                Logger.debug(Logger.Level.DAILY, " DEV[" + service.address + "] S(" + service.state + ") ERROR DISCOVERY FAIL");
                                service.state = 70;
                                this.scheduleTimeout(1000);
                            }
                            break;
                        case 5:
                            // Each notification steps 50 to 60 to 65 and restarts the 1.1 s timer,
                            // so the link stays up while data keeps coming. Silence of 1.1 s in 60
                            // or 65 leads to teardown.
                            if (service.state != 80 && service.state != 90) {
                                if (service.state == 50) {
                                    service.state = 60;
                                    this.scheduleTimeout(1100);
                                } else if (service.state == 60) {
                                    service.state = 65;
                                    this.scheduleTimeout(1100);
                                } else if (service.state == 65) {
                                    service.state = 65;
                                    this.scheduleTimeout(1100);
                                } else {
                                    Logger.debug(Logger.Level.DAILY, " DEV[" + service.address + "] S(" + service.state + ") UNHANDLED STATE MSG(" + message + ")");
                                }
                            }
                            break;
                        case 6:
                            // Messages 6 and 7 only report an event, whatever the state.
                            service.listener.onStateChanged(service, DoorLockEvent.OPEN_FAILURE);
                            break;
                        case 7:
                            service.listener.onStateChanged(service, DoorLockEvent.OPEN_SUCCESS);
                            break;
                        case 8:
                            // After discovery status 129: drop pending messages, close the handle
                            // and hold in 80 for 20 s. The timer is armed in finally, so the hold
                            // ends even if closing throws.
                            service.commandQueue.clear();
                            Logger.debug(Logger.Level.DAILY, " DEV[" + service.address + "] S(" + service.state + ") ERROR 129");
                            service.state = 80;
                            try {
                                if (service.gatt != null) {
                                    BleDeviceService.refreshGatt(service.gatt);
                                    service.closeGatt();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                this.scheduleTimeout(20000);
                            }
                            break;
                        case 9:
                            Logger.debug(Logger.Level.DAILY, " DEV[" + service.address + "] S(" + service.state + ") ERROR 133");
                            // After connection status 133, outside 80: close the handle and enter
                            // 90. With autoConnect a 1 s tick restarts from 90. Without it only
                            // DISCONNECTED is reported and no timer is armed.
                            if (service.state != 80) {
                                service.state = 90;
                                try {
                                    if (service.gatt != null) {
                                        BleDeviceService.refreshGatt(service.gatt);
                                        service.closeGatt();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    if (service.autoConnect) {
                                        this.scheduleTimeout(1000);
                                    } else {
                                        service.listener.onStateChanged(service, DoorLockEvent.DISCONNECTED);
                                    }
                                }
                            }
                            break;
                        case 10:
                            if (service.state != 80 && service.state != 90) {
                                // An accepted write restarts the 1.1 s wait in 60 or 65.
                                if (service.state == 60 || service.state == 65) {
                                    this.scheduleTimeout(1100);
                                }
                            }
                            break;
                        case 11:
                            // requestConnect acts only in state 20. It restarts the counters and
                            // the 3 s timeout, and reconnects only when not connected.
                            if (service.state == 20) {
                                this.stepCounter = 0;
                                this.retryCounter = 0;
                                this.pollCounter = 0;
                                service.state = 20;
                                if (!service.connected) {
                                    service.disconnect();
                                    service.connect(service.address);
                                }

                                this.scheduleTimeout(3000);
                            }
                            break;
                        case 12:
                            // connected is cleared before disconnect, so disconnect only
                            // refreshes and closes without calling gatt.disconnect(). The 1 s
                            // tick in state 10 then reconnects.
                            if (service.state == 10 || service.state == 20) {
                                service.state = 10;
                                service.connected = false;
                                service.disconnect();
                                this.scheduleTimeout(1000);
                            }
                            break;
                        case 25:
                            // In 20 or 24 this starts an RSSI read with a 500 ms timeout. In 25 it
                            // means onReadRemoteRssi accepted the value, so the timeout is
                            // cancelled and 1 moves on to discovery.
                            if (service.state != 20 && service.state != 24) {
                                if (service.state == 25) {
                                    this.cancelTimeout();
                                    service.commandQueue.offer(1);
                                }
                            } else {
                                service.gatt.readRemoteRssi();
                                ++this.retryCounter;
                                service.state = 25;
                                this.scheduleTimeout(500);
                            }
                            break;
                    }

                    Logger.debug(Logger.Level.DAILY, " DEV[" + service.address + "] Command : " + message + " S(" + service.previousState + " ==> " + service.state + ")");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Discards any pending tick, so no timer posts 0 for a loop that has ended.
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }

            if (this.timeoutTask != null) {
                this.timeoutTask.cancel();
                this.timeoutTask = null;
            }

            Logger.error(Logger.Level.DAILY, " DEV[" + service.address + "] S(" + service.state + ") Command Thread STOP");
        }
    }

    /**
     * Replaces any pending tick with one that posts 0 after millis ms, on a new Timer and thus a
     * new timer thread. With millis 0 the 0 arrives at once, queued behind messages already
     * waiting.
     */
    private void scheduleTimeout(int millis) {
        if (this.timeoutTask != null) {
            this.timeoutTask.cancel();
            this.timeoutTask = null;
        }

        this.timeoutTask = new BleTimeoutTask(this);
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

        this.timer = new Timer();
        this.timer.schedule(this.timeoutTask, millis);
    }

    /**
     * Cancels only the pending tick. The Timer itself is cancelled at the next scheduleTimeout or
     * when the loop ends.
     */
    private void cancelTimeout() {
        if (this.timeoutTask != null) {
            this.timeoutTask.cancel();
            this.timeoutTask = null;
        }
    }
}
