/*
 * Runs the service's scan and connect state machine on the command thread. It takes integer
 * commands from service.commandQueue, moves service.state between the CookieService state
 * constants, and starts or stops scans, connections and the Bluetooth adapter in response.
 * Commands come from StateReceiver, the service's start, stop and update calls, connection
 * callbacks, the scan listener, and this loop itself, which often offers 5 to re-evaluate after a
 * change. Delayed re-evaluation goes through scheduleTimer, whose CommandTimerTask offers 5 when
 * it fires, and at most one such task is pending at a time. service.state is also written by
 * CookieScanListener on the scan callback thread.
 */
package kr.co.fenvalix.doorlock.service;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import kr.co.fenvalix.doorlock.Logger;

/**
 * Each CommandLoop owns its own timer, so a loop started by manageCommandThread does not share
 * pending kicks with an earlier loop. timer and timerTask are touched only by run and
 * scheduleTimer, both on the command thread.
 */
final class CommandLoop implements Runnable {
    final CookieService service;
    private TimerTask timerTask;
    private Timer timer;

    CommandLoop(CookieService service) {
        this.service = service;
        timerTask = null;
        timer = null;
    }

    @Override
    public final void run() {
        try {
            // The loop keeps going while service.commandThread is set and not interrupted.
            // manageCommandThread(false) clears that field, which ends the loop at its next check.
            while (service.commandThread != null && !service.commandThread.isInterrupted()) {
                // start creates the thread before the queue, so the loop goes round without
                // polling until commandQueue exists.
                if ((service.commandQueue != null)) {
                    try {
                        // The 600-second timeout (60*10) wakes the loop at least every ten minutes
                        // to re-check the thread condition, even with no commands. A null result
                        // is such a timeout. An interrupt during the wait throws
                        // InterruptedException, which the inner catch logs.
                        Integer command = service.commandQueue.poll(60*10, TimeUnit.SECONDS);
                        if (command == null) {
                            continue;
                        }

                        // previousState is kept so the log line after the switch can show the
                        // transition.
                        service.previousState = service.state;
                        switch (command) {
                            // Command 1 is offered by StateReceiver when the adapter reports
                            // STATE_ON. From START or BLE_OFF it moves to BLE_SCREEN_ON and scans
                            // at once if the screen is on; otherwise it moves to BLE_SCREEN_OFF
                            // and waits for screen-on.
                            case 1: {
                                if (service.state == CookieService.START ||
                                        service.state == CookieService.BLE_OFF) {
                                    if (service.screenOn) {
                                        service.state = CookieService.BLE_SCREEN_ON;
                                        service.commandQueue.offer(5);
                                    } else {
                                        service.state = CookieService.BLE_SCREEN_OFF;
                                    }
                                } else if (service.state == CookieService.BLE_ON) {
                                    // From BLE_ON the scan is not started here. Instead the 2000
                                    // ms timer offers 5, which then scans from BLE_SCREEN_ON.
                                    service.state = CookieService.BLE_SCREEN_ON;
                                    // if Blue toothON 되었으면 DELAY 처리
                                    scheduleTimer(2000);
                                } else if (service.state == CookieService.BLE_RESET_ENABLE) {
                                    // In BLE_RESET_ENABLE the pending enable re-check is no longer
                                    // needed, so its task is cancelled before command 9
                                    // reconnects. The Timer object itself is only replaced on the
                                    // next scheduleTimer.
                                    if (timerTask != null) {
                                        timerTask.cancel();
                                        timerTask = null;
                                    }
                                    if (service.screenOn) {
                                        service.state = CookieService.BLE_SCREEN_ON;
                                        service.commandQueue.offer(9);
                                    } else {
                                        service.state = CookieService.BLE_SCREEN_OFF;
                                        service.commandQueue.offer(9);
                                    }
                                } else {
                                    Logger.verbose(Logger.Level.DAILY, " S(" + service.state + ") UNHANDLED STATE MSG(" + command + ")");
                                }

                                break;
                            }

                            // Command 2 is offered by StateReceiver at STATE_TURNING_OFF. In the
                            // screen states and RETRY, it drops every connection and stored
                            // address through stopBluetoothOffService but keeps the keys, so they
                            // are scanned for again later. RETRY also stops the running scan
                            // first.
                            case 2: {
                                if (service.state == CookieService.BLE_SCREEN_OFF) {
                                    service.state = CookieService.BLE_OFF;
                                    service.stopBluetoothOffService();
                                } else if (service.state == CookieService.BLE_SCREEN_ON) {
                                    service.state = CookieService.BLE_ON;
                                    service.stopBluetoothOffService();
                                } else if (service.state == CookieService.RETRY) {
                                    service.state = CookieService.BLE_ON;
                                    service.stopScan();
                                    service.stopBluetoothOffService();
                                } else if (service.state == CookieService.BLE_TO_SCREEN_OFF) {
                                    // In the reset states the adapter turning off leads to
                                    // BLE_RESET_WAIT with a 2500 ms kick; a repeat in
                                    // BLE_RESET_WAIT only restarts that wait.
                                    service.state = CookieService.BLE_RESET_WAIT;
                                    scheduleTimer(2500);
                                } else if (service.state == CookieService.BLE_RESET_WAIT) {
                                    scheduleTimer(2500);
                                } else {
                                    Logger.verbose(Logger.Level.DAILY, " S(" + service.state + ") UNHANDLED STATE MSG(" + command + ")");
                                }

                                break;
                            }

                            // Command 3 comes from the screen-on broadcast. With the adapter
                            // enabled it leads to BLE_SCREEN_ON plus a 5 that starts a scan. With
                            // it disabled, BLE_OFF goes to BLE_ON and both screen states go to
                            // BLE_OFF. RETRY is left alone, since RETRY is entered only after
                            // startScan has started a scan with its own 60 s timer.
                            case 3: {
                                if (service.state == CookieService.BLE_OFF) {
                                    if (service.bluetoothAdapter.isEnabled()) {
                                        service.state = CookieService.BLE_SCREEN_ON;
                                        service.commandQueue.offer(5);
                                    } else {
                                        service.state = CookieService.BLE_ON;
                                    }
                                } else if (service.state == CookieService.BLE_SCREEN_OFF) {
                                    if (service.bluetoothAdapter.isEnabled()) {
                                        service.state = CookieService.BLE_SCREEN_ON;
                                        service.commandQueue.offer(5);
                                    } else {
                                        service.state = CookieService.BLE_OFF;
                                    }
                                } else if (service.state == CookieService.BLE_SCREEN_ON) {
                                    if (service.bluetoothAdapter.isEnabled()) {
                                        service.commandQueue.offer(5);
                                    } else {
                                        service.state = CookieService.BLE_OFF;
                                    }
                                } else if (service.state == CookieService.RETRY) {
                                    // Do Nothing.
                                } else {
                                    Logger.verbose(Logger.Level.DAILY, " S(" + service.state + ") UNHANDLED STATE MSG(" + command + ")");
                                }

                                break;
                            }

                            // Command 4 comes from the screen-off broadcast. BLE_ON returns to
                            // START and BLE_SCREEN_ON becomes BLE_SCREEN_OFF. A scan in RETRY
                            // keeps running until its timer or a result changes the state.
                            case 4: {
                                if (service.state == CookieService.BLE_ON) {
                                    service.state = CookieService.START;
                                } else if (service.state == CookieService.BLE_SCREEN_ON) {
                                    service.state = CookieService.BLE_SCREEN_OFF;
                                } else if (service.state == CookieService.RETRY) {
                                    // Do Nothing.
                                } else {
                                    Logger.verbose(Logger.Level.DAILY, " S(" + service.state + ") UNHANDLED STATE MSG(" + command + ")");
                                }

                                break;
                            }

                            // Command 5 is the general re-evaluation kick, offered by timers, by
                            // other commands and by the service. Each state reads the current
                            // adapter and screen values and either acts or moves and offers 5
                            // again.
                            case 5: {
                                if (service.state == CookieService.BLE_SCREEN_ON) {
                                    if (service.screenOn) {
                                        // startScan returns false when the adapter is off, or when
                                        // every key has an address and no setup, test or
                                        // foreground mode is set. The state then stays
                                        // BLE_SCREEN_ON with no timer, idle until another command
                                        // arrives.
                                        boolean isScan = service.startScan();
                                        if (isScan) {
                                            service.state = CookieService.RETRY;
                                            // The 60000 ms timer bounds one scan. When it fires,
                                            // command 5 in RETRY stops the scan and offers 5
                                            // again, so the scan restarts every 60 s until a match
                                            // or another command changes the state.
                                            scheduleTimer(60000);
                                        }
                                    } else {
                                        service.state = CookieService.BLE_SCREEN_OFF;
                                    }
                                } else if (service.state == CookieService.BLE_SCREEN_OFF) {
                                    // BLE_SCREEN_OFF and BLE_ON handle 5 the same way. An enabled
                                    // adapter with the screen on leads to a scan, an enabled
                                    // adapter with the screen off changes nothing, and a disabled
                                    // adapter gives BLE_OFF.
                                    if (service.bluetoothAdapter.isEnabled()) {
                                        if (service.screenOn) {
                                            service.state = CookieService.BLE_SCREEN_ON;
                                            service.commandQueue.offer(5);
                                        }
                                    } else {
                                        service.state = CookieService.BLE_OFF;
                                    }
                                } else if (service.state == CookieService.BLE_ON) {
                                    if (service.bluetoothAdapter.isEnabled()) {
                                        if (service.screenOn) {
                                            service.state = CookieService.BLE_SCREEN_ON;
                                            service.commandQueue.offer(5);
                                        }
                                    } else {
                                        service.state = CookieService.BLE_OFF;
                                    }
                                } else if (service.state == CookieService.BLE_OFF) {
                                    // From BLE_OFF the four adapter and screen combinations map to
                                    // BLE_SCREEN_ON, BLE_SCREEN_OFF, BLE_ON and BLE_OFF. Only the
                                    // first offers another 5 to scan.
                                    if (service.bluetoothAdapter.isEnabled() && service.screenOn) {
                                        service.state = CookieService.BLE_SCREEN_ON;
                                        service.commandQueue.offer(5);
                                    } else if (service.bluetoothAdapter.isEnabled() && !service.screenOn) {
                                        service.state = CookieService.BLE_SCREEN_OFF;
                                    } else if (!service.bluetoothAdapter.isEnabled() && service.screenOn) {
                                        service.state = CookieService.BLE_ON;
                                    } else if (!service.bluetoothAdapter.isEnabled() && !service.screenOn) {
                                        service.state = CookieService.BLE_OFF;
                                    }
                                } else if (service.state == CookieService.RETRY) {
                                    // Any 5 in RETRY, such as the 60 s scan timer firing, stops
                                    // the current scan and restarts it through BLE_SCREEN_ON.
                                    service.state = CookieService.BLE_SCREEN_ON;
                                    service.stopScan();
                                    service.commandQueue.offer(5);
                                } else if (service.state == CookieService.BLE_TO_SCREEN_OFF) {
                                    // If the adapter is still enabled, the state jumps to
                                    // BLE_RESET_ENABLE with a 100 ms check. If it is already off,
                                    // the state waits 2500 ms in BLE_RESET_WAIT before
                                    // re-enabling.
                                    if (service.bluetoothAdapter.isEnabled()) {
                                        service.state = CookieService.BLE_RESET_ENABLE;
                                        scheduleTimer(100);
                                    } else {
                                        service.state = CookieService.BLE_RESET_WAIT;
                                        scheduleTimer(2500);
                                    }
                                } else if (service.state == CookieService.BLE_RESET_WAIT) {
                                    // After the wait, a disabled adapter is switched on with
                                    // enable() and checked again after 2000 ms. An already enabled
                                    // one goes straight to the BLE_RESET_ENABLE check after 100
                                    // ms.
                                    if (service.bluetoothAdapter.isEnabled()) {
                                        service.state = CookieService.BLE_RESET_ENABLE;
                                        scheduleTimer(100);
                                    } else {
                                        service.state = CookieService.BLE_RESET_ENABLE;
                                        // Bluetooth enable
                                        service.bluetoothAdapter.enable();
                                        scheduleTimer(2000);
                                    }
                                } else if (service.state == CookieService.BLE_RESET_ENABLE) {
                                    // BLE_RESET_ENABLE ends once the adapter reports enabled: it
                                    // restores the screen-dependent state and offers 9 to
                                    // reconnect every located lock. Otherwise it calls enable()
                                    // again and re-checks every 1000 ms until the adapter is on.
                                    if (service.bluetoothAdapter.isEnabled()) {
                                        if (service.screenOn) {
                                            service.state = CookieService.BLE_SCREEN_ON;
                                            service.commandQueue.offer(9);
                                        } else {
                                            service.state = CookieService.BLE_SCREEN_OFF;
                                            service.commandQueue.offer(9);
                                        }
                                    } else {
                                        service.bluetoothAdapter.enable();
                                        scheduleTimer(1000);
                                    }
                                }

                                break;
                            }

                            case 6: {
                                if (service.state == CookieService.BLE_SCREEN_OFF) {
                                    service.state = CookieService.BLE_TO_SCREEN_OFF;

                                    service.stopService(true);
                                    if (service.bluetoothAdapter.isEnabled()) {
                                        service.bluetoothAdapter.disable();
                                        scheduleTimer(1000);
                                    } else {
                                        service.state = CookieService.BLE_RESET_WAIT;
                                        scheduleTimer(2500);
                                    }
                                } else if (service.state == CookieService.BLE_SCREEN_ON) {
                                    service.state = CookieService.BLE_TO_SCREEN_OFF;

                                    service.stopService(true);
                                    if (service.bluetoothAdapter.isEnabled()) {
                                        service.bluetoothAdapter.disable();
                                        scheduleTimer(1000);
                                    } else {
                                        service.state = CookieService.BLE_RESET_WAIT;
                                        scheduleTimer(2500);
                                    }
                                } else if (service.state == CookieService.RETRY) {
                                    service.state = CookieService.BLE_TO_SCREEN_OFF;
                                    service.stopScan();

                                    service.stopService(true);
                                    if (service.bluetoothAdapter.isEnabled()) {
                                        service.bluetoothAdapter.disable();
                                        scheduleTimer(1000);
                                    } else {
                                        service.state = CookieService.BLE_RESET_WAIT;
                                        scheduleTimer(2500);
                                    }
                                }

                                break;
                            }

                            // Command 7 is offered by start right after it sets START, and only
                            // acts there. It moves to BLE_OFF and offers 9, whose trailing 5 then
                            // picks the real state from the adapter and screen through the BLE_OFF
                            // branch.
                            case 7: {
                                if (service.state == CookieService.START) {
                                    service.state = CookieService.BLE_OFF;
                                    service.commandQueue.offer(9);
                                } else {
                                    Logger.verbose(Logger.Level.DAILY, " S(" + service.state + ") UNHANDLED STATE MSG(" + command + ")");
                                }

                                break;
                            }

                            // Command 8 comes from stop. The teardown is handed to stopHandler
                            // instead of running here because it interrupts and clears
                            // commandThread, the thread this loop runs on.
                            case 8: {
                                service.state = CookieService.START;
                                service.stopHandler.sendEmptyMessage(0);
                                break;
                            }

                            // Command 9 connects every key that already has an address. connect
                            // replaces any existing connection for that address with a fresh
                            // BleDeviceService.
                            case 9: {
                                // connect only replaces values and never adds or removes keys, so
                                // this iterator stays valid. Command 5 then scans for keys without
                                // an address.
                                Iterator<String> itr = service.deviceKeys.keySet().iterator();
                                while (itr.hasNext()) {
                                    String key = itr.next();
                                    String address = service.deviceKeys.get(key);
                                    if (address == null) {
                                        continue;
                                    }
                                    service.connect(address);
                                }
                                service.commandQueue.offer(5);
                                break;
                            }

                            // Command 10 is offered by CookieScanListener after it records a newly
                            // found lock outside test mode. In RETRY the scan is stopped and the
                            // next 5 is delayed by CONNECTION_DELAY (1000 ms); in BLE_SCREEN_ON it
                            // re-evaluates at once. The listener sets BLE_SCREEN_ON itself before
                            // offering 10, so that branch is taken unless the state changed in
                            // between.
                            case 10: {
                                if (service.state == CookieService.RETRY) {
                                    service.stopScan();
                                    service.state = CookieService.BLE_SCREEN_ON;
                                    scheduleTimer(CookieService.CONNECTION_DELAY);
                                } else if (service.state == CookieService.BLE_SCREEN_ON) {
                                    service.commandQueue.offer(5);
                                }

                                break;
                            }

                            // Command 11 is offered by onStateChanged after a disconnected lock is
                            // dropped, in test mode or when it was not auto-connecting. Both
                            // branches rescan immediately; RETRY first stops the current scan.
                            case 11: {
                                if (service.state == CookieService.RETRY) {
                                    service.stopScan();
                                    service.state = CookieService.BLE_SCREEN_ON;
                                    service.commandQueue.offer(5);
                                } else if (service.state == CookieService.BLE_SCREEN_ON) {
                                    service.commandQueue.offer(5);
                                }

                                break;
                            }

                        }

                        Logger.verbose(Logger.Level.DAILY, " CookieService[] : command(" + command + ") S(" + service.previousState + " ==> " + service.state + ")");
                    } catch (Exception ex) {
                        Logger.logException(Logger.Level.DAILY, "commandMainQueue : ", ex);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logException(Logger.Level.DAILY, "commandMainThread : ", ex);
        } finally {
            // The pending kick is cancelled on exit so no command 5 is offered after the loop has
            // ended.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
        }
    }

    /**
     * Replaces any pending kick: the previous task and its Timer thread are cancelled, and a new
     * Timer runs one CommandTimerTask after delay ms. A fresh Timer and task are needed because
     * cancelled ones reject new scheduling. Example: scheduleTimer(2000) followed 500 ms later by
     * scheduleTimer(100) yields a single command 5, about 600 ms after the first call.
     */
    private void scheduleTimer(int delay) {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        timerTask = new CommandTimerTask(this);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(timerTask, delay);
    }
}
