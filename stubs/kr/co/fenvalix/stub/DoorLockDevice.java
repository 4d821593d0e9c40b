/*
 * Stand-in for the door lock itself (a Bluetooth LE device), for the app's Bluetooth path under
 * Robolectric's Bluetooth shadows. It advertises "CHDL" (normal) or "CHDS" (install / settings
 * mode) and its 8-character id with flags 0x05 and a strong signal to the scans the app runs,
 * accepts the app's GATT connection, serves service 6e40ca01 (notify ca02 with its 0x2902
 * descriptor, write ca03), says hello once notifications are on and answers each command frame of
 * DoorLockLibrary with the result layout DoorLockResponse parses, keeping its own state: code
 * books, user codes, program code, setup bytes, period length and start, card slots.
 *
 * A test or the start sets up a lock with new DoorLockDevice("AB12CD34").advertise() (setupMode
 * for install / settings), and may hold a key on it with installCodeBook(name), whose access code
 * "serial:name:code" is what the app stores; leave() takes it out of reach.
 */
package kr.co.fenvalix.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.BitSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kr.co.fenvalix.api.DoorLockApi;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class DoorLockDevice {
    // Frames from the lock: hello, a result (header length, header, body), the answer to a ping.
    static final byte HELLO = 'H', RESULT = 'R', PONG = 'P';
    // Frames to the lock: an op byte and its fields.
    static final byte OPEN = 'o', OPEN_GUEST = 'g', SESSION = 'a', PING = 'z', BYE = 'x',
            PERIOD_READ = 'p', PERIOD_WRITE = 'q', CODEBOOK_LIST = 'c', CODEBOOK_DELETE = 'd',
            CODEBOOK_INSTALL = 'i', SETUP_READ = 's', SETUP_WRITE = 't', USERCODE_LIST = 'u',
            USERCODE = 'v', PROGRAM_CODE = 'r', CARD_READ = 'k', CARD_WRITE = 'l';

    static final UUID SERVICE = UUID.fromString("6e40ca01-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID NOTIFY = UUID.fromString("6e40ca02-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID WRITE = UUID.fromString("6e40ca03-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int RSSI = -55, CODE_BOOKS = 8, USER_CODES = 6, CARD_SLOTS = 20;

    private final String id;
    private final String address;
    private final byte[] secret = new byte[16];
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "door-lock");
        t.setDaemon(true);
        return t;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean setupMode;
    private volatile boolean advertising;
    private boolean scanPosted;
    private ScheduledFuture<?> beacon;
    private BluetoothDevice device;
    private Link link;

    // The lock's own state.
    private final String[] books = new String[CODE_BOOKS];
    private final String[] bookNames = new String[CODE_BOOKS];
    private int installs;
    private final String[] userCodes = new String[USER_CODES];
    private String programCode = "1234";
    /** Lock delay, LED, buzzer, auto-lock, guest mode, volume. */
    private final byte[] setup = {10, 1, 1, 0, 0, 3};
    private int periodLength, periodStart;
    private final BitSet cards = new BitSet();

    public DoorLockDevice(String id) {
        this.id = id;
        new SecureRandom().nextBytes(secret);
        byte[] hash = digest(id);
        address = String.format("D0:0D:%02X:%02X:%02X:%02X", hash[0], hash[1], hash[2], hash[3]);
    }

    /** Install / settings mode ("CHDS") or normal mode ("CHDL"). */
    public synchronized DoorLockDevice setupMode(boolean on) {
        setupMode = on;
        if (device != null) shadowOf(device).setName(name());
        return this;
    }

    private String name() {
        return (setupMode ? "CHDS" : "CHDL") + id;
    }

    /** Comes into reach: the phone's Bluetooth is on and the lock advertises until connected. */
    public synchronized DoorLockDevice advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name());
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        advertising = true;
        if (beacon == null) beacon = radio.scheduleWithFixedDelay(this::beacon, 0, 100, TimeUnit.MILLISECONDS);
        return this;
    }

    /** Goes out of reach: no more advertising, and a connection drops. */
    public synchronized void leave() {
        advertising = false;
        if (beacon != null) beacon.cancel(false);
        beacon = null;
        radio.execute(this::drop);
    }

    /** Holds a new code book and gives its access code "serial:name:code", or null when full. */
    public synchronized String installCodeBook(String name) {
        for (int slot = 0; slot < CODE_BOOKS; slot++) {
            if (books[slot] != null) continue;
            installs++;
            byte[] serial = {(byte) slot, (byte) installs, (byte) (installs >> 8),
                    digest(DoorLockApi.bytesToHex(secret), String.valueOf(installs))[0]};
            books[slot] = DoorLockApi.bytesToHex(serial);
            bookNames[slot] = name == null ? "" : name;
            return books[slot] + ":" + bookNames[slot] + ":" + keyCode(books[slot]);
        }
        return null;
    }

    /** A card held to the lock in its enrolment mode takes the slot (1-based). */
    public synchronized void enrolCard(int slot) {
        cards.set(slot - 1);
    }

    private String keyCode(String serial) {
        return DoorLockApi.bytesToHex(Arrays.copyOf(digest(DoorLockApi.bytesToHex(secret), serial), 16));
    }

    // Advertising: every 100 ms while in reach and not connected, the scans running on the phone
    // get the advertisement on the main thread, as Android delivers them.
    private void beacon() {
        synchronized (this) {
            if (!advertising || linked() || scanPosted) return;
            scanPosted = true;
        }
        main.post(() -> {
            synchronized (this) {
                scanPosted = false;
            }
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (!advertising || scanner == null) return;
            ByteArrayOutputStream ad = new ByteArrayOutputStream();
            byte[] name = name().getBytes(StandardCharsets.US_ASCII);
            ad.write(2);
            ad.write(0x01);
            ad.write(0x05);
            ad.write(name.length + 1);
            ad.write(0x09);
            ad.write(name, 0, name.length);
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), RSSI,
                    SystemClock.elapsedRealtimeNanos());
            // Every running scan gets the result, whatever filters it set, where Android delivers
            // only results that match them.
            for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        });
    }

    // The app calls connectGatt: the lock serves its service and, if in reach, connects.
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Link next = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(next);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        next.notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        next.notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(next.notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(next.notify);
        shadow.setRssi(RSSI);
        radio.schedule(() -> {
            synchronized (this) {
                if (!advertising || linked() || shadow.isClosed()) return;
                link = next;
            }
            shadow.notifyConnection(address);
        }, 20, TimeUnit.MILLISECONDS);
    }

    /** Whether a connection is up; one that the app has closed is over. */
    private boolean linked() {
        if (link != null && shadowOf(link.gatt).isClosed()) link = null;
        return link != null;
    }

    private void drop() {
        Link current;
        synchronized (this) {
            current = link;
        }
        if (current != null) shadowOf(current.gatt).notifyDisconnection(address);
    }

    private void send(Link to, byte[] frame) {
        synchronized (this) {
            if (link != to || !to.notifying) return;
        }
        to.notify.setValue(frame);
        to.app.onCharacteristicChanged(to.gatt, to.notify, frame);
    }

    /** One connection: forwards the GATT events to the app and reacts to its writes. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        BluetoothGattCharacteristic notify;
        volatile boolean notifying;
        boolean session;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (DoorLockDevice.this) {
                    if (link == this) link = null;
                }
                // As on a phone, the disconnect is reported a moment later on another thread, and
                // not at all once the app has closed the connection.
                radio.schedule(() -> {
                    if (!shadowOf(g).isClosed()) app.onConnectionStateChange(g, status, newState);
                }, 20, TimeUnit.MILLISECONDS);
                return;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (CCCD.equals(descriptor.getUuid())
                    && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying = true;
                byte[] hello = ByteBuffer.allocate(10).put(HELLO).put(id.getBytes(StandardCharsets.US_ASCII))
                        .put((byte) (setupMode ? 'S' : 'L')).array();
                radio.schedule(() -> send(this, hello), 20, TimeUnit.MILLISECONDS);
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (WRITE.equals(characteristic.getUuid())) {
                byte[] command = characteristic.getValue().clone();
                radio.schedule(() -> {
                    if (command.length > 0 && command[0] == BYE) drop();
                    else send(this, answer(this, command));
                }, 10, TimeUnit.MILLISECONDS);
            }
            app.onCharacteristicWrite(g, characteristic, status);
        }
    }

    // ---- Commands and answers ----

    private synchronized byte[] answer(Link from, byte[] command) {
        ByteBuffer in = ByteBuffer.wrap(command).order(ByteOrder.LITTLE_ENDIAN);
        byte op = in.hasRemaining() ? in.get() : 0;
        if (op == PING) return new byte[] {PONG};
        if (op == OPEN) return open(1, in, false);
        if (op == OPEN_GUEST) return open(4, in, true);
        if (op == SESSION) {
            String code = text(in);
            from.session = setupMode && (code.isEmpty() || holds(code));
            return control(2, from.session ? 'S' : 'K', 'C');
        }
        if (!from.session) return result(header(255, id, op, 'F'), null);
        switch (op) {
            case PERIOD_READ:
                return period(129, 'S');
            case PERIOD_WRITE: {
                int length = in.getInt(), start = in.getInt();
                boolean ok = length == 4 || length == 6 || length == 8;
                if (ok) {
                    periodLength = length;
                    periodStart = start;
                }
                return period(130, ok ? 'S' : 'F');
            }
            case CODEBOOK_LIST: {
                ByteBuffer body = ByteBuffer.allocate(CODE_BOOKS * 16);
                for (int slot = 0; slot < CODE_BOOKS; slot++) {
                    if (books[slot] == null) continue;
                    body.position(slot * 16);
                    body.put(DoorLockApi.hexToBytes(books[slot]));
                    byte[] name = bookNames[slot].getBytes(StandardCharsets.US_ASCII);
                    body.put(name, 0, Math.min(12, name.length));
                }
                return result(header(19, id, CODE_BOOKS), body.array());
            }
            case CODEBOOK_DELETE: {
                byte[] serial = new byte[4];
                in.get(serial, 0, Math.min(4, in.remaining()));
                int slot = Arrays.asList(books).indexOf(DoorLockApi.bytesToHex(serial));
                if (slot >= 0) books[slot] = null;
                return result(header(18, id, slot >= 0 ? 'S' : 'F', serial[0], serial[1], serial[2], serial[3]), null);
            }
            case CODEBOOK_INSTALL: {
                String access = installCodeBook(text(in));
                return result(header(17, id, access == null ? 'M' : 'S'),
                        access == null ? null : access.getBytes(StandardCharsets.US_ASCII));
            }
            case SETUP_READ:
                return result(header(50, id, 'S', setup[0], setup[1], setup[2], setup[3], setup[4], setup[5]), null);
            case SETUP_WRITE:
                in.get(setup, 0, Math.min(setup.length, in.remaining()));
                return result(header(51, id, 'S'), null);
            case USERCODE_LIST: {
                ByteBuffer body = ByteBuffer.allocate((USER_CODES + 1) * 13);
                int count = 0;
                for (int i = 0; i <= USER_CODES; i++) {
                    String code = i < USER_CODES ? userCodes[i] : programCode;
                    byte[] b = code == null ? new byte[0] : code.getBytes(StandardCharsets.US_ASCII);
                    if (i < USER_CODES && code != null) count++;
                    body.position(i * 13);
                    body.put((byte) b.length).put(b);
                }
                return result(header(56, id, 'S', count), body.array());
            }
            case USERCODE: {
                boolean enrol = in.get() != 0;
                String code = text(in);
                int slot = Arrays.asList(userCodes).indexOf(enrol ? null : code);
                char status = slot < 0 ? (enrol ? 'M' : 'F') : 'S';
                if (enrol && (!valid(code) || code.equals(programCode) || Arrays.asList(userCodes).contains(code))) status = 'F';
                if (status == 'S') userCodes[slot] = enrol ? code : null;
                return result(header(enrol ? 69 : 70, id, status), null);
            }
            case PROGRAM_CODE: {
                String code = text(in);
                boolean ok = valid(code) && !Arrays.asList(userCodes).contains(code);
                if (ok) programCode = code;
                return result(header(72, id, ok ? 'S' : 'F'), null);
            }
            case CARD_READ:
                return cards(145);
            case CARD_WRITE: {
                byte[] bits = new byte[in.remaining()];
                in.get(bits);
                // The phone can only take cards off; enrolling one needs the card at the lock.
                cards.and(BitSet.valueOf(bits));
                return cards(146);
            }
            default:
                return result(header(255, id, op, 'F'), null);
        }
    }

    private byte[] open(int type, ByteBuffer in, boolean guest) {
        String code = text(in);
        char status = setupMode ? 'F' : guest ? checkGuest(code) : holds(code) ? 'S' : 'K';
        return control(type, status, status == 'S' ? 'O' : 'C');
    }

    private boolean holds(String code) {
        for (String serial : books) if (serial != null && keyCode(serial).equals(code)) return true;
        return false;
    }

    private char checkGuest(String code) {
        if (!code.matches("[0-9A-F]{34}")) return 'K';
        long start = Long.parseLong(code.substring(0, 8), 16), expire = Long.parseLong(code.substring(8, 16), 16);
        byte flag = (byte) Integer.parseInt(code.substring(16, 18), 16);
        for (String serial : books) {
            if (serial != null && guestCode(keyCode(serial), flag, start, expire).equals(code)) {
                long now = System.currentTimeMillis() / 1000;
                return now >= start && now <= expire ? 'S' : 'E';
            }
        }
        return 'K';
    }

    private static boolean valid(String code) {
        return code.matches("[0-9]{4,10}");
    }

    private byte[] control(int type, char status, char door) {
        int now = (int) (System.currentTimeMillis() / 1000);
        return result(header(type, id, status, door, door, 1, 5, 90, 0,
                now & 0xFF, (now >> 8) & 0xFF, (now >> 16) & 0xFF, now >>> 24), null);
    }

    private byte[] period(int type, char status) {
        return result(header(type, id, status, periodLength, periodStart & 0xFF, (periodStart >> 8) & 0xFF,
                (periodStart >> 16) & 0xFF, periodStart >>> 24), null);
    }

    private byte[] cards(int type) {
        byte[] bits = Arrays.copyOf(cards.toByteArray(), (CARD_SLOTS + 7) / 8);
        return result(header(type, id, 'S', CARD_SLOTS), bits);
    }

    private static String text(ByteBuffer in) {
        if (!in.hasRemaining()) return "";
        byte[] b = new byte[Math.min(in.get() & 0xFF, in.remaining())];
        in.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    // ---- Frames, shared with DoorLockLibrary ----

    static byte[] frame(byte op, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(op);
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /** Type (int32 LE), the 8-character serial, then the type's fields from byte 12. */
    static byte[] header(int type, String serial, int... fields) {
        ByteBuffer b = ByteBuffer.allocate(12 + fields.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(type).put(Arrays.copyOf(serial.getBytes(StandardCharsets.US_ASCII), 8));
        for (int f : fields) b.put((byte) f);
        return b.array();
    }

    private static byte[] result(byte[] header, byte[] body) {
        return frame(RESULT, new byte[] {(byte) header.length}, header, body == null ? new byte[0] : body);
    }

    static byte[] digest(String... parts) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (String part : parts) sha.update((String.valueOf(part) + '\n').getBytes(StandardCharsets.UTF_8));
            return sha.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String guestCode(String familyCode, byte flag, long start, long expire) {
        String fields = String.format("%08X%08X%02X", start, expire, flag & 0xFF);
        return fields + DoorLockApi.bytesToHex(Arrays.copyOf(digest(familyCode, fields), 8));
    }
}
