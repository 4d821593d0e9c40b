/*
 * Runs one process-wide controller that starts and binds a foreground Bluetooth scanning service,
 * picks which scanned door locks to connect to, drives the door lock protocol library over that
 * link, and reports outcomes as broadcasts and callbacks. The static start and stop methods keep
 * the single instance in sSelf. Binding the service leads to onServiceConnected, which starts
 * scanning with the key list. Service callbacks (shouldConnect, onStateChanged, onDataReceived)
 * and library callbacks (writeData, onResult, onLogStatus) post messages to a handler on a
 * dedicated HandlerThread, so sending, receiving and disconnect cleanup run in order on that
 * thread. The handler sets mIsConnected after CONNECTED, and it gates the public lock commands.
 */
package kr.co.fenvalix.doorlock.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kr.co.fenvalix.api.DoorLockApi;
import kr.co.fenvalix.api.DoorLockApiCallback;
import kr.co.fenvalix.api.KeyStoreHelper;
import kr.co.fenvalix.connection.Connection;
import kr.co.fenvalix.connection.Event;
import kr.co.fenvalix.doorlock.Actions;
import kr.co.fenvalix.doorlock.Logger;
import kr.co.fenvalix.doorlock.entity.BleDevice;
import kr.co.fenvalix.doorlock.entity.ControlResult;
import kr.co.fenvalix.doorlock.entity.DoorLockResponse;
import kr.co.fenvalix.doorlock.entity.DoorLockSetup;
import kr.co.fenvalix.doorlock.entity.MobileKey;
import kr.co.fenvalix.doorlock.entity.ResultCodes;

/**
 * One object serves as both the service's DoorLockCallback and the library's DoorLockApiCallback,
 * so every command and event passes through it.
 */
public class DoorLockServiceManager implements DoorLockApiCallback, DoorLockCallback {

    /**
     * Application hook for notifications, results and foreground handling. Each use tolerates null
     * by logging, but it should be registered before start() so the foreground notification can be
     * shown.
     */
    private static ServiceController sServiceCallback;
    /**
     * Set by start() only when empty and cleared by stopService() after destroy(), so at most one
     * instance is live through these methods.
     */
    private static DoorLockServiceManager sSelf;

    /**
     * mBestMobileKey is chosen on each CONNECTED event and later drives the auto-lock steps in the
     * handler. mPendingMobileKey is read in bonded mode of shouldConnect and cleared on destroy
     * and on bonded disconnects.
     */
    private MobileKey mBestMobileKey, mPendingMobileKey;
    /**
     * mBle is the device of the current link, rebuilt on CONNECTED and RSSI and set to null at the
     * end of disconnect handling. mPendingBle is the first device announced through Actions.MASTER
     * in bonded mode. mConnectBle is a copy of mBle taken when a result arrives.
     */
    private BleDevice mBle, mPendingBle, mConnectBle;
    private CookieService mCookieService;
    private ServiceHandler mServiceHandler;
    private HandlerThread mHandlerThread;
    /**
     * These flags are atomic because service callbacks write them and the handler thread reads
     * them. mIsGetRssi marks a link opened only for an RSSI read, so the next disconnect reports
     * that case instead of a normal result.
     */
    private AtomicBoolean mIsConnected, mIsGetRssi;
    private Vibrator mVibration;
    private SoundPool mSoundPool;
    private ControlResultReceiver mResultReceiver;
    private PendingIntent mPendingTimeout;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * The package name's hash serves as the PendingIntent request code and as the Extra_Package
     * tag on CONTROL broadcasts. ControlResultReceiver ignores any broadcast whose tag differs.
     */
    private int mHashCode;
    private DoorLockServiceConnection mConnection;
    private ArrayList<MobileKey> mMobileKeys;
    /**
     * mSearchDoorLockId is the lock id claimed in keyless setup mode, and destroy() passes it to
     * the service's stop. mAddress comes from DoorLockState and goes only to the setup-mode use
     * command.
     */
    private String mSearchDoorLockId, mAddress;
    private Context mContext;
    /**
     * Last parsed response from onResult. The disconnect path uses it to decide which result to
     * report and then clears it.
     */
    private DoorLockResponse mActionResult;

    /**
     * Partial wake lock acquired on CONNECT and released on DISCONNECTED, on RSSI and in
     * destroy(), so the CPU stays awake while a link is being opened.
     */
    private PowerManager.WakeLock mWakeLock;

    //For DFU
    private Event mDfuCallback;
    /**
     * Optional external connection. When it is set, shouldConnect offers each scanned device to it
     * before any door lock check.
     */
    private Connection mDfuApi;

    /**
     * Must be called before start() for the foreground notification and the result callbacks to
     * work.
     */
    public static void setServiceCallback(ServiceController serviceCallback) {
        sServiceCallback = serviceCallback;
    }

    /**
     * Starts the service on every call, but builds the manager only on the first call. Later calls
     * log and return the existing instance. If starting the service throws, it returns null and
     * initializes nothing.
     */
    public static DoorLockServiceManager start(Context context) {
        Context app = context.getApplicationContext();
        Logger.debug(Logger.Level.SYSTEM, "ServiceManager.start() : Context = " + app);

        try {
            Intent intent = new Intent(app, CookieService.class);

            // On API 26+ Android requires a service started with startForegroundService to call
            // startForeground within a short time. The showForeground hook and getNotification
            // exist to supply that notification.
            if (android.os.Build.VERSION.SDK_INT >= 26)
                app.startForegroundService(intent);
            else
                app.startService(intent);
        } catch (Exception e) {
            Logger.logException(Logger.Level.SYSTEM, "ServiceManager.start() : ", e);

            return null;
        }

        // The native library is loaded and the key store initialized before the constructor runs,
        // because the constructor and the callbacks it wires up use DoorLockApi.
        if (sSelf == null) {
            DoorLockApi.loadLibrary();
            KeyStoreHelper.initialize(app);

            if (sServiceCallback == null)
                Logger.error(Logger.Level.SYSTEM, "ServiceManager.start() : ServiceCallback not registered");
            else
                sServiceCallback.showForeground(app);

            sSelf = new DoorLockServiceManager(app);
        } else
            Logger.error(Logger.Level.SYSTEM, "ServiceManager.start() : Already Running");

        return sSelf;
    }

