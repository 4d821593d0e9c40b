/*
 * Android service that keeps connections to a set of door locks identified by key strings, and
 * scans for keys whose address is not yet known. onStartCommand must run before start, because it
 * creates deviceKeys, scanOnlyDevices and the scanner. Callers bind through LocalBinder, set a
 * DoorLockCallback, then call start; start fills deviceKeys, creates the command queue and thread,
 * and registers StateReceiver, while stop and updateDevices later change the key set. Broadcasts,
 * scan results and connection events become integer commands for CommandLoop, which drives state.
 * Connection, data, adapter, screen and result events go to the callback and are dropped with a
 * log entry while none is set.
 */
package kr.co.fenvalix.doorlock.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import kr.co.fenvalix.doorlock.Logger;
import kr.co.fenvalix.doorlock.entity.BleDevice;
import kr.co.fenvalix.doorlock.entity.ControlResult;

public class CookieService extends Service implements DoorLockCallback {

    BluetoothAdapter bluetoothAdapter;
    /**
     * A null value marks a key whose lock is not located yet; startScan scans whenever any value
     * is null.
     */
    Map<String, String> deviceKeys;
    /**
     * One BleDeviceService per lock address, keyed by the string passed to connect. connect
     * replaces an entry rather than adding a second one.
     */
    Map<String, BleDeviceService> connections = new HashMap<String, BleDeviceService>();

    /**
     * Set by start and handed to each BleDeviceService that connect creates.
     */
    private int minRssi;
    private StateReceiver stateReceiver;

    /**
     * Test mode forces scanning, turns auto-connect off and skips saving found addresses;
     * stopService resets it.
     */
    boolean serviceTestMode = false;
    /**
     * Turns auto-connect off in connect and forces scanning in startScan.
     */
    private boolean foregroundMode = false;
    /**
     * Copied from foregroundMode by start and cleared on screen-off. While set, the scan listener
     * re-matches keys that already have an address.
     */
    boolean foregroundScanMode = false;

    /**
     * Keys listed here always start with a null address in start, and any of them in deviceKeys
     * turns auto-connect off in connect.
     */
    private Set<String> scanOnlyDevices;

    /**
     * Scan Device Info
     */
    private ScanStrategy scanner;
    /**
     * Reset by startScan; while it is false, CookieScanListener handles only the first match of a
     * scan.
     */
    boolean deviceFound = false;
    /**
     * Set by start from PowerManager and by StateReceiver, and read by CommandLoop when choosing
     * between the screen states.
     */
    boolean screenOn = true;

    /**
     * Null until start and again after stopService. start, stop and updateDevices test it to know
     * whether the service is running.
     */
    LinkedBlockingQueue<Integer> commandQueue;
    Thread commandThread;
    Handler stopHandler;           // Stop Service를 위해 Core Thread(commandThread)를 종료

    private IBinder binder = new LocalBinder();

    public final class LocalBinder extends Binder {
        public CookieService getService() {
            return CookieService.this;
        }
    }

    /**
     * Receives every forwarded event. CookieScanListener ignores scan results while it is null.
     */
    DoorLockCallback callback;

    public CookieService() {
        super();
        // Handler() binds to the looper of the constructing thread, the main thread where Android
        // creates services. The thread is stopped first, so no command runs during the rest of the
        // teardown.
        stopHandler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                manageCommandThread(false);
                stopScan();
                stopService(true);
                stopSelf(lastStartId);
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.verbose(Logger.Level.DAILY, " CookieService[] onCreate() = " + this);
    }

