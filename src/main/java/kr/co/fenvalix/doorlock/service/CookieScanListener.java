/*
 * Filters BLE scan results and, on the first match for a registered lock key, records its address,
 * stops the scan and starts a connection. Each result must carry a name and pass
 * CookieService.shouldConnect, which may also register its key. Matching compares the
 * BleDevice.lastEightChars form of the name with the deviceKeys keys, ignoring case. The handler
 * body is synchronized on the listener, so overlapping callbacks handle one result at a time.
 * Outside test mode the address is saved through DoorLockPrefs and command 10 is offered so the
 * command loop resumes.
 */
package kr.co.fenvalix.doorlock.service;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import java.util.Set;

import kr.co.fenvalix.doorlock.Logger;
import kr.co.fenvalix.doorlock.entity.BleDevice;
import kr.co.fenvalix.doorlock.entity.ControlResult;

final class CookieScanListener implements ScanListener {
    private CookieService service;

    CookieScanListener(CookieService service) {
        this.service = service;
    }

    @Override
    public final void onDeviceFound(BluetoothDevice device, int rssi, boolean isDoorLock) {
        synchronized (this) {
            // Unnamed devices are dropped first because both shouldConnect and the key match below
            // work on the name.
            if (TextUtils.isEmpty(device.getName())) {
                return;
            }

            // Without a callback the scan event is ignored.
            if (service.callback == null) {
                // CookieCallback 이 존재 하지 않을 경우 실행하면 안됨.
                // 그러므로 Scan Event를 무시함.
                Logger.error(Logger.Level.DAILY, "onResult() : mCookieCallback is null");
                return;
            } else {
                // shouldConnect filters the result. When the callback accepts it, shouldConnect
                // also adds the key with a null address if it is not already present.
                if (!service.shouldConnect(device, rssi, isDoorLock)) {
                    return;
                }
            }

            // The first accepted result while scanning is false sends PERIOD_SCAN_KICK;
            // mainHandler clears scanning again PERIOD_DELAY (10000 ms) later.
            if (!service.scanning) {
                service.scanning = true;
                service.mainHandler.sendEmptyMessage(CookieService.PERIOD_SCAN_KICK);
            }

            // Find Door Lock Device.
            if (isDoorLock) {
                String deviceName = BleDevice.lastEightChars(device.getName());
                Set<String> keys = service.deviceKeys.keySet();
                for (String key : keys) {
                    // A key qualifies when its address is still unknown, or in foreground scan
                    // mode even if an address is already stored.
                    if (deviceName.equalsIgnoreCase(key) &&
                            (service.deviceKeys.get(key) == null || service.foregroundScanMode)) {
                        Logger.verbose(Logger.Level.DAILY, " S(" + service.state + ") onScanResult(), ADDR = " + device.getAddress() + ", isFindDevice = " + service.deviceFound);

                        // found same device
                        // on scan 두번 반응 오는것들이 있음.
                        // first found만 처리해야 함
                        if (!service.deviceFound) {
                            service.deviceFound = true;

                            // State and scan are changed directly here on the scan callback
                            // thread, not through the command queue.
                            service.state = CookieService.BLE_SCREEN_ON;
                            service.stopScan();

                            // The address is upper-cased before it is stored in deviceKeys and
                            // looked up in connections.
                            String address = device.getAddress().toUpperCase();
                            service.deviceKeys.put(key, address);

                            // Inside this block isDoorLock is always true, so foregroundScanMode
                            // decides. An existing connection is asked to reconnect instead of
                            // being replaced by connect.
                            if (service.foregroundScanMode && isDoorLock) {
                                BleDeviceService connection = service.connections.get(address);
                                if (connection == null) {
                                    service.connect(address);
                                } else {
                                    connection.requestConnect();
                                }
                            } else {
                                service.connect(address);
                            }

                            if (service.serviceTestMode == false) {
                                DoorLockPrefs prefs = DoorLockPrefs.getInstance(service);
                                // The saved entry is read back by CookieService.start, where it
                                // takes precedence over the caller's address.
                                prefs.addBondingDevice(key, address);
                                service.commandQueue.offer(10);
                            }

                            service.onControlResult(new ControlResult(11, new BleDevice(device, rssi)));
                        }
                    }
                }
            }
        }
    }
}
