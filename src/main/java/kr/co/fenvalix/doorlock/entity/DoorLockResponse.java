/*
 * Decodes one reply from the lock: a fixed-layout header plus an optional body, read into fields
 * according to the little-endian type integer in the first four bytes. Each type branch reads only
 * its own offsets, so fields belonging to other types stay 0 or null and a caller must check
 * getType before trusting a getter. Multi-byte numbers are little-endian and timestamps are
 * seconds scaled to milliseconds. ControlResult and ResultCodes read the status, door-control,
 * lock-state and type values exposed here.
 */
package kr.co.fenvalix.doorlock.entity;

import android.util.SparseBooleanArray;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.Locale;

import kr.co.fenvalix.api.DoorLockApi;
import kr.co.fenvalix.doorlock.Logger;

@SuppressWarnings("unused")
public class DoorLockResponse {
    private int type;
    private int status;
    private int subCode;
    private int param;
    private int mode;
    private int doorControl;
    private int lockState;
    private int scanCount;
    private int batteryLevel;
    private int temperatureLevel;
    private long counter;
    private int flags;
    private int bitCount;
    private String serial;
    private String firmwareVersion;
    private String lockSerial;
    private String accessCode;
    private String errorText;
    private Date rtcTime;
    private ArrayList<String> codes;
    private ArrayList<DoorLockLog> logs;
    private SparseBooleanArray slotFlags;
    private DoorLockSetup setup;