    @Override
    public void onDestroy() {
        Logger.verbose(Logger.Level.DAILY, " CookieService[] onDestroy() = " + this);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.verbose(Logger.Level.DAILY, " CookieService[] onLowMemory() = " + this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Logger.verbose(Logger.Level.DAILY, " CookieService[] onTrimMemory() = " + this + ", level = " + level);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger.verbose(Logger.Level.DAILY, " CookieService[] onTaskRemoved() = " + this + ", intent = " + rootIntent);
    }

    /**
     * Latest startId from onStartCommand. stopSelf(lastStartId) stops the service only if no newer
     * start request has arrived since.
     */
    private int lastStartId;
    @Override
    public IBinder onBind(Intent intent) {
        Logger.verbose(Logger.Level.DAILY, " CookieService[] onBind() = " + this);

        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.verbose(Logger.Level.DAILY, " CookieService[] onStartCommand() = " + this + ", flags = " + flags + ", startId = " + startId);

        // On API 26 and later the service goes to the foreground, using the manager's notification
        // or a bare low-importance one on a "Service" channel. The id is the package name's
        // hashCode, so repeated calls reuse one notification.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            Notification notification = DoorLockServiceManager.getNotification(this);
            if (notification == null) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel notificationChannel = new NotificationChannel("Service", "Service", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setShowBadge(false);
                notificationChannel.enableVibration(false);
                notificationChannel.enableLights(false);
                notificationManager.createNotificationChannel(notificationChannel);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Service");
                builder.setDefaults(0);
                notification = builder.build();
            }

            int id = getApplicationContext().getPackageName().hashCode();
            startForeground(id, notification);
        }

        lastStartId = startId;

        // Collections and the scanner are created only on the first call, so later start commands
        // keep the registered keys and the scanner.
        if (deviceKeys == null) {
            deviceKeys = new HashMap<String, String>();
        }

        if (scanOnlyDevices == null) {
            scanOnlyDevices = new HashSet<String>();
        }

        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            ScanListener listener = new CookieScanListener(this);
            // API levels above 19 use LollipopScanStrategy, lower ones LeScanStrategy; both report
            // to the same CookieScanListener.
            if (android.os.Build.VERSION.SDK_INT > 19) {
                scanner = new LollipopScanStrategy(bluetoothAdapter, listener);
            } else {
                scanner = new LeScanStrategy(bluetoothAdapter, listener);
            }
        }

        Logger.verbose(Logger.Level.DAILY, " CookieService[] onStartCommand()");

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Clears the first stored address that matches, ignoring case, so that lock is scanned for
     * again, and offers 5. The result is true in every case.
     */
    @Override
    public boolean hasBondingDevice(String address) {
        Logger.verbose(Logger.Level.DAILY, " CookieService[] onDevice(" + address + ")");

        for (Map.Entry<String, String> entry : deviceKeys.entrySet()) {
            String device = entry.getValue();
            if (device == null) {
                continue;
            }
            if (device.equalsIgnoreCase(address)) {
                entry.setValue(null);
                commandQueue.offer(5);
                break;
            }
        }

        return true;
    }

