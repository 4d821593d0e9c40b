/*
 * Owns one device's BLE link: the GATT handle, the connected flag, the state number and the queue
 * that BleCommandLoop reads. The constructor sets state 10, starts the loop thread and posts 0, so
 * the first tick connects. Android delivers GATT events to gattCallback, which turns them into
 * queue messages and listener reports. onServicesDiscovered also writes state directly. The loop
 * then calls back into connect, disconnect, closeGatt, releaseGatt and enableNotifications, and
 * data goes out on the characteristic ending ca03 and comes back as notifications on the one
 * ending ca02.
 */
package kr.co.fenvalix.doorlock.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import kr.co.fenvalix.api.DoorLockApi;
import kr.co.fenvalix.doorlock.Logger;
import kr.co.fenvalix.doorlock.entity.BleDevice;
import kr.co.fenvalix.doorlock.entity.ControlResult;

final class BleDeviceService {

    /**
     * Passed to connectGatt, and decides in message 9 whether the loop retries.
     */
    boolean autoConnect;
    String address;
    int previousState;
    /**
     * Only a negative value enables the signal check. With -80, a reading of -85 is too weak and
     * posts 2, while -70 passes; with 0 or above every reading is accepted.
     */
    private int rssiThreshold;
    String deviceId;
    /**
     * The loop's state number. Only the loop changes it, except onServicesDiscovered, which sets
     * 40.
     */
    int state;
    private int rssi;
    /**
     * Set on each accepted RSSI reading. The discovery log shows the time elapsed since then.
     */
    private long connectTime;
    private long disconnectTime;

    Thread commandThread;

    /**
     * Set by connect and by the connection and discovery callbacks, and nulled by closeGatt.
     */
    BluetoothGatt gatt = null;
    Context context;
    /**
     * True from the connected callback until the disconnected one or message 12. gatt.disconnect()
     * is called only while it is true.
     */
    boolean connected;
    DoorLockCallback listener;

    private int unusedCounter;
    private int writeCount;