    /**
     * The header must hold at least 12 bytes for the serial copy or ByteBuffer.put throws;
     * type-specific branches need more, for example 23 bytes for types 1, 2 and 4 and 21 for type
     * 33.
     */
    public DoorLockResponse(byte[] header, byte[] body) {
        type = ByteBuffer.wrap(header, 0, 4).order(ByteOrder.LITTLE_ENDIAN)
                .asIntBuffer().get();

        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.put(header, 4, 8);
        // Header bytes 4 to 11 become the serial using the platform default charset, with no
        // trimming of padding.
        serial = new String(buffer.array());
        Logger.debug(Logger.Level.SYSTEM, "Type = " + type + ", Serial = " + serial);

        switch(type) {
            case 1:
            case 2:
            case 4:
                // Masking with 0xFF keeps byte values above 0x7F positive, which status
                // comparisons such as isRejected depend on.
                status = 0xFF & header[12];
                doorControl = 0xFF & header[13];
                lockState = 0xFF & header[14];
                // Major and minor come from signed bytes, so bytes 1 and 5 give "1.05".
                firmwareVersion = String.format(Locale.US, "%d.%02d", header[15], header[16]);
                scanCount = header[17];

                errorText = DoorLockApi.byteToHex(header[18]);
                // A little-endian int of seconds multiplied by 1000L; the long multiplier keeps
                // the product from overflowing int.
                rtcTime = new Date(ByteBuffer.wrap(header, 19, 4).
                    order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L);
                break;

            case 19:
                codes = new ArrayList<>();
                
                if(body != null && body.length > 0) {
                    int count = header[12];
                    ByteBuffer code = ByteBuffer.allocate(4);
                    code.order(ByteOrder.LITTLE_ENDIAN);

                    // Each code occupies a 16-byte slot and only its first 4 bytes are read. With
                    // count 3 and a 40-byte body the reads start at 0, 16 and 32, and 32 + 4 = 36
                    // fits; a 34-byte body would stop after two slots.
                    for(int i = 0; i < count && (i << 4) + 4 <= body.length; i ++) {
                        code.put(body, i << 4, 4);
                        String item = DoorLockApi.bytesToHex(code.array());
                        // Slots whose four bytes are all zero are skipped, so codes can hold fewer
                        // entries than count.
                        if(!item.equalsIgnoreCase("00000000")) {
                            codes.add(item);
                        }

                        ((Buffer) code).clear();
                    }
                }
                break;
                
            case 17:
                status = header[12] & 0xFF;
                ByteBuffer serialBuffer = ByteBuffer.allocate(8);
                // The lock serial is taken from header bytes 4 to 11, and the whole body becomes
                // the access code.
                serialBuffer.put(header, 4, 8);
                lockSerial = new String(serialBuffer.array());
                if(body != null && body.length > 0) {
                    accessCode = new String(body);
                    Logger.verbose(Logger.Level.SYSTEM, "Code length = " + accessCode.length());
                }
                break;
                
            case 18:
                status = header[12] & 0xFF;
                ByteBuffer code = ByteBuffer.allocate(4);
                code.put(header, 13, 4);
                // The serial for this type is the hex text of header bytes 13 to 16, not the
                // 8-byte text read for the generic serial.
                lockSerial = DoorLockApi.bytesToHex(code.array());
                Logger.verbose(Logger.Level.SYSTEM, "Code Serial = " + lockSerial);
                break;

            case 33:
                // This type keeps its status at byte 20, after three 16-bit counters at bytes 12,
                // 14 and 16, and logs are built only when that status is 'S'.
                status = header[20] & 0xFF;
                if(status == 'S') {
                    logs = new ArrayList<>();

                    if (body != null && body.length > 0) {
                        int logCount = 0xFFFF & ByteBuffer.wrap(header, 12, 2).
                                order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get();
                        int logMaxCount = 0xFFFF & ByteBuffer.wrap(header, 14, 2).
                                order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get();
                        int logCurrentCount = 0xFFFF & ByteBuffer.wrap(header, 16, 2).
                                order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get();

                        int order;

                        // Each record is 48 bytes: a 16-bit order at 0, a type byte at 2, a
                        // seconds timestamp at 4 and 40 bytes of text at 8. The loop stops at
                        // logCount records or when the next full record would pass the body's end.
                        for (int i = 0; i < logCount && (i + 1) * 48 <= body.length; i++) {
                            int offset = i * 48;
                            order = 0xFFFF & ByteBuffer.wrap(body, offset, 2).
                                    order(ByteOrder.LITTLE_ENDIAN).getShort();

                            // Orders below the header value at byte 14 get 0xFFFF added to their
                            // sort key, so they sort after nothing smaller: with that value 100,
                            // order 5 becomes 65540 and sorts ahead of order 200, while the raw
                            // order stays as the index.
                            logs.add(new DoorLockLog((order < logMaxCount ? order + 0xFFFF : order),
                                    order, body[offset + 2],
                                    new Date(ByteBuffer.wrap(body, offset + 4, 4).
                                            order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L),
                                    new String(body, offset + 8, 0x28)));
                        }

                        Logger.debug(Logger.Level.SYSTEM, "Log Size = " +
                                logCount + ", Start = " + logMaxCount + ", End = " + logCurrentCount);
                    }
                }
                break;

            case 56:
                codes = new ArrayList<>();

                // Up to seven 13-byte slots, each a length byte followed by that many text bytes.
                // With a 26-byte body and a first length of 4, slot 0 gives bytes 1 to 4, slot 1
                // starts at 13, and slot 2 at 26 stops the loop. A negative length or a slot that
                // runs past the body also ends it.
                for(int i = 0; i < 7; i++) {
                    int offset = i * 13;
                    if(body == null || offset + 1 > body.length) {
                        break;
                    }
                    int length = body[offset];
                    if(length < 0 || offset + 1 + length > body.length) {
                        break;
                    }
                    codes.add(new String(body, offset + 1, length));
                }
                // falls through

            case 97:
                // Reached directly for type 97 and by fall-through from type 56, so both get
                // status and subCode from bytes 12 and 13.
                status = 0xFF & header[12];
                subCode = 0xFF & header[13];
                break;

            case 255:
                status = 0xFF & header[13];
                break;

            case 51:
            case 65:
            case 66:
            case 69:
            case 70:
            case 72:
            case 81:
            case 82:
            case 84:
            case 98:
                // These types keep the byte unmasked, so status values above 0x7F come out
                // negative here.
                status = header[12];
                break;
                
            case 113:
                status = header[12] & 0xFF;
                mode = header[13] & 0xFF;
                // Signed little-endian int from bytes 14 to 17.
                param = ByteBuffer.wrap(header, 14, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                break;
                
            case 114:
            case 116:
                status = header[12] & 0xFF;
                break;
                
            case 145:
            case 146:
                status = header[12] & 0xFF;
                bitCount = header[13] & 0xFF;

                if(status == 'S') {
                    slotFlags = new SparseBooleanArray();

                    if(body != null && body.length > 0) {
                        // BitSet.valueOf numbers bits from the least significant bit of the first
                        // byte, so bit 0 is body[0] & 1. Set bits map to 1-based keys, with bit 0
                        // as slot 1, and only set bits are stored; keys arrive in increasing
                        // order, as append expects.
                        BitSet bits = BitSet.valueOf(body);
                        for (int i = 0; i < bitCount; i++) {
                            if (bits.get(i)) {
                                slotFlags.append(i + 1, true);
                            }
                        }
                    }
                }
                break;
                
            case 129:
            case 130:
                status = header[12] & 0xFF;
                flags = header[13] & 0xFF;
                // The int is sign-extended into the long, so a top bit of 1 yields a negative
                // counter.
                counter = ByteBuffer.wrap(header, 14, 4).
                        order(ByteOrder.LITTLE_ENDIAN).getInt();
                break;

            case 148:
                status = header[12] & 0xFF;
                // Byte 13 is not read for this type; battery and temperature sit at 14 and 15.
                batteryLevel = header[14] & 0xFF;
                temperatureLevel = header[15] & 0xFF;
                break;

            case 50:
                status = header[12] & 0xFF;
                if(status == 'S') {
                    // Setup values are read only when status is 'S'; otherwise getSetup returns
                    // null. Lock delay and volume come from signed bytes.
                    setup = new DoorLockSetup();
                    setup.setLockDelay(header[13]);
                    setup.setLedEnabled(header[14] != 0);
                    setup.setBuzzerEnabled(header[15] != 0);
                    setup.setAutoLock(header[16] != 0);
                    setup.setGuestMode(header[17] != 0);
                    setup.setVolume(header[18]);
                }
                else {
                    setup = null;
                }
                break;

            default:
                // Any type not listed still gets a masked status from byte 12, so the header needs
                // at least 13 bytes.
                status = header[12] & 0xFF;
                break;
        }
    }

    public int getType() {
        return type;
    }

    public boolean isTypeTwo() {
        return type == 2;
    }

    public boolean isTypeOneOrFour() {
        return type == 1 ||
                type == 4;
    }

    public boolean isTypeFour() {
        return type == 4;
    }

    public int getStatus() {
        return status;
    }

    public int getDoorControl() {
        return doorControl;
    }

    public int getLockState() {
        return lockState;
    }

    public int getScanCount() {
        return scanCount;
    }

    public int getFlags() {
        return flags;
    }

    public long getCounter() {
        return counter;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getSerial() {
        return serial;
    }

    public String getLockSerial() {
        return lockSerial;
    }

    public ArrayList<String> getCodes() {
        return codes;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public boolean isOpenState() {
        // Requires status 'S' with the door-control byte equal to either 'O' or 'C'.
        return status == 'S' && (doorControl == 'O' || doorControl == 'C');
    }

    public boolean isFailure() {
        // Only 'S' and 's' count as non-failure; any other status, including 0 on types that never
        // set it, is a failure.
        return status != 'S' && status != 's';
    }

    public boolean isRejected() {
        // The three characters are code points above 0x7F, so they can only match a status read
        // through a 0xFF mask.
        return status == 'Á' || status == 'ä' || status == 'è';
    }

    public Date getRtcTime() {
        return rtcTime;
    }

    public String getErrorText() {
        return errorText;
    }

    public DoorLockSetup getSetup() {
        return setup;
    }

    public int getBitCount() {
        return bitCount;
    }

    public SparseBooleanArray getSlotFlags() {
        return slotFlags;
    }
}