    /**
     * Asks the callback whether a scan result should be used. On yes, it registers the key with a
     * null address if absent, keeping any stored address, and returns true. Returns false when no
     * callback is set.
     */
    @Override
    public boolean shouldConnect(BluetoothDevice device, int rssi, boolean isDoorLock) {
        String name = device.getName();

        if (callback == null) {
            // CookieCallback 이 존재 하지 않을 경우 실행하면 안됨.
            // 그러므로 Scan Event를 무시함.
            Logger.error(Logger.Level.DAILY, "onSearchDevice() : mCookieCallback is null");
        } else {
            if (callback.shouldConnect(device, rssi, isDoorLock)) {
                // Device Key 있으면 add 될 필요 없음.
                String key = BleDevice.lastEightChars(name);
                if (!deviceKeys.containsKey(key)) {
                    Logger.debug(Logger.Level.DAILY, "onSearchDevice() : add device key = " + key);
                    deviceKeys.put(key, null);
                }

                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * After forwarding, a DISCONNECTED event in test mode or from a non-auto-connect connection
     * stops and drops that connection. It also clears the address from deviceKeys and the saved
     * bonding entry, then offers 11 so the command loop rescans. Auto-connect connections outside
     * test mode are left in place.
     */
    @Override
    public void onStateChanged(BleDeviceService bleDeviceService, DoorLockEvent doorLockEvent) {
        if (callback == null) {
            // CookieCallback 이 존재 하지 않을 경우 실행하면 안됨.
            Logger.error(Logger.Level.DAILY, "onState() : mCookieCallback is null");
            return;
        }

        callback.onStateChanged(bleDeviceService, doorLockEvent);
        if (doorLockEvent == DoorLockEvent.DISCONNECTED) {
            if (serviceTestMode == true || (bleDeviceService != null && bleDeviceService.isAutoConnect() == false)) {
                String address = bleDeviceService.getAddress();
                bleDeviceService.stopService(true);
                connections.remove(address);

                String key = null;
                for (Map.Entry<String, String> entry : deviceKeys.entrySet()) {
                    String device = entry.getValue();
                    if (device == null) {
                        continue;
                    }
                    if (device.equalsIgnoreCase(address)) {
                        key = entry.getKey();
                        entry.setValue(null);
                        DoorLockPrefs.getInstance(this).removeBondingDevice(key);
                        break;
                    }
                }

                // 연결 상태에 대한 검증이 필요 하므로 Command 를 요청
                commandQueue.offer(11);
            }
        }
    }

    @Override
    public void onDataReceived(BleDeviceService bleDeviceService, byte[] command) {
        Logger.debug(Logger.Level.DAILY, "onReceiveData() : address = " + bleDeviceService.getAddress());
        if (callback == null) {
            // CookieCallback 이 존재 하지 않을 경우 실행하면 안됨.
            Logger.error(Logger.Level.DAILY, "onReceiveData() : mCookieCallback is null");
            return;
        }

        callback.onDataReceived(bleDeviceService, command);
    }

    @Override
    public void onBluetoothStateChanged(boolean enabled) {
        Logger.debug(Logger.Level.DAILY, "onBluetoothStateChanged() : enable = " + enabled);
        if (callback == null) {
            // CookieCallback 이 존재 하지 않을 경우 실행하면 안됨.
            Logger.error(Logger.Level.DAILY, "onBluetoothStateChanged() : mCookieCallback is null");
            return;
        }

        callback.onBluetoothStateChanged(enabled);
    }

    @Override
    public void onScreenChanged(boolean screenOn) {
        if (callback == null) {
            // CookieCallback 이 존재 하지 않을 경우 실행하면 안됨.
            Logger.error(Logger.Level.DAILY, "onScreen() : mCookieCallback is null");
            return;
        }

        callback.onScreenChanged(screenOn);
    }

    @Override
    public void onControlResult(ControlResult result) {
        if (callback == null) {
            // CookieCallback 이 존재 하지 않을 경우 실행하면 안됨.
            Logger.error(Logger.Level.DAILY, "onRealTimeStatus() : mCookieCallback is null");
            return;
        }

        callback.onControlResult(result);
    }

    public final void setCallback(DoorLockCallback callback) {
        this.callback = callback;
    }

    /**
     * Example: a saved entry "K1;A1" and map {K1: B1, K2: B2, K3: B3} with K3 scan-only give K1 to
     * A1 (the saved address wins), K2 to B2 (map fallback) and K3 to null. Saved entries are split
     * on ';' and kept only with at least two parts.
     */
    public final void start(Map<String, String> map, HashSet<String> onlyScanDevices, int minRssi, boolean foregroundMode, boolean serviceTestMode) {
        Logger.verbose(Logger.Level.DAILY, " CookieService[] start, minRssi = " + minRssi + ", foregroundMode = " + foregroundMode + ", serviceTestMode = " + serviceTestMode);

        if (onlyScanDevices == null) {
            scanOnlyDevices.clear();
        } else {
            scanOnlyDevices = onlyScanDevices;
        }
        this.minRssi = minRssi;
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= 21) {
            screenOn = pm.isInteractive();
        } else {
            screenOn = pm.isScreenOn();
        }

        if (commandQueue == null) {
            // The thread, queue and receiver are created only when no queue exists, so a repeated
            // start reuses them; CommandLoop waits without polling until the queue is set.
            manageCommandThread(true);

            commandQueue = new LinkedBlockingQueue<>();
            stateReceiver = new StateReceiver();
            IntentFilter stateIntentFilter = new IntentFilter();
            stateIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            stateIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            stateIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
            stateIntentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            registerReceiver(stateReceiver, stateIntentFilter);
        }

        if (map.size() > 0) {
            Map<String, String> registered = new HashMap<String, String>();
            for (String device : DoorLockPrefs.getInstance(this).getBondingDevices()) {
                String[] items = device.split(";");
                if (items.length > 1) {
                    registered.put(items[0], items[1]);
                }
            }

            Logger.verbose(Logger.Level.DAILY, " CookieService[] start : KeyDevices" + map.toString() + ",RegisteredDevices" + registered.toString());
            for (String deviceKey : map.keySet()) {
                String address = registered.get(deviceKey);
                if (scanOnlyDevices.contains(deviceKey)) {
                    address = null;
                } else if(address == null) {
                    address = map.get(deviceKey);
                }
                deviceKeys.put(deviceKey, address);
                Logger.verbose(Logger.Level.DAILY, " CookieService[] start : devices add = " + deviceKey + ", " + address);
            }
        } else {
            // With no keys given, setup mode makes startScan scan anyway.
            setupMode = true;
        }

        this.foregroundMode = foregroundMode;
        foregroundScanMode = foregroundMode;

        this.serviceTestMode = serviceTestMode;
        // Setting START before offering 7 matters, because command 7 acts only in START. It then
        // moves to BLE_OFF and offers 9, which connects the located keys and lets 5 pick the real
        // state.
        state = START;

        commandQueue.offer(7);

        onControlResult(new ControlResult(100, deviceKeys.keySet().toString()));
    }

    /**
     * Removes filterDeviceKey from deviceKeys first, if given.
     */
    public final void stop(String filterDeviceKey) {
        Logger.verbose(Logger.Level.DAILY, " CookieService[] stop");

        if (filterDeviceKey != null) {
            deviceKeys.remove(filterDeviceKey);
            Logger.verbose(Logger.Level.DAILY, " CookieService[] stop : device remove = " + filterDeviceKey);
        }

        // A service that was never started (no queue) is torn down and stopped at once. Otherwise
        // the command loop gets 8, resets to START and hands the teardown to stopHandler.
        if (commandQueue == null) {
            stopService(true);
            stopSelf(lastStartId);
        } else {
            commandQueue.offer(8);
        }
        scanOnlyDevices.clear();

        onControlResult(new ControlResult(101));
    }

    /**
     * Does nothing before start or for an empty map.
     */
    public final void updateDevices(HashMap<String, String> map) {
        if (commandQueue == null) {
            // Service 시작 하지 않은 경우
            Logger.error(Logger.Level.DAILY, " CookieService[] stop");
            return;
        }

        if (map.size() > 0) {
            // Connections whose address is not among the map's values are stopped and removed
            // through the iterator, which keeps the iteration valid.
            for (Iterator<Map.Entry<String, BleDeviceService>> itr = connections.entrySet().iterator(); itr.hasNext();) {
                Map.Entry<String, BleDeviceService> entry = itr.next();
                if (!map.containsValue(entry.getKey())) {
                    BleDeviceService device = entry.getValue();
                    if (device != null) {
                        device.stopService(true);
                    }
                    itr.remove();
                }
            }

            for (Iterator<Map.Entry<String, String>> itr = deviceKeys.entrySet().iterator(); itr.hasNext();) {
                Map.Entry<String, String> entry = itr.next();
                if (!map.containsValue(entry.getKey())) {
                    itr.remove();
                }
            }

            // Map entries then overwrite deviceKeys, the saved bonding entries are rebuilt from
            // all of deviceKeys, and command 9 reconnects the located keys.
            for (String key : map.keySet()) {
                deviceKeys.put(key, map.get(key));
            }

            DoorLockPrefs prefs = DoorLockPrefs.getInstance(this);
            prefs.clearBondingDevices();
            for (String key : deviceKeys.keySet()) {
                prefs.addBondingDevice(key, deviceKeys.get(key));
            }

            Logger.verbose(Logger.Level.DAILY, " CookieService[] updateDevices = " + deviceKeys.toString());
            commandQueue.offer(9);

            onControlResult(new ControlResult(102, deviceKeys.keySet().toString()));
        }
    }

    /**
     * Creates a fresh BleDeviceService for the address. An existing one is stopped and removed
     * first, after which the loop runs once more and takes the creation branch.
     */
    void connect(String deviceAddress) {
        while (true) {
            BleDeviceService device = connections.get(deviceAddress);
            if (device == null) {
                Logger.verbose(Logger.Level.DAILY, " CookieService[] connect(" + deviceAddress + ") new");

                int autoConnectCount = 0;
                for (BleDeviceService connection : connections.values()) {
                    if (connection == null) {
                        continue;
                    }
                    if (connection.isAutoConnect()) {
                        autoConnectCount++;
                    }
                }

                // Auto-connect is allowed while at most four existing connections auto-connect.
                // With 4 the new one auto-connects (making 5); with 5 it does not.
                boolean isAutoConnect = autoConnectCount > 4 ? false : true;

                if (serviceTestMode == true || foregroundMode == true) {
                    isAutoConnect = false;
                }

                // Any scan-only key in deviceKeys turns auto-connect off, not only the key for
                // this address.
                for (String key : deviceKeys.keySet()) {
                    if (scanOnlyDevices.contains(key)) {
                        Logger.verbose(Logger.Level.DAILY, " CookieService[] ScanOnlyDoorLock = " + key);
                        isAutoConnect = false;
                        break;
                    }
                }

                // A non-auto-connect connection leaves its key unlocated: the matching address is
                // cleared and its saved entry removed, so startScan keeps scanning for it.
                if (isAutoConnect == false) {
                    for (Iterator<Map.Entry<String, String>> itr = deviceKeys.entrySet().iterator(); itr.hasNext();) {
                        Map.Entry<String, String> entry = itr.next();
                        String value = entry.getValue();
                        if (value == null) {
                            continue;
                        }
                        if (value.equalsIgnoreCase(deviceAddress)) {
                            entry.setValue(null);
                            DoorLockPrefs.getInstance(this).removeBondingDevice(entry.getKey());
                            break;
                        }
                    }
                }
                device = new BleDeviceService(this, deviceAddress, minRssi, isAutoConnect, this);
                connections.put(deviceAddress, device);
                onControlResult(new ControlResult(20, deviceAddress));
                break;
            } else {
                Logger.verbose(Logger.Level.DAILY, " CookieService[] connect(" + deviceAddress + ")");
                connections.get(deviceAddress).stopService(true);
                connections.remove(deviceAddress);
            }
        }
    }

    /**
     * Asks an existing connection to disconnect and reports whether one existed; the entry is not
     * removed here.
     */
    boolean disconnect(String deviceAddress) {
        Logger.verbose(Logger.Level.DAILY, " CookieService[] disconnect(" + deviceAddress + ")");

        boolean isConnected = false;
        if (connections.containsKey(deviceAddress)) {
            connections.get(deviceAddress).disconnectRequest();
            isConnected = true;
        }

        return isConnected;
    }

    /**
     * Retries until writeCharacteristic accepts the command, reporting result 41 on each refusal,
     * and gives up on its fourth call. Returns false when no connection exists for the address or
     * the command was not written.
     */
    boolean write(String deviceAddress, byte[] command) {
        Logger.verbose(Logger.Level.DAILY, " CookieService[] write(" + deviceAddress + ")");

        boolean isConnected = false;
        if (connections.containsKey(deviceAddress)) {
            BleDeviceService connection = connections.get(deviceAddress);
            int refused = 0;
            // Example: refusals on the first three calls report 41 three times, and a fourth
            // refusal returns false without a further report.
            while (connection.writeCharacteristic(command) == false) {
                if (++refused > 3)
                    return false;
                onControlResult(new ControlResult(41));
            }
            isConnected = true;
        }

        return isConnected;
    }

    /**
     * Full teardown: stops and forgets every connection and key, clears test mode, the scan and
     * pending scan-check messages, the saved bonding entries and the foreground notification. It
     * also stops the command thread, drops the queue and unregisters the receiver.
     */
    boolean stopService(boolean isDisconnectNeed) {
        StringBuilder sb = new StringBuilder();
        for (String address : connections.keySet()) {
            connections.get(address).stopService(true);

            sb.append(address);
            sb.append(",");
        }
        connections.clear();
        deviceKeys.clear();

        serviceTestMode = false;

        stopScan();
        mainHandler.removeCallbacksAndMessages(null);

        DoorLockPrefs.getInstance(this).clearBondingDevices();
        stopForeground(true);

        manageCommandThread(false);

        if (commandQueue != null) {
            commandQueue.clear();
            commandQueue = null;
        }
        // unregisterReceiver throws for a receiver that is not registered, hence the catch;
        // stateReceiver is nulled either way.
        if (stateReceiver != null) {
            try {
                unregisterReceiver(stateReceiver);
            } catch (Exception ex) {
                Logger.logException(Logger.Level.DAILY, "CookieService[] Stop Service : ", ex);
            }
            stateReceiver = null;
        }

        Logger.verbose(Logger.Level.DAILY, " CookieService[][" + sb.toString() + "] Stop Service");

        return true;
    }

    /**
     * Run when the adapter is turning off: drops every connection and saved bonding entry but
     * keeps the keys with null addresses, so all of them are scanned for once the adapter is back.
     * Setting values on existing keys is not a structural change, so the keySet iteration stays
     * valid.
     */
    final  void stopBluetoothOffService() {
        StringBuilder sb = new StringBuilder();
        for (String address : connections.keySet()) {
            connections.get(address).stopService(true);

            sb.append(address);
            sb.append(",");
        }
        connections.clear();

        for (String key : deviceKeys.keySet()) {
            deviceKeys.put(key, null);
        }

        DoorLockPrefs.getInstance(this).clearBondingDevices();

        Logger.verbose(Logger.Level.DAILY, " stopBluetoothOffService[][" + sb.toString() + "]");
    }

    /**
     * Scan 명령 실행.
     * Door Lock이 Connect 되어 있지 않거나 Setup / ServiceTest / Foreground Scan Mode 일 경우 Scan 한다.
     *
     * @return Scan 시작 여부
     */
    boolean startScan() {
        boolean isScanning = false;
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            Logger.verbose(Logger.Level.DAILY, " S(" + state + ") startScan()");

            deviceFound = false;

            // The summary sent with result 10 marks each key (X) without an address or (O) with
            // one, in map order. For example, K1 unlocated and K2 located give
            // "[K1(X),K2(O),Scan(O)]".
            StringBuilder sb = new StringBuilder().append('[');
            for (String address : deviceKeys.keySet()) {
                sb.append(address);
                if (deviceKeys.get(address) == null) {
                    isScanning = true;
                    sb.append("(X),");
                    Logger.verbose(Logger.Level.DAILY, "            [x] : " + address);
                } else {
                    sb.append("(O),");
                    Logger.verbose(Logger.Level.DAILY, "            [o] : " + address);
                }
            }

            if (setupMode) {
                isScanning = true;
                sb.append("Setup Mode,");
                Logger.verbose(Logger.Level.DAILY, "            [x] : Setup Mode");
            }
            if (serviceTestMode) {
                isScanning = true;
                sb.append("ServiceTest Mode,");
                Logger.verbose(Logger.Level.DAILY, "            [x] : ServiceTest Mode");
            }
            if (foregroundMode || foregroundScanMode) {
                isScanning = true;
                sb.append("Foreground Scan Mode,");
                Logger.verbose(Logger.Level.DAILY, "            [x] : Foreground Scan Mode");
            }

            if (isScanning == true) {
                Logger.verbose(Logger.Level.DAILY, "==>            start scan");
                sb.append("Scan(O)]");
                scanner.start();
            } else {
                sb.append("Scan(X)]");
            }
            onControlResult(new ControlResult(10, sb.toString()));
        } else {
            // A missing or disabled adapter reports result 200 with the key set, and false is
            // returned.
            Logger.error(Logger.Level.DAILY, "startScan() : BluetoothAdapter is null");
            onControlResult(new ControlResult(200, deviceKeys.keySet().toString()));
        }

        return isScanning;
    }

    /**
     * Stops only when the adapter is present and enabled, then reports 19. Returns true in every
     * case.
     */
    final boolean stopScan() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            Logger.verbose(Logger.Level.DAILY, " S(" + state + ") stopScan()");
            scanner.stop();
            onControlResult(new ControlResult(19));
        }