    /**
     * Passes a null context, so when no instance is running the service is not stopped directly,
     * only through the callback.
     */
    public static void stop() {
        stopService(null);
    }

    /**
     * The callback is notified first. If no instance exists and a context is given, the service is
     * stopped directly. Otherwise destroy() tears down the binding and foreground state, and sSelf
     * is cleared.
     */
    public static void stopService(Context context) {
        if (sServiceCallback == null)
            Logger.error(Logger.Level.SYSTEM, "ServiceManager.stop() : ServiceCallback not registered");
        else
            sServiceCallback.stopService();

        if (sSelf == null) {
            if (context != null) {
                Intent intent = new Intent(context, CookieService.class);

                context.stopService(intent);
            }

            Logger.error(Logger.Level.SYSTEM, "ServiceManager.stop() Not Running");
        } else {
            Logger.debug(Logger.Level.SYSTEM, "ServiceManager.stop()");

            sSelf.destroy();
            sSelf = null;
        }
    }

    /**
     * Returns null when no ServiceController has been registered, and the caller must cope with
     * that.
     */
    static Notification getNotification(Context context) {
        if (sServiceCallback == null) {
            Logger.error(Logger.Level.SYSTEM, "ServiceManager.getNotification() : ServiceCallback not registered");

            return null;
        }

        return sServiceCallback.createNotification(context);
    }

    /**
     * Bonded devices are cleared from preferences before the instance is rebuilt, so the new
     * instance starts without them.
     */
    public static void restart(Context context) {
        Logger.debug(Logger.Level.SYSTEM, "restart()");

        DoorLockPrefs.getInstance(context).clearBondingDevices();

        stop();
        start(context);
    }

    /**
     * Returns null between stop() and the next successful start().
     */
    public static DoorLockServiceManager getInstance() {
        return sSelf;
    }

    /**
     * The handler thread is started before anything can post to it. Receiver registration and key
     * loading come before bindService, because onServiceConnected reads mMobileKeys and may call
     * stop().
     */
    private DoorLockServiceManager(Context context) {
        Logger.verbose(Logger.Level.SYSTEM, "ServiceManager() : this = " + this);

        mContext = context;
        // This value is the same for every instance in the same app, so broadcasts sent by an
        // earlier instance still pass the receiver's hash check.
        mHashCode = mContext.getApplicationContext().getPackageName().hashCode();

        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeupAlarm");

        // Every handler message is handled in order on this single looper thread, which keeps
        // transmit, receive and disconnect steps from overlapping.
        mHandlerThread = new HandlerThread(DoorLockServiceManager.class.getSimpleName());
        mHandlerThread.start();
        mServiceHandler = new ServiceHandler(mHandlerThread.getLooper());

        if (DoorLockState.getSoundResource() > 0) {
            // The sound resource is loaded only when positive. As the first sample loaded, it gets
            // sound ID 1.
            mSoundPool = new SoundPool(255, AudioManager.STREAM_MUSIC, 100);
            mSoundPool.load(context, DoorLockState.getSoundResource(), 1);
        } else
            Logger.error(Logger.Level.SYSTEM, "SoundResource is null");

        // The vibrator is obtained only while listening and with VIBRATE granted. Otherwise
        // mVibration stays null and vibrate() does nothing.
        if (DoorLockState.isListening()) {
            if (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.VIBRATE) == PermissionChecker.PERMISSION_GRANTED)
                mVibration = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            else
                Logger.error(Logger.Level.SYSTEM, "android.permission.VIBRATE is not granted");
        } else
            Logger.error(Logger.Level.SYSTEM, "Vibrator is not use.");

        // The SEARCH intent carries the package hash. FLAG_CANCEL_CURRENT replaces any earlier
        // PendingIntent with the same request code, and destroy() cancels it through AlarmManager.
        Intent timeout = new Intent(Actions.SEARCH);
        timeout.putExtra("Extra_Package", mHashCode);
        mPendingTimeout = PendingIntent.getBroadcast(mContext, mHashCode, timeout, PendingIntent.FLAG_CANCEL_CURRENT);

        // Local broadcasts stay inside this process. They carry SCAN, MASTER, STATUS, PROGRESS,
        // RESULT, WRITE, READ and LOG events.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
        mResultReceiver = new ControlResultReceiver();
        // On API 33 and above the receiver is registered as not exported. Below that the flag does
        // not exist, and only senders holding the app's signature permission reach it.
        if (android.os.Build.VERSION.SDK_INT >= 33)
            mContext.registerReceiver(mResultReceiver, new IntentFilter(Actions.CONTROL), RECEIVER_NOT_EXPORTED);
        else
            mContext.registerReceiver(mResultReceiver, new IntentFilter(Actions.CONTROL),
                    mContext.getPackageName() + ".permission.CONTROL", null);

        mIsConnected = new AtomicBoolean();
        mIsGetRssi = new AtomicBoolean();

        // Does nothing when DoorLockState provides no DFU connection.
        createDfu(DoorLockState.getCallback());

        mAddress = DoorLockState.getDeviceAddress();
        mMobileKeys = DoorLockState.getEntries();