    /**
     * Unbounded, so offer from the callback and timer threads does not block.
     */
    LinkedBlockingQueue<Integer> commandQueue;

    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // newState 2 and 0 are BluetoothProfile.STATE_CONNECTED and STATE_DISCONNECTED. Status 133
        // is checked first and posts 9 whatever the new state.
        public final void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {

            Logger.debug(Logger.Level.DAILY, " DEV[" + BleDeviceService.this.address + "] S(" + BleDeviceService.this.state + ") onConnectionStateChange(status=" + status + ",newState=" + newState + ")");

            if (status == 133) {
                commandQueue.offer(9);
                return;
            }

            if (newState == 2) {

                BleDeviceService.this.gatt = gatt;
                connected = true;

                String bleDeviceName = gatt.getDevice().getName();
                int bonding = gatt.getDevice().getBondState();

                Logger.debug(Logger.Level.DAILY, " DEV[" + BleDeviceService.this.address + "] [" + bleDeviceName + "] S(" + BleDeviceService.this.state + ") Event : Connected onConnectionStateChange(status=" + status + ",newState=" + newState + ",BondState" + bonding + ")");

                // A nameless device is reported with code 92 and handed to message 12.
                if (bleDeviceName == null) {
                    listener.onControlResult(new ControlResult(92, BleDeviceService.this.address, BleDeviceService.this.deviceId));

                    if (BleDeviceService.this.gatt != null) {
                        commandQueue.offer(12);
                        return;
                    }

                    listener.hasBondingDevice(BleDeviceService.this.address);
                } else {

                    // deviceId comes from the device name, and message 25 starts the loop's RSSI
                    // check.
                    deviceId = BleDevice.lastEightChars(bleDeviceName);
                    commandQueue.offer(25);
                    listener.onStateChanged(BleDeviceService.this, DoorLockEvent.CONNECT);
                    listener.onControlResult(new ControlResult(21, BleDeviceService.this.address, BleDeviceService.this.deviceId));
                }

            } else if (newState == 0) {

                // The flag makes the disconnect reports happen once per link. Message 2 is posted
                // each time, so the loop can tear down.
                if (connected) {

                    connected = false;
                    listener.onStateChanged(BleDeviceService.this, DoorLockEvent.DISCONNECTED);

                    Logger.debug(Logger.Level.DAILY, " DEV[" + BleDeviceService.this.address + "] S(" + BleDeviceService.this.state + ") Event : Disconnected onConnectionStateChange(status=" + status + ",newState=" + newState + ")");

                    BleDeviceService.this.disconnectTime = System.currentTimeMillis();

                    listener.onControlResult(new ControlResult(90, BleDeviceService.this.address, BleDeviceService.this.deviceId));
                }

                commandQueue.offer(2);
            }

        }

        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // Status 0 is GATT_SUCCESS. Success sets 40 before posting 3, so the loop's message 3
            // finds 40 and starts notification setup. Status 129 posts 8 for the 20 s hold, and
            // any other failure posts 4 for teardown.
            if (status == 0) {

                listener.onStateChanged(BleDeviceService.this, DoorLockEvent.DISCOVERED);

                Logger.debug(Logger.Level.DAILY, " DEV[" + BleDeviceService.this.address + "] [" + gatt.getDevice().getName() + "] S(" + BleDeviceService.this.state + ") Event : onServicesDiscovered() Success (status=" + status + ") (time=" + (System.currentTimeMillis() - BleDeviceService.this.connectTime) + ")");

                BleDeviceService.this.gatt = gatt;

                state = 40;
                commandQueue.offer(3);

                listener.onControlResult(new ControlResult(30, BleDeviceService.this.address, BleDeviceService.this.deviceId));

            } else {

                Logger.debug(Logger.Level.DAILY, " DEV[" + BleDeviceService.this.address + "] S(" + BleDeviceService.this.state + ") Event : onServicesDiscovered() Fail (status=" + status + ")");

                if (status == 129) {
                    commandQueue.offer(8);
                    listener.onControlResult(new ControlResult(31, Integer.toString(status), BleDeviceService.this.deviceId));
                } else {
                    commandQueue.offer(4);
                    listener.onControlResult(new ControlResult(31, Integer.toString(status), BleDeviceService.this.deviceId));
                }
            }
        }

        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Only notifications from the ca02 characteristic count. Message 5 goes out before the
            // data reaches the listener, so the loop restarts its wait for each one.
            if (!"6e40ca02-b5a3-f393-e0a9-e50e24dcca9e".equals(characteristic.getUuid().toString())) {
                return;
            }

            byte[] message = characteristic.getValue();

            commandQueue.offer(5);
            listener.onDataReceived(BleDeviceService.this, message);

            Logger.debug(Logger.Level.DAILY, " DEV[" + BleDeviceService.this.address + "] S(" + BleDeviceService.this.state + ") Event : onCharacteristicChanged() : MESSAGE = " + DoorLockApi.bytesToHex(message));
        }

        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            // Only logs, because the loop learns of writes through message 10 from
            // writeCharacteristic.
            if (!"6e40ca03-b5a3-f393-e0a9-e50e24dcca9e".equals(characteristic.getUuid().toString())) {
                return;
            }

            Logger.debug(Logger.Level.DAILY, " DEV[" + BleDeviceService.this.address + "] S(" + BleDeviceService.this.state + ") Event : onCharacteristicWrite(status=" + status);
        }

        public final void onReadRemoteRssi(BluetoothGatt gatt, int newRssi, int status) {
            super.onReadRemoteRssi(gatt, newRssi, status);

            Logger.debug(Logger.Level.DAILY, " DEV[" + BleDeviceService.this.address + "] S(" + BleDeviceService.this.state + ") Event : onReadRemoteRssi rssi = " + newRssi + ", status = " + status);

            // Stored whatever the status. A weak reading posts 2 for teardown. An accepted one
            // posts 25, which in state 25 cancels the 500 ms wait and moves to discovery.
            rssi = newRssi;
            if (rssiThreshold < 0 && rssiThreshold > newRssi) {

                commandQueue.offer(2);
                listener.onStateChanged(BleDeviceService.this, DoorLockEvent.RSSI);
                listener.onControlResult(new ControlResult(23, newRssi, BleDeviceService.this.address, BleDeviceService.this.deviceId));
                return;
            }

            connectTime = System.currentTimeMillis();

            commandQueue.offer(25);
            listener.onStateChanged(BleDeviceService.this, DoorLockEvent.CONNECTED);
            listener.onControlResult(new ControlResult(22, newRssi, BleDeviceService.this.address, BleDeviceService.this.deviceId));
        }
    };

    BleDeviceService(Context context, String address, int rssiThreshold, boolean autoConnect, DoorLockCallback listener) {

        previousState = 0;
        state = 0;
        connected = false;
        unusedCounter = 0;
        writeCount = 0;
        this.context = context;
        this.address = address;
        this.rssiThreshold = rssiThreshold;
        this.autoConnect = autoConnect;
        this.listener = listener;

        commandQueue = new LinkedBlockingQueue<>();
        // Must precede starting the thread, since the loop reads the posted 0 as a tick of state
        // 10.
        state = 10;

        Logger.debug(Logger.Level.DAILY, " DEV[" + BleDeviceService.this.address + "] command : Start Device Service, autoConnect = "+autoConnect);

        setCommandThreadRunning(true);
        commandQueue.offer(0);
    }

    /**
     * Turns on ca02 notifications locally, then writes ENABLE_NOTIFICATION_VALUE to its 00002902
     * descriptor, returning whether that write was accepted. A null gatt gives false, and so does
     * a missing service, characteristic or descriptor, through the exception it causes.
     */
    static boolean enableNotifications(BluetoothGatt gatt) {

        if (gatt != null) {

            try {
                BluetoothGattService service = gatt.getService(UUID.fromString("6e40ca01-b5a3-f393-e0a9-e50e24dcca9e"));

                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("6e40ca02-b5a3-f393-e0a9-e50e24dcca9e"));

                gatt.setCharacteristicNotification(characteristic, true);

                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                return gatt.writeDescriptor(descriptor);
            } catch (Exception ignored) {
                // 걍 무시
            }
        }

        return false;
    }

    /**
     * disconnect already closes and nulls gatt, so the releaseGatt call after it finds no gatt.
     * stopService always returns true.
     */
    final boolean stopService(boolean keepBonding) {

        Logger.debug(Logger.Level.DAILY, " DEV[" + address + "] stopService = " + keepBonding);

        disconnect();
        // With commandThread null the loop leaves at its next while test, and its finally cancels
        // the pending tick.
        setCommandThreadRunning(false);
        releaseGatt(keepBonding);

        return true;
    }

    /**
     * Has effect only while the loop is in state 20.
     */
    final void requestConnect() {
        Logger.debug(Logger.Level.DAILY, " DEV[" + address + "] command : RequestConnect this = "+this);
        commandQueue.offer(11);
    }

    final boolean isAutoConnect() {
        return autoConnect;
    }

    final BluetoothDevice getDevice() {
        if (gatt == null) {
            return null;
        } else {
            return gatt.getDevice();
        }
    }

    final String getAddress() {
        return address;
    }

    /**
     * gatt is nulled even when close throws.
     */
    final void closeGatt() {

        try {
            if (gatt != null) {
                gatt.close();
            }
        } catch (Exception e) {

            Logger.logException(Logger.Level.DAILY, " DEV[] closeGatt : ", e);
        }

        gatt = null;
    }

    /**
     * true interrupts any old loop thread and starts a new one. false interrupts it and nulls the
     * field the loop tests.
     */
    private void setCommandThreadRunning(boolean value) {

        if (value) {

            if (commandThread != null) {
                commandThread.interrupt();
                commandThread = null;
            }

            commandThread = new Thread(new BleCommandLoop(this));
            commandThread.start();
        } else {

            if (commandThread != null) {
                commandThread.interrupt();
                commandThread = null;
            }
        }

    }

    /**
     * Requests a disconnect only while connected, then refreshes and closes any handle, leaving
     * gatt null.
     */
    final void disconnect() {

        Logger.verbose(Logger.Level.DAILY, "DEV[" + address + "] S(" + state + ") disconnect() Gatt = " + gatt);

        if (gatt != null) {
            if (connected) {
                gatt.disconnect();
            }
            refreshGatt(gatt);
            closeGatt();
        }
    }

    /**
     * Keeps the handle, and the disconnected callback then posts 2.
     */
    final void disconnectRequest() {

        Logger.verbose(Logger.Level.DAILY, "DEV[" + address + "] S(" + state + ") disconnectReq() Gatt = " + gatt);

        if (gatt != null) {
            if (connected) {
                gatt.disconnect();
            }
        }
    }

    public final int getRssi() {
        return this.rssi;
    }

    // Clears the cached GATT services through the hidden "refresh" method
    static boolean refreshGatt(BluetoothGatt gatt) {

        boolean refreshed = false;

        try {

            // getMethod throws rather than returning null when refresh is absent. That case, a
            // null gatt or a failing call all end in the catch and return false.
            Method refreshMethod = gatt.getClass().getMethod("refresh");

            if (refreshMethod != null) {

                refreshed = (Boolean) refreshMethod.invoke(gatt);
            }
        } catch (Exception e) {

            Logger.logException(Logger.Level.DAILY, "An exception occurred while refreshing device : ", e);
        }

        return refreshed;
    }

    public final int getBatteryLevel() {

        // registerReceiver with a null receiver returns the last battery broadcast. The result is
        // level over scale times 100, truncated: 50/100 gives 50 and 1/3 gives 33.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        return (int) ((float) intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                / (float) intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) * 100.0F);
    }

    /**
     * synchronized, so concurrent callers update writeCount one at a time. True only means Android
     * accepted the write, and its outcome arrives in onCharacteristicWrite. A missing handle,
     * service or characteristic gives false but still counts toward the limit.
     */
    final synchronized boolean writeCharacteristic(byte[] message) {

        // writeCount counts calls since the last accepted write. The fourth such call resets it
        // and returns false without writing anything.
        this.writeCount++;

        Logger.debug(Logger.Level.DAILY, " DEV writeCharacteristic() : writeCount = " + writeCount + ", MESSAGE = " + DoorLockApi.bytesToHex(message));

        if (this.writeCount > 3) {
            this.writeCount = 0;
            return false;
        } else if (this.gatt == null) {
            return false;
        } else {
            BluetoothGattService gattService = this.gatt.getService(UUID.fromString("6e40ca01-b5a3-f393-e0a9-e50e24dcca9e"));
            if (gattService == null) {
                return false;
            } else {
                BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString("6e40ca03-b5a3-f393-e0a9-e50e24dcca9e"));
                if (gattCharacteristic == null) {
                    return false;
                } else {
                    gattCharacteristic.setValue(message);
                    boolean written = this.gatt.writeCharacteristic(gattCharacteristic);
                    if (written) {
                        this.writeCount = 0;
                        // Message 10 restarts the loop's 1.1 s wait in states 60 and 65.
                        this.commandQueue.offer(10);
                    }

                    Logger.debug(Logger.Level.DAILY, " DEV[" + BleDeviceService.this.address + "] S(" + BleDeviceService.this.state + ") writeCharacteristic() status=" + written);

                    return written;
                }
            }
        }
    }

    /**
     * True tells the loop in state 75 to arm its 500 ms reconnect tick. With keepBonding false or
     * no handle it returns true at once. After a successful refresh it closes the handle and
     * returns true, or, without a listener, also stops the loop and returns false. A failed
     * refresh reports hasBondingDevice, closes the handle and returns false.
     */
    final boolean releaseGatt(boolean keepBonding) {

        if (keepBonding && gatt != null) {

            if (connected) {
                gatt.disconnect();
            }

            if (refreshGatt(gatt)) {

                if (listener != null) {
                    closeGatt();
                } else {
                    setCommandThreadRunning(false);
                    closeGatt();
                    return false;
                }
            } else {
                listener.hasBondingDevice(address);
                closeGatt();
                return false;
            }
        }

        return true;
    }

    /**
     * Does nothing without an adapter. Otherwise the handle from connectGatt replaces gatt at once
     * and its service cache is refreshed. getRemoteDevice throws on a malformed address, which the
     * loop's per-message catch absorbs.
     */
    void connect(String address) {

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        Logger.debug(Logger.Level.DAILY, "DEV[" + address + "] S(" + state + ") connect() adapter = " + bluetoothAdapter + ", autoConnect = " + autoConnect);
        if (bluetoothAdapter != null) {

            BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);

            gatt = bluetoothDevice.connectGatt(context, autoConnect, gattCallback);
            refreshGatt(gatt);
        }
    }

}