        return true;
    }

    /**
     * True when the address, compared ignoring case, is a connection key or a stored deviceKeys
     * address; null is never known.
     */
    private boolean isKnownDevice(String address) {
        if (address == null) {
            return false;
        }
        for (String known : connections.keySet()) {
            if (known != null && known.equalsIgnoreCase(address)) {
                return true;
            }
        }
        if (deviceKeys != null) {
            for (String value : deviceKeys.values()) {
                if (value != null && value.equalsIgnoreCase(address)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starting interrupts any existing command thread before launching a new CommandLoop; stopping
     * interrupts it and clears the field. CommandLoop checks that field, so an old loop ends at
     * its next check.
     */
    private void manageCommandThread(boolean isStart) {
        if (isStart) {
            if (commandThread != null) {
                commandThread.interrupt();
                commandThread = null;
            }

            commandThread = new Thread(new CommandLoop(this));
            commandThread.start();
        } else {
            if (commandThread != null) {
                commandThread.interrupt();
                commandThread = null;
            }
        }
    }

    /*******************************************************************************************************
     * Bluetooth 상태, Screen On/Off, Pairing 요청 수신
     ******************************************************************************************************/
    final class StateReceiver extends BroadcastReceiver {
        private CookieService service;

        StateReceiver() {
            service = CookieService.this;
        }

        /**
         * Adapter STATE_ON gives command 1, STATE_TURNING_OFF gives 2, screen-on gives 3 and
         * screen-off gives 4, each also reported to the callback. STATE_TURNING_ON and STATE_OFF
         * are only reported.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.verbose(Logger.Level.DAILY, " S(" + service.state + ") onReceive() action = " + action);
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                Logger.verbose(Logger.Level.DAILY, action + " state = " + state);
                switch (state) {
                    case BluetoothAdapter.STATE_TURNING_ON: {
                        Logger.verbose(Logger.Level.DAILY, "      STATE_TURNING_ON");
                        service.onControlResult(new ControlResult(121));
                        break;
                    }

                    case BluetoothAdapter.STATE_ON: {
                        Logger.verbose(Logger.Level.DAILY, "      STATE_ON");
                        service.commandQueue.offer(1);
                        service.onBluetoothStateChanged(true);
                        service.onControlResult(new ControlResult(120));
                        break;
                    }

                    case BluetoothAdapter.STATE_TURNING_OFF: {
                        Logger.verbose(Logger.Level.DAILY, "      STATE_TURNING_OFF");
                        service.commandQueue.offer(2);
                        service.onControlResult(new ControlResult(111));
                        break;
                    }

                    case BluetoothAdapter.STATE_OFF: {
                        Logger.verbose(Logger.Level.DAILY, "      STATE_OFF");
                        service.onBluetoothStateChanged(false);
                        service.onControlResult(new ControlResult(110));
                        break;
                    }
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Logger.verbose(Logger.Level.DAILY, "      ScreenOff, ForegroundScanMode = " + foregroundScanMode);
                // Screen-off ends foreground scan mode, so locks with a stored address are no
                // longer re-matched until start sets it again.
                foregroundScanMode = false;
                service.screenOn = false;
                service.commandQueue.offer(4);
                service.onScreenChanged(false);
                service.onControlResult(new ControlResult(130));
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Logger.verbose(Logger.Level.DAILY, "      ScreenOn");
                service.screenOn = true;
                service.commandQueue.offer(3);
                service.onScreenChanged(true);
                service.onControlResult(new ControlResult(140));
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, Integer.MIN_VALUE);
                Logger.verbose(Logger.Level.DAILY, "      ACTION_BOND_STATE_CHANGED : state = " + state + ", prevState = " + prevState);

                if ((state == BluetoothDevice.BOND_BONDED) && (prevState == BluetoothDevice.BOND_BONDING)) {
                    Logger.verbose(Logger.Level.DAILY, "      Paired");
                } else if ((state == BluetoothDevice.BOND_NONE) && (prevState == BluetoothDevice.BOND_BONDED)) {
                    Logger.verbose(Logger.Level.DAILY, "      Unpaired");
                }
            } else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                Logger.verbose(Logger.Level.DAILY, "      PAIRING_REQUEST");
                // Pairing requests are answered only for known lock addresses. The PIN bytes and
                // the pairing confirmation are set through reflection, and any failure is logged.
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (btDevice == null || !service.isKnownDevice(btDevice.getAddress())) {
                    Logger.verbose(Logger.Level.DAILY, " S(" + service.state + ")  bluetoothReceiver(PAIRING_REQUEST) ignored, not a registered door lock");
                    return;
                }
                try {
                    Method convertPinToBytes = BluetoothDevice.class.getMethod("convertPinToBytes", String.class);
                    byte[] pinBytes = (byte[]) convertPinToBytes.invoke(BluetoothDevice.class, "");

                    Logger.verbose(Logger.Level.DAILY, " S(" + service.state + ")  bluetoothReceiver(PAIRING_REQUEST) ADDR = " + btDevice.getAddress());
                    Method setPin = btDevice.getClass().getMethod("setPin", byte[].class);
                    setPin.invoke(btDevice, pinBytes);

                    btDevice.getClass().getMethod("setPairingConfirmation", boolean.class).invoke(btDevice, true);
                    Logger.verbose(Logger.Level.DAILY, " setPairingConfirmation()");
                } catch (Exception ex) {
                    Logger.logException(Logger.Level.DAILY, "action.PAIRING_REQUEST : ", ex);
                }
            }
        }
    }

    /*******************************************************************************************************
     * Scan Check Handler
     ******************************************************************************************************/
    Handler mainHandler = new Handler() {
        // PERIOD_SCAN_KICK schedules PERIOD_SCAN_OFF after PERIOD_DELAY (10000 ms). That message
        // clears scanning, so the next accepted scan result sends a new kick. stopService removes
        // both pending messages.
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == PERIOD_SCAN_KICK) {
                Logger.verbose(Logger.Level.DAILY, " S(" + state + ") SCAN CHECK");
                mainHandler.sendEmptyMessageDelayed(PERIOD_SCAN_OFF, PERIOD_DELAY);
            } else if (msg.what == PERIOD_SCAN_OFF) {
                scanning = false;
            }
        }
    };
    boolean scanning = false;

    private boolean setupMode = false;

    // States of the command thread, S(...)
    int previousState = 0;
    /**
     * Written by CommandLoop, CookieScanListener and start. It holds one of the constants below
     * and is logged as S(...).
     */
    int state = 0;
    final static int START = 100;
    final static int BLE_OFF = 110;
    final static int BLE_ON = 120;
    final static int BLE_SCREEN_OFF = 130;
    final static int BLE_SCREEN_ON = 140;
    final static int RETRY = 180;
    final static int BLE_TO_SCREEN_OFF = 190;
    final static int BLE_RESET_WAIT = 191;
    final static int BLE_RESET_ENABLE = 192;

    /**
     * msg.what codes for mainHandler.
     */
    final static int PERIOD_SCAN_KICK = 0;
    final static int PERIOD_SCAN_OFF = 1;
    final static int PERIOD_DELAY = 10000;

    /**
     * Delay in ms before the command loop rescans after command 10 in RETRY.
     */
    final static int CONNECTION_DELAY = 1000;
}
