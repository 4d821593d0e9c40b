/*
 * Stand-in for the door-lock native library (System.loadLibrary("DoorLock")) behind the native
 * methods of kr.co.fenvalix.api.DoorLockApi, as a Robolectric shadow (the package is instrumented
 * and the shadow registered in robolectric.properties; Robolectric makes loadLibrary a no-op).
 * Only the natives the code calls. Commands go to the lock through the callback's writeData in
 * the plain frames of DoorLockDevice; its answers come back through receive() and are handed on
 * with onResult(header, body) in the layout DoorLockResponse parses. periodkey and guestkey compute
 * their codes from their inputs.
 */
package kr.co.fenvalix.stub;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import kr.co.fenvalix.api.DoorLockApi;
import kr.co.fenvalix.api.DoorLockApiCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DoorLockApi.class)
public class DoorLockLibrary {
    /** Milliseconds the caller waits for an answer before timeout() is called. */
    static final long ANSWER_TIMEOUT = 10000;

    /** The first command of a session, sent when the lock says hello. */
    private static byte[] pending;
    private static String lockId = "00000000";

    private static void send(Object script, long timeout, byte op, byte[]... parts) {
        ((DoorLockApiCallback) script).writeData(DoorLockDevice.frame(op, parts), timeout);
    }

    private static void send(Object script, byte op, byte[]... parts) {
        send(script, ANSWER_TIMEOUT, op, parts);
    }

    private static byte[] text(String s) {
        byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
        byte[] out = Arrays.copyOf(new byte[] {(byte) b.length}, b.length + 1);
        System.arraycopy(b, 0, out, 1, b.length);
        return out;
    }

    private static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values) b.putInt(v);
        return b.array();
    }

    private static byte[] flags(boolean... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) (values[i] ? 1 : 0);
        return out;
    }

    @Implementation
    protected static void use(Object script, int index, String usercode, String devicedata, short period, String command) {
        // 0xa1 opens with a family key, 0xa2 starts an install / settings session.
        pending = DoorLockDevice.frame(index == 0xa1 ? DoorLockDevice.OPEN : DoorLockDevice.SESSION, text(devicedata));
    }

    @Implementation
    protected static void useguest(Object script, String name, String command) {
        pending = DoorLockDevice.frame(DoorLockDevice.OPEN_GUEST, text(command));
    }

    @Implementation
    protected static void receive(Object script, byte[] value) {
        if (value == null || value.length == 0) return;
        if (value[0] == DoorLockDevice.HELLO) {
            lockId = new String(value, 1, 8, StandardCharsets.US_ASCII);
            if (pending != null) {
                ((DoorLockApiCallback) script).writeData(pending, ANSWER_TIMEOUT);
                pending = null;
            }
        } else if (value[0] == DoorLockDevice.RESULT) {
            int headerLength = value[1] & 0xFF;
            ((DoorLockApiCallback) script).onResult(Arrays.copyOfRange(value, 2, 2 + headerLength),
                    Arrays.copyOfRange(value, 2 + headerLength, value.length));
        }
    }

    /** No answer in time: a general error (255) with status 'T'. */
    @Implementation
    protected static void timeout(Object script) {
        ((DoorLockApiCallback) script).onResult(DoorLockDevice.header(255, lockId, 0, 'T'), new byte[0]);
    }

    /** The status poll keeps the link busy; the lock's answer carries no result. */
    @Implementation
    protected static void doing(Object script) {
        send(script, 0, DoorLockDevice.PING);
    }

    @Implementation
    protected static void done() {
        pending = null;
    }

    @Implementation
    protected static void disconnect(Object script) {
        send(script, 0, DoorLockDevice.BYE);
    }

    @Implementation
    protected static void periodread(Object script) {
        send(script, DoorLockDevice.PERIOD_READ);
    }

    @Implementation
    protected static void periodwrite(Object script, int index, long validity) {
        send(script, DoorLockDevice.PERIOD_WRITE, ints(index, (int) validity));
    }

    @Implementation
    protected static void codebooklist(Object script) {
        send(script, DoorLockDevice.CODEBOOK_LIST);
    }

    @Implementation
    protected static void codebookdelete(Object script, byte[] index) {
        send(script, DoorLockDevice.CODEBOOK_DELETE, index == null ? new byte[0] : index);
    }

    @Implementation
    protected static void codebookinstall(Object script, String codebook, String productid) {
        send(script, DoorLockDevice.CODEBOOK_INSTALL, text(codebook), text(productid));
    }

    @Implementation
    protected static void setupread(Object script) {
        send(script, DoorLockDevice.SETUP_READ);
    }

    @Implementation
    protected static void setupdoorlock(Object script, int autoLockTime, boolean noLock, boolean alwaysLock, boolean dfu, boolean backSpaceClear) {
        send(script, DoorLockDevice.SETUP_WRITE, new byte[] {(byte) autoLockTime}, flags(noLock, alwaysLock, dfu, backSpaceClear));
    }

    @Implementation
    protected static void setupdoorlockex(Object script, int autoLockTime, boolean noLock, boolean alwaysLock, boolean dfu, boolean backSpaceClear, int guestValidThreshold) {
        send(script, DoorLockDevice.SETUP_WRITE, new byte[] {(byte) autoLockTime}, flags(noLock, alwaysLock, dfu, backSpaceClear),
                new byte[] {(byte) guestValidThreshold});
    }

    @Implementation
    protected static void setupcardread(Object script) {
        send(script, DoorLockDevice.CARD_READ);
    }

    @Implementation
    protected static void setupcardwrite(Object script, int timeout, byte[] interfaces) {
        send(script, DoorLockDevice.CARD_WRITE, interfaces);
    }

    @Implementation
    protected static void usercodelist(Object script) {
        send(script, DoorLockDevice.USERCODE_LIST);
    }

    @Implementation
    protected static void usercode(Object script, boolean enrol, String usercode) {
        send(script, DoorLockDevice.USERCODE, flags(enrol), text(usercode));
    }

    @Implementation
    protected static void programcode(Object script, String command) {
        send(script, DoorLockDevice.PROGRAM_CODE, text(command));
    }

    /**
     * A period or one-time code of index digits (6 when the length is not set) from the key and
     * the minute of the start and of the end (0 for a one-time code).
     */
    @Implementation
    protected static String periodkey(String key, int index, long method, long product) {
        int digits = index > 0 ? index : 6;
        byte[] hash = DoorLockDevice.digest(key, Long.toString(method / 60000), Long.toString(product / 60000));
        long value = ByteBuffer.wrap(hash).getLong() & Long.MAX_VALUE;
        String code = Long.toString(value % (long) Math.pow(10, digits));
        StringBuilder padded = new StringBuilder();
        for (int i = code.length(); i < digits; i++) padded.append('0');
        return padded.append(code).toString();
    }

    /**
     * A guest code for the family key code device, valid from start to expire: both times (in
     * seconds) and the flag in hex, then a check computed from all of them with the family code,
     * which the lock verifies against the code books it holds. The code is made for the lock whose
     * public key is given: without one there is none.
     */
    @Implementation
    protected static String guestkey(String device, String key, byte guest, long start, long expire) {
        if (key == null || key.isEmpty()) return "";
        return DoorLockDevice.guestCode(device, guest, start / 1000, expire / 1000);
    }
}