        // Stays true until destroy() sets it back to false.
        DoorLockPrefs.getInstance(mContext).setBluetoothEnabled(true);
        mConnection = new DoorLockServiceConnection();
        mContext.bindService(new Intent(mContext, CookieService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Teardown order: the DFU link and the connected flag first, then the receiver, the alarm and
     * the service, the binding, the handler thread and the sound pool, and finally state, the wake
     * lock and prefs. Messages still queued are dropped, not processed.
     */
    void destroy() {
        Logger.verbose(Logger.Level.SYSTEM, "destroy() : this = " + this);

        destroyDfu();

        // From here on the public command methods, including the disconnect() call below, return
        // without calling the library.
        mIsConnected.set(false);

        if (mResultReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so that case is logged rather than propagated.
            try {
                mContext.unregisterReceiver(mResultReceiver);
            } catch (Exception e) {
                Logger.logException(Logger.Level.DAILY, "destroy() : ", e);
            }

            mResultReceiver = null;
        }

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        if (mPendingTimeout != null) {
            alarmManager.cancel(mPendingTimeout);
            mPendingTimeout = null;
        }

        if (mCookieService != null) {
            disconnect();

            // The claimed id may be null when no lock was claimed in setup mode.
            mCookieService.stop(mSearchDoorLockId);
            mSearchDoorLockId = null;

            mCookieService.setCallback(null);
            // Passing true also removes the foreground notification.
            mCookieService.stopForeground(true);
            mCookieService = null;
        }

        if (mConnection != null) {
            try {
                // unbindService throws IllegalArgumentException when the connection is not bound,
                // so that case is logged.
                mContext.unbindService(mConnection);
            } catch (Exception e) {
                Logger.logException(Logger.Level.DAILY, "destroy() : ", e);
            }

            mConnection = null;
        }

        // Clears pending delayed messages such as status polls and write timeouts before the
        // looper quits, so none fire during teardown.
        mServiceHandler.removeCallbacksAndMessages(null);
        mHandlerThread.quitSafely();

        if (mSoundPool != null)
            mSoundPool.release();

        mBestMobileKey = null;
        mAddress = null;
        mPendingBle = null;
        mPendingMobileKey = null;

        mMobileKeys.clear();

        releaseWakeLock();

        DoorLockPrefs.getInstance(mContext).setBluetoothEnabled(false);
    }

    /**
     * Reloads the keys and sends the service a map from lock id to last address. It does nothing
     * before the service is bound. Two keys with the same lock id leave only the later key's
     * address in the map.
     */
    public void updateMobileKeys() {
        if (mCookieService == null) {
            Logger.error(Logger.Level.SYSTEM, "updateMobileKeys() : mCookieService is null");

            return;
        }

        mMobileKeys = DoorLockState.getEntries();
        Logger.verbose(Logger.Level.SYSTEM, "updateMobileKeys() : " + mMobileKeys.size());

        HashMap<String, String> map = new HashMap<>();
        for (MobileKey mobileKey : mMobileKeys) {
            Logger.debug(Logger.Level.SYSTEM, mobileKey.toString());

            // The name holds the lock's last address; an empty one is no address, as null is.
            map.put(mobileKey.getDoorLock(), TextUtils.isEmpty(mobileKey.getName()) ? null : mobileKey.getName());
        }

        mCookieService.updateDevices(map);
    }

    /**
     * Convenience getter for getting the last action result.
     *
     * @return The result of the action
     */
    public DoorLockResponse getActionResult() {
        return mActionResult;
    }

    /**
     * Disconnects from the doorlock
     */
    public void disconnect() {
        // This and each command method below does nothing when no lock is connected. Each one
        // calls the library with this manager, which returns bytes through writeData and results
        // through onResult.
        if (mIsConnected.get())
            DoorLockApi.disconnect(this);
    }

    /**
     * Sets up a codebook on the DoorLock
     */
    public void installCodebook(String restrictions, String codebook) {
        if (mIsConnected.get())
            DoorLockApi.codebookinstall(this, restrictions, codebook);
    }

    /**
     * Deletes a codebook from the DoorLock
     *
     * @param securityCode The security code
     */
    public void deleteCodebook(String securityCode) {
        // The security code is a hex string that is converted to bytes before it is sent.
        if (mIsConnected.get())
            DoorLockApi.codebookdelete(this, DoorLockApi.hexToBytes(securityCode));
    }

    /**
     * Retrieves the current codebooks from the doorlock
     */
    public void listCodebook() {
        if (mIsConnected.get())
            DoorLockApi.codebooklist(this);
    }

    /**
     * Reads the doorlock's current settings
     */
    public void readSetup() {
        if (mIsConnected.get())
            DoorLockApi.setupread(this);
    }

    /**
     * Sets up doorlock parameters
     *
     * @param doorLockSetup A <code>DoorLockSetup</code> instance containing the setup parameters
     *
     * @see DoorLockSetup
     */
    public void setupDoorLock(DoorLockSetup doorLockSetup) {
        // Sends five setup fields, and the volume is not sent. setupDoorLockEx below adds it as a
        // sixth field.
        if (mIsConnected.get())
            DoorLockApi.setupdoorlock(this, doorLockSetup.getLockDelay(), doorLockSetup.isLedEnabled(),
                    doorLockSetup.isBuzzerEnabled(), doorLockSetup.isAutoLock(), doorLockSetup.isGuestMode());
    }

    /**
     * Same as setupDoorLock plus the volume. The auto-lock flow in the handler puts the key's
     * auto-lock time into the volume field and calls this method.
     */
    public void setupDoorLockEx(DoorLockSetup doorLockSetup) {
        if (mIsConnected.get())
            DoorLockApi.setupdoorlockex(this,
                    doorLockSetup.getLockDelay(), doorLockSetup.isLedEnabled(),
                    doorLockSetup.isBuzzerEnabled(), doorLockSetup.isAutoLock(), doorLockSetup.isGuestMode(),
                    doorLockSetup.getVolume());
    }

    /**
     * Retrieves a list of the current user codes from the doorlock
     */
    public void listUserCodes() {
        if (mIsConnected.get())
            DoorLockApi.usercodelist(this);
    }

    /**
     * Sets the given user code on the doorlock
     */
    public void setUserCode(boolean add, String userCode) {
        if (mIsConnected.get())
            DoorLockApi.usercode(this, add, userCode);
    }

    /**
     * Sets a new code for programming the doorlock
     *
     * @param programCode The new code
     */
    public void programCode(String programCode) {
        if (mIsConnected.get())
            DoorLockApi.programcode(this, programCode);
    }

    /**
     * Retrieves the defined periods from the doorlock
     *
     * @see #createPeriodKey
     */
    public void readPeriod() {
        if (mIsConnected.get())
            DoorLockApi.periodread(this);
    }

    /**
     * Sets a period on the doorlock
     *
     * @param period The index of the period to use
     *
     * @see #readPeriod
     * @see #writePeriod(int, long)
     */
    public void setPeriod(int period) {
        // Same as writePeriod with subcommand 0.
        writePeriod(period, 0);
    }

    /**
     * Sets a period on the doorlock
     *
     * @param period The index of the period to use
     *
     * @see #readPeriod
     * @see #setPeriod(int)
     */
    public void writePeriod(int period, long subcommand) {
        if (mIsConnected.get())
            DoorLockApi.periodwrite(this, period, subcommand);
    }

    /**
     * Reads the card setup from the doorlock
     *
     * @see #setPermissions
     */
    public void readCardSetup() {
        if (mIsConnected.get())
            DoorLockApi.setupcardread(this);
    }

    /**
     * Writes a card setup to the doorlock
     *
     * @see #readCardSetup
     */
    public void setPermissions(int permission, SparseBooleanArray duration) {
        if (mIsConnected.get())
            DoorLockApi.setupCardWriteFromSparseArray(this, permission, duration);
    }

    /**
     * Creates a period key
     *
     * @param keyType The type of the key
     * @param periodIndex The index of the period to use
     * @param startTime The start of the period
     * @param endTime The end of the period, or null
     * @return The period key
     *
     * @see #readPeriod
     */
    public String createPeriodKey(String keyType, int periodIndex, Calendar startTime, Calendar endTime) {
        // Needs no connection. Times are passed as epoch milliseconds, and a null endTime is sent
        // as 0.
        return DoorLockApi.periodkey(keyType, periodIndex,
                startTime.getTimeInMillis(), endTime == null ? 0 : endTime.getTimeInMillis());
    }

    /**
     * Does nothing when no connection is given. If one is already held it refuses, logs and keeps
     * the existing one. Otherwise it installs a new anonymous Event as the listener.
     */
    private void createDfu(Connection dfuApi) {
        if (dfuApi == null)
            return;

        if (mDfuApi != null) {
            Logger.error(Logger.Level.SYSTEM, "createDfu - DfuApi is not null");

            return;
        }

        mDfuCallback = new Event() {
        };

        mDfuApi = dfuApi;
        mDfuApi.setListener(mDfuCallback);
    }

    /**
     * Closes the DFU connection if present and forgets both it and its listener, so shouldConnect
     * stops offering devices to it.
     */
    private void destroyDfu() {
        Logger.debug(Logger.Level.SYSTEM, "DestroyDfu - " + mDfuApi);

        if (mDfuApi != null) {
            mDfuApi.close();

            mDfuApi = null;
        }

        mDfuCallback = null;
    }

    /**
     * setPackage limits delivery to this app, and the hash tag lets ControlResultReceiver accept
     * the broadcast. The result travels as a Parcelable extra.
     */
    private void sendResult(ControlResult result) {
        Intent intent = new Intent(Actions.CONTROL);

        intent.setPackage(mContext.getPackageName());
        intent.putExtra("Extra_Package", mHashCode);
        intent.putExtra("Extra_Result", result);
        mContext.sendBroadcast(intent);
    }

    /**
     * A 200 ms vibration, used on DISCOVERED. It does nothing without a vibrator.
     */
    private void vibrate() {
        if (mVibration != null)
            mVibration.vibrate(200);
    }

    private void acquireWakeLock() {
        Logger.debug(Logger.Level.SYSTEM, "acquireWakeLock");

        mWakeLock.acquire();
    }

    /**
     * Checks isHeld first because releasing a wake lock that is not held throws. This lets the
     * several release points run in any order.
     */
    private void releaseWakeLock() {
        if (mWakeLock.isHeld()) {
            mWakeLock.release();

            Logger.debug(Logger.Level.SYSTEM, "releaseWakeLock");
        }
    }

    /**
     * Returns false for any address.
     */
    @Override
    public boolean hasBondingDevice(String address) {
        return false;
    }

    /**
     * Decides for each scanned device, in order: the DFU hand-off, refusal of unknown or unbonded
     * devices, the opening broadcast, the global RSSI limit, matching against the key list, the
     * bonded-mode announcement, and the keyless setup claim. Any refusal that reaches the end
     * reports code 12.
     */
    @Override
    public boolean shouldConnect(BluetoothDevice device, int rssi, boolean isBonded) {
        BleDevice ble = new BleDevice(device, rssi);

        // A device the DFU connection accepts stops the whole scan and is never connected here.
        // mCookieService is expected to be bound, since scan results come from it.
        if (mDfuApi != null && mDfuApi.authenticate(ble.getName(), ble.getAddress())) {
            mCookieService.stopScan();

            return false;
        }

        // Unknown devices and unbonded devices are never connected.
        if (ble.getDeviceType() == BleDevice.UNKNOWN || !isBonded)
            return false;

        // While opening, each remaining candidate is broadcast with its short name, RSSI and
        // address. Extra_Status is true only for the DOOR_LOCK type.
        if (DoorLockState.isOpening()) {
            Intent intent = new Intent(Actions.SCAN);

            intent.putExtra("Extra_Data", ble.getShortName());
            intent.putExtra("Extra_Rssi", rssi);
            intent.putExtra("Extra_Address", ble.getAddress());
            intent.putExtra("Extra_Status", ble.getDeviceType() == BleDevice.DOOR_LOCK);

            mLocalBroadcastManager.sendBroadcast(intent);
        }

        // The limit applies only when it is negative. For example, a limit of -80 refuses a device
        // at -90 with code 13, while a limit of 0 turns the check off.
        if (rssi < DoorLockState.getRssiLimit() && DoorLockState.getRssiLimit() < 0) {
            onControlResult(new ControlResult(13, ble));

            return false;
        }

        // Only keys that match the lock take part. Each failed check reports its code and moves on
        // to the next key, and the first key that passes every check connects. Example: two keys
        // for one lock, the first outside its validity period and the second valid, report 14 and
        // then connect. If no key passes, the result is false without code 12.
        if (mMobileKeys.size() > 0) {
            for (MobileKey mobileKey : mMobileKeys) {
                if (mobileKey.matchesDoorLock(ble.getShortName())) {
                    if (mobileKey.isOutsideValidPeriod()) {
                        onControlResult(new ControlResult(14, ble));

                        continue;
                    }

                    if (!mobileKey.isWithinSchedule()) {
                        onControlResult(new ControlResult(18, ble));

                        continue;
                    }

                    // The per-key minimum follows the same rule as the global limit: it applies
                    // only when it is negative.
                    if (rssi < mobileKey.getRssiMin() && mobileKey.getRssiMin() < 0) {
                        onControlResult(new ControlResult(13, ble));

                        continue;
                    }

                    if (ble.refreshAndCheck(DoorLockState.isConnected()))
                        return true;
                    else {
                        onControlResult(new ControlResult(16, ble));

                        continue;
                    }
                }
            }

            return false;
        }

        // Bonded mode without keys. A device matching the pending key connects only while no
        // device is pending. Otherwise the first device is stored and announced through MASTER,
        // and later ones are only logged. All of these except the first case fall through to code
        // 12.
        if (DoorLockState.isBonded()) {
            if (ble.refreshAndCheck(false)) {
                if (mPendingMobileKey != null && mPendingMobileKey.matchesDoorLock(ble.getShortName()))
                    return mPendingBle == null;
                else {
                    if (mPendingBle == null) {
                        mPendingBle = ble;

                        Intent intent = new Intent(Actions.MASTER);

                        intent.putExtra("Extra_Data", ble.getShortName());
                        mLocalBroadcastManager.sendBroadcast(intent);
                    } else
                        Logger.debug(Logger.Level.SYSTEM, "onSearchDevice() : request Key");
                }
            }
        } else if (DoorLockState.isConnected()) {
            // Keyless setup mode claims the first ambient device it sees and stores its id. Every
            // later device is refused because mSearchDoorLockId is then non-null.
            if (mSearchDoorLockId == null
                    && ble.getDeviceType() == BleDevice.AMBIENT) {
                mSearchDoorLockId = ble.getShortName();

                return true;
            }
        }

        // Reached by every path that did not return earlier, so refusals outside the key loop are
        // always reported.
        onControlResult(new ControlResult(12, ble));

        return false;
    }

    /**
     * Runs on the service's calling thread. Quick work such as the wake lock, vibration and the
     * first use command happens here, and the rest is posted to the handler.
     */
    @Override
    public void onStateChanged(BleDeviceService deviceService, DoorLockEvent event) {
        Logger.verbose(Logger.Level.SYSTEM, "onState : " + deviceService + ", state = " + event);

        switch (event) {
        case BONDING:
            if (sServiceCallback == null)
                Logger.error(Logger.Level.SYSTEM, "onState[BONDING] - sServiceCallback is null");
            else
                sServiceCallback.updateRssi(mContext, 0);

            break;
        case CONNECT:
            // The wake lock is held from the start of the connection attempt until the disconnect
            // or RSSI event.
            acquireWakeLock();

            break;
        case CONNECTED:
            if (sServiceCallback == null)
                Logger.error(Logger.Level.SYSTEM, "onState[CONNECTED] - sServiceCallback is null");
            else
                sServiceCallback.updateRssi(mContext, 1);

            // The device is rebuilt from the service, so mBle reflects this link's RSSI and
            // auto-connect flag.
            mBle = new BleDevice(deviceService.getDevice(), deviceService.getRssi(), deviceService.isAutoConnect());
            String doorLockId = mBle.getShortName();

            Logger.debug(Logger.Level.SYSTEM, "name = " + mBle.getName() + ", doorLock = " + doorLockId);

            // The chosen key is the first one in list order that matches the lock id and is within
            // its schedule. The validity period is not checked again here.
            mBestMobileKey = null;

            for (MobileKey mobileKey : mMobileKeys) {
                if (mobileKey.matchesDoorLock(doorLockId)
                        && mobileKey.isWithinSchedule()) {
                    mBestMobileKey = mobileKey;

                    break;
                }
            }

            // Normal mode with a key: guest keys use useguest with the key code, and other keys
            // use command 0xa1 with code and key type but no address. Keyless setup mode, or a
            // link with no matching key, takes the 0xa2 branch.
            if (!DoorLockState.isConnected() && mBestMobileKey != null) {
                if (mBestMobileKey.isGuest()) {
                    Logger.debug(Logger.Level.SYSTEM, "guest : mobileKey = " + mBestMobileKey);

                    DoorLockApi.useguest(this, doorLockId, mBestMobileKey.getCode());
                } else {
                    Logger.debug(Logger.Level.SYSTEM, "family : 0xa1, mobileKey = " + mBestMobileKey);

                    DoorLockApi.use(this, 0xa1, doorLockId, mBestMobileKey.getCode(), mBestMobileKey.getKeyType(), null);
                }
            } else {
                Logger.debug(Logger.Level.SYSTEM, "setup mode");

                // A guest key in setup mode returns before WHAT_RECEIVE_CONNECT is posted, so
                // mIsConnected stays false and the public commands stay disabled for this link.
                if (mBestMobileKey != null && mBestMobileKey.isGuest())
                    return;

                Logger.debug(Logger.Level.SYSTEM, "family : 0xa2, mobileKey = " + mBestMobileKey);

                // With no key, a null code and key type 0 are sent, together with the stored
                // device address.
                DoorLockApi.use(this, 0xa2, doorLockId, mBestMobileKey == null ? null : mBestMobileKey.getCode(),
                        mBestMobileKey == null ? (short) 0 : mBestMobileKey.getKeyType(), mAddress);
            }

            // mIsConnected is set later, on the handler thread when this message runs, and only if
            // mBle is still set then.
            mServiceHandler.sendEmptyMessage(WHAT_RECEIVE_CONNECT);

            break;
        case DISCONNECTED:
            // The wake lock is released here, and cleanup and reporting happen on the handler
            // thread.
            releaseWakeLock();

            mServiceHandler.sendEmptyMessage(WHAT_RECEIVE_DISCONNECT);

            break;
        case DISCOVERED:
            vibrate();

            break;
        case RSSI:
            // Marks this link as an RSSI read, so the next disconnect reports result 320 instead
            // of running the normal cleanup.
            mIsGetRssi.set(true);
            mBle = new BleDevice(deviceService.getDevice(), deviceService.getRssi(), deviceService.isAutoConnect());
            String shortName = mBle.getShortName();

            Logger.debug(Logger.Level.SYSTEM, "name = " + mBle.getName() + ", doorLock = " + shortName);

            releaseWakeLock();

            break;
        }
    }

    /**
     * The received bytes go to the handler as they are, which keeps parsing on one thread in
     * arrival order.
     */
    @Override
    public void onDataReceived(BleDeviceService deviceService, byte[] data) {
        Message message = mServiceHandler.obtainMessage();

        message.what = WHAT_RECEIVE_MESSAGE;
        message.obj = data;

        mServiceHandler.sendMessage(message);
    }

    @Override
    public void onBluetoothStateChanged(boolean enabled) {
        if (sServiceCallback != null)
            sServiceCallback.notifyBluetoothState(mContext, enabled);
    }

    @Override
    public void onScreenChanged(boolean screenOn) {
        // The whole manager stops whenever the state is idle, whether the screen went on or off.
        if (DoorLockState.isIdle()) {
            Logger.debug(Logger.Level.SYSTEM, "onScreen : ForegroundMode and Stop!");

            stop();
        }
    }

    /**
     * Forwards directly on the calling thread, with no broadcast. It does nothing when no
     * ServiceController is registered.
     */
    @Override
    public void onControlResult(ControlResult result) {
        if (sServiceCallback != null) {
            sServiceCallback.notifyControlResult(mContext, result);
        }
    }

    /**
     * Called by the library with bytes to send. It drops them when not connected or when there is
     * no device. The write itself runs on the handler. A positive timeout, for example 3000 ms,
     * posts WHAT_EMPTY_MESSAGE, and if no data arrives first, DoorLockApi.timeout is called.
     */
    @Override
    public void writeData(byte[] commandData, long timeout) {
        if (!mIsConnected.get())
            return;

        if (mBle != null) {
            Message message = mServiceHandler.obtainMessage();

            message.what = WHAT_TRANSMIT_MESSAGE;
            message.obj = commandData;
            mServiceHandler.sendMessage(message);

            if (timeout > 0)
                mServiceHandler.sendEmptyMessageDelayed(WHAT_EMPTY_MESSAGE, timeout);
        }
    }

    /**
     * mBle is copied to mConnectBle so the handler can still use the device after the disconnect
     * path clears mBle. The response is also kept in mActionResult for that path.
     */
    @Override
    public void onResult(byte[] result, byte[] commandData) {
        Logger.verbose(Logger.Level.SYSTEM, "OnResult = data " + DoorLockApi.bytesToHex(result));
        Logger.verbose(Logger.Level.SYSTEM, "OnResult = extra = " + DoorLockApi.bytesToHex(commandData));

        mConnectBle = mBle;
        mActionResult = new DoorLockResponse(result, commandData);

        Message actionResultMsg = mServiceHandler.obtainMessage();
        actionResultMsg.what = ACTION_RESULT;
        actionResultMsg.obj = mActionResult;
        mServiceHandler.sendMessage(actionResultMsg);
    }

    /**
     * The log bytes are handed to the handler, which decodes two 16-bit fields from them.
     */
    @Override
    public void onLogStatus(byte[] data) {
        Message msg = mServiceHandler.obtainMessage();

        msg.what = WHAT_LOG_STATUS;
        msg.obj = data;

        mServiceHandler.sendMessage(msg);
    }

    /**
     * Progress is broadcast right away on the calling thread with id, total and current progress.
     */
    @Override
    public void onProgress(int id, int total, int progress) {
        Intent intent = new Intent(Actions.PROGRESS);

        intent.putExtra("Extra_Id", id);
        intent.putExtra("Extra_Total", total);
        intent.putExtra("Extra_Progress", progress);

        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The shown calls send status 1 when a link is marked connected and 2 when a connected link
     * ends, always with true.
     */
    private void sendStatusBroadcast(int status, boolean result) {
        Intent intent = new Intent(Actions.STATUS);

        intent.putExtra("Extra_Status", status);
        intent.putExtra("Extra_Result", result);

        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handler message codes. Only their being distinct matters. WHAT_EMPTY_MESSAGE, posted with a
     * delay, serves as the write timeout.
     */
    private static final int WHAT_EMPTY_MESSAGE = 0x4088;

    private static final int WHAT_TRANSMIT_MESSAGE = 0x4011;
    private static final int WHAT_REQUEST_STATUS = 0x4012;
    private static final int WHAT_RECEIVE_MESSAGE = 0x4001;
    private static final int WHAT_RECEIVE_CONNECT = 0x1001;
    private static final int WHAT_RECEIVE_DISCONNECT = 0x1021;
    private static final int WHAT_RECEIVE_DOOR_STATUS = 0x4004;
    private static final int WHAT_LOG_STATUS = 0x4081;
    private static final int WHAT_PLAY_SOUND = 0x8004;

    /**
     * Must stay distinct from the WHAT_ codes above, because it is handled in the same switch.
     */
    private static final int ACTION_RESULT = 0x11;

    // Value of Context.RECEIVER_NOT_EXPORTED (API 33)
    private static final int RECEIVER_NOT_EXPORTED = 0x4;

    /**
     * Receives Actions.CONTROL broadcasts from sendResult and from the auto-lock steps. It drops
     * those with another package hash and hands each control result or auto-close notice to the
     * ServiceController.
     */
    private final class ControlResultReceiver extends BroadcastReceiver {
        private DoorLockServiceManager manager;

        private ControlResultReceiver() {
            manager = DoorLockServiceManager.this;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                Logger.error(Logger.Level.SYSTEM, "ControlResultReceiver - action is null");

                return;
            }

            if (sServiceCallback == null) {
                Logger.error(Logger.Level.SYSTEM, "ControlResultReceiver - sServiceCallback is null");

                return;
            }

            // A missing tag reads as 0, and any tag that does not equal mHashCode is ignored
            // without logging.
            int packageHash = intent.getIntExtra("Extra_Package", 0);

            if (manager.mHashCode != packageHash)
                return;

            ControlResult result = intent.getParcelableExtra("Extra_Result");
            boolean autolock = intent.getBooleanExtra("Extra_Auto_Close", false);

            if (result != null) {
                Logger.debug(Logger.Level.SYSTEM, "ControlResultReceiver - result = " + result.toString());

                // goAsync keeps the broadcast alive past onReceive. When the callback returns
                // true, it is finished here. When it returns false, the PendingResult is left open
                // with the callback holding it.
                PendingResult pendingResult = goAsync();

                if (sServiceCallback.handleControlResult(context, result, pendingResult))
                    pendingResult.finish();
            } else if (autolock) {
                // In the auto-close case Extra_Data is the auto-lock time on success and -1 on
                // failure or when no setup was read.
                String doorLockId = intent.getStringExtra("Extra_Id");
                int timeout = intent.getIntExtra("Extra_Data", -1);

                sServiceCallback.notifyStatus(context, doorLockId, timeout);
            } else
                Logger.debug(Logger.Level.SYSTEM, "ControlResultReceiver : Error!!");
        }
    }

    /**
     * Links the bound service to this manager, then either starts scanning or stops everything
     * when there is nothing to scan for.
     */
    private final class DoorLockServiceConnection implements ServiceConnection {
        private DoorLockServiceManager manager;

        private DoorLockServiceConnection() {
            manager = DoorLockServiceManager.this;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Logger.verbose(Logger.Level.SYSTEM, "onServiceConnected() : name = " + name);

            // The cast to LocalBinder works only for a service bound in the same process.
            manager.mCookieService = ((CookieService.LocalBinder) service).getService();
            manager.mCookieService.setCallback(manager);

            // Outside bonded and keyless setup modes, an empty key list leaves nothing to scan
            // for, so the whole manager is stopped.
            if (!DoorLockState.isBonded() && !DoorLockState.isConnected() && manager.mMobileKeys.size() <= 0) {
                Logger.error(Logger.Level.SYSTEM, "onServiceConnected() : It has not MobileKeys!");

                stop();

                return;
            }

            Logger.debug(Logger.Level.SYSTEM, "onServiceConnected() : MobileKeys = " + manager.mMobileKeys.size());

            HashMap<String, String> map = new HashMap<>();

            for (MobileKey mobileKey : manager.mMobileKeys) {
                Logger.debug(Logger.Level.SYSTEM, mobileKey.toString());

                map.put(mobileKey.getDoorLock(), TextUtils.isEmpty(mobileKey.getName()) ? null : mobileKey.getName());
            }

            // In keyless setup mode with exactly one key, that key's lock is claimed in advance.
            // shouldConnect's ambient claim then never fires, and destroy() passes this id to the
            // service's stop.
            if (DoorLockState.isConnected() && manager.mMobileKeys.size() == 1)
                manager.mSearchDoorLockId = manager.mMobileKeys.get(0).getDoorLock();

            // The fourth argument uses a non-short-circuit OR, so it is true when idle or bonded.
            // The addresses, RSSI limit and opening flag come straight from DoorLockState.
            manager.mCookieService.start(map, DoorLockState.getAddresses(),
                    DoorLockState.getRssiLimit(), DoorLockState.isIdle() | DoorLockState.isBonded(),
                    DoorLockState.isOpening());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Runs on mHandlerThread, so every case below runs in order, apart from the service and
     * library callbacks.
     */
    private final class ServiceHandler extends Handler {
        private DoorLockServiceManager manager;

        ServiceHandler(Looper looper) {
            super(looper);

            manager = DoorLockServiceManager.this;
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            // The write timeout fired with no data received since the write, so the library is
            // told about it.
            case WHAT_EMPTY_MESSAGE:
                DoorLockApi.timeout(manager);

                break;
            // Every response is first announced through RESULT with no extras. Type two starts a
            // status poll every second. Types one and four report the door once it is open. Other
            // types drive the auto-lock setup when the chosen key has auto-lock.
            case ACTION_RESULT:
                DoorLockResponse response = (DoorLockResponse) msg.obj;
                Intent actionIntent = new Intent(Actions.RESULT);

                mLocalBroadcastManager.sendBroadcast(actionIntent);
                if (response.isTypeTwo()) {
                    mServiceHandler.sendEmptyMessageDelayed(WHAT_REQUEST_STATUS, 1000L);

                    return;
                }

                // Without braces, the first else belongs to isOpenState and the following else-if
                // belongs to isTypeOneOrFour.
                if (response.isTypeOneOrFour())
                    if (response.isOpenState()) {
                        if (mCookieService == null) {
                            Logger.error(Logger.Level.SYSTEM, "mCookieService is null");
                        } else {
                            ControlResult controlResult = new ControlResult(DoorLockState.isConnected(), response);

                            controlResult.applyScan(mConnectBle);
                            sendResult(controlResult);

                            // With auto-lock the link stays open to read the setup, and the reply
                            // comes back as type 50 below. Otherwise the service drops the link
                            // right away.
                            if (mIsConnected.get()) {
                                if (mBestMobileKey != null && mBestMobileKey.hasAutoLock()) {
                                    readSetup();
                                } else {
                                    mCookieService.disconnect(mConnectBle.getAddress());
                                }
                            }
                        }

                        // The door reached the open state, so the pending door-status timeout is
                        // cancelled.
                        mServiceHandler.removeMessages(WHAT_RECEIVE_DOOR_STATUS);
                    } else {
                        // If no open state arrives within 2000 ms, WHAT_RECEIVE_DOOR_STATUS
                        // disconnects the link.
                        mServiceHandler.sendEmptyMessageDelayed(WHAT_RECEIVE_DOOR_STATUS, 2000L);
                    }
                else if (mBestMobileKey != null && mBestMobileKey.hasAutoLock() && mIsConnected.get()) {
                    // A type 50 response with a setup is written back through setupDoorLockEx,
                    // with the key's auto-lock time in the volume field. Without a setup, an
                    // auto-close notice with -1 is broadcast.
                    if (response.getType() == 50) {
                        DoorLockSetup setup = response.getSetup();
                        if (setup != null) {
                            setup.setVolume(mBestMobileKey.getAutoLockTime());

                            setupDoorLockEx(setup);

                        } else {
                            Intent intent = new Intent(Actions.CONTROL);

                            intent.setPackage(mContext.getPackageName());
                            intent.putExtra("Extra_Package", mHashCode);
                            intent.putExtra("Extra_Id", mBestMobileKey.getDoorLock());
                            intent.putExtra("Extra_Auto_Close", true);
                            intent.putExtra("Extra_Data", -1);

                            mContext.sendBroadcast(intent);
                        }
                    } else if (response.getType() == 51) {
                        Intent intent = new Intent(Actions.CONTROL);

                        intent.setPackage(mContext.getPackageName());
                        intent.putExtra("Extra_Package", mHashCode);
                        intent.putExtra("Extra_Id", mBestMobileKey.getDoorLock());
                        if (response.isFailure()) {
                            intent.putExtra("Extra_Auto_Close", true);
                            intent.putExtra("Extra_Data", -1);
                        }else {
                            intent.putExtra("Extra_Auto_Close", true);
                            intent.putExtra("Extra_Data", mBestMobileKey.getAutoLockTime());

                            mBestMobileKey.clearAutoLock();
                        }
                        mContext.sendBroadcast(intent);

                        mCookieService.disconnect(mConnectBle.getAddress());
                    }
                }

                break;
            // WRITE is announced before writing. The service's write result becomes control result
            // 40 or 42 with the data in hex.
            case WHAT_TRANSMIT_MESSAGE:
                Intent write = new Intent(Actions.WRITE);
                mLocalBroadcastManager.sendBroadcast(write);

                byte[] data = (byte[]) msg.obj;
                boolean transmitted = mCookieService.write(mBle.getAddress(), data);
                // Result 40 means write accepted the data and 42 means it did not. Both carry the
                // hex of what was sent.
                onControlResult(new ControlResult(transmitted ? 40 : 42,
                        DoorLockApi.bytesToHex(data), mBle));

                break;
            // Polls the library once a second until WHAT_RECEIVE_DISCONNECT or destroy() removes
            // the message.
            case WHAT_REQUEST_STATUS:
                DoorLockApi.doing(manager);

                mServiceHandler.sendEmptyMessageDelayed(WHAT_REQUEST_STATUS, 1000L);

                break;
            // The door-status timeout ends the link only while a device is still set.
            case WHAT_RECEIVE_DOOR_STATUS:
                if (mBle == null) {
                    break;
                }

                Logger.error(Logger.Level.SYSTEM, "WHAT_RECEIVE_DOOR_STATUS : Timeout");

                disconnect();

                break;
            // Pending write timeouts are removed first, because any incoming data answers the last
            // write. Null data ends the link.
            case WHAT_RECEIVE_MESSAGE:
                mServiceHandler.removeMessages(WHAT_EMPTY_MESSAGE);

                byte[] rawData = (byte[]) msg.obj;

                if (rawData == null) {
                    Logger.error(Logger.Level.SYSTEM, "WHAT_RECEIVE_MESSAGE : data is null");

                    disconnect();

                    return;
                }

                if (mBle == null) {
                    Logger.error(Logger.Level.SYSTEM, "WHAT_RECEIVE_MESSAGE : mBle is null");

                    break;
                }

                Intent read = new Intent(Actions.READ);
                mLocalBroadcastManager.sendBroadcast(read);

                // The library parses the bytes. Any callback it makes that posts a message, such
                // as onResult, is handled after this message finishes.
                DoorLockApi.receive(manager, rawData);
                onControlResult(new ControlResult(45,
                        DoorLockApi.bytesToHex(rawData), mBle));

                break;
            // The flag is set only if the CONNECTED device is still known, and the app is then
            // told with status 1.
            case WHAT_RECEIVE_CONNECT:
                if (mBle == null) {
                    Logger.error(Logger.Level.SYSTEM, "WHAT_RECEIVE_CONNECT : mBle is null");

                    break;
                }

                mIsConnected.set(true);

                sendStatusBroadcast(1, true);

                break;
            // Stops status polling and the door-status timeout first, so neither fires after the
            // link is gone.
            case WHAT_RECEIVE_DISCONNECT:
                mServiceHandler.removeMessages(WHAT_REQUEST_STATUS);
                mServiceHandler.removeMessages(WHAT_RECEIVE_DOOR_STATUS);

                // An RSSI-only link reports 320 with the device and returns early. That skips
                // DoorLockApi.done, the connected cleanup and the mBle reset.
                if (mIsGetRssi.get()) {
                    mIsGetRssi.set(false);

                    ControlResult result = new ControlResult(DoorLockState.isConnected(),
                            320,
                            mBle == null ? "" : mBle.getShortName());
                    result.applyScan(mBle);
                    sendResult(result);

                    return;
                }else {
                    DoorLockApi.done();
                }

                // msg.arg1 is 0 for messages posted with sendEmptyMessage, as onStateChanged does.
                int reason = msg.arg1;

                // For a link that was connected, an error code is reported when no response
                // arrived. A response that did not reach the open state is reported as it is. Open
                // results were already sent from ACTION_RESULT, so they are not sent again.
                if (mIsConnected.get()) {
                    Logger.debug(Logger.Level.SYSTEM, "DISCONNECT : Connect, mActionResult = "
                            + (mActionResult == null ? null : mActionResult.getType()));

                    if (mActionResult == null) {
                        ControlResult result = new ControlResult(DoorLockState.isConnected(),
                                ResultCodes.getErrorCode(reason),
                                mBle.getShortName());
                        result.applyScan(mBle);

                        sendResult(result);
                    } else {
                        if (!mActionResult.isOpenState()) {
                            ControlResult result = new ControlResult(DoorLockState.isConnected(),
                                    mActionResult);
                            result.applyScan(mBle);

                            sendResult(result);
                        }

                        mActionResult = null;
                    }

                    mIsConnected.set(false);

                    sendStatusBroadcast(2, true);
                }else {
                    ControlResult result = new ControlResult(DoorLockState.isConnected(),
                            ResultCodes.getErrorCode(reason),
                            mBle == null ? "" : mBle.getShortName());
                    result.applyScan(mBle);
                    sendResult(result);
                }

                // In bonded mode the pending device and key list are cleared, so the next scan can
                // announce a device through MASTER again.
                if (DoorLockState.isBonded()) {
                    mPendingBle = null;
                    mPendingMobileKey = null;

                    mMobileKeys.clear();
                }

                // Clearing mBle ends the session. Later transmit, receive and door-status messages
                // then see no device.
                mBle = null;

                break;
            // The first four bytes hold two unsigned little-endian 16-bit values. For example,
            // bytes 34 12 78 56 give status 0x1234 (4660) and data 0x5678 (22136). Fewer than four
            // bytes make wrap throw IndexOutOfBoundsException.
            case WHAT_LOG_STATUS:
                byte[] raw = (byte[]) msg.obj;
                int status = ByteBuffer.wrap(raw, 0, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
                int logData = ByteBuffer.wrap(raw, 2, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;

                Intent logIntent = new Intent(Actions.LOG);
                logIntent.putExtra("Extra_Status", status);
                logIntent.putExtra("Extra_Data", logData);

                mLocalBroadcastManager.sendBroadcast(logIntent);

                break;
            // Plays the sample once at full left and right volume, with priority 1 and normal
            // rate. A loop value of 0 means no repeat.
            case WHAT_PLAY_SOUND:
                // The sound loaded in the constructor has the ID 1
                if (mSoundPool != null)
                    mSoundPool.play(1, 1.0F, 1.0F, 1, 0, 1.0F);

                break;
            default:
                break;
            }
        }
    }
}
