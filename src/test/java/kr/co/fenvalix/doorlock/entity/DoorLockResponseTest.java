/*
 * Builds raw lock answers and checks what DoorLockResponse reads from each layout and what
 * ControlResult derives from the control types. Each answer is a 12-byte header with a
 * little-endian type and an 8-character serial, followed by type-specific bytes, plus an optional
 * body array. The layouts covered are the control answers 1, 2 and 4, the code book 17 to 19, the
 * setup 50 and 51, the user codes 56, the period 129 and 130, the card slots 145 and 146, and the
 * general error 255.
 */
package kr.co.fenvalix.doorlock.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.SparseBooleanArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The result layouts the lock answers with, and the control results they lead to. */
@RunWith(RobolectricTestRunner.class)
public class DoorLockResponseTest {

    /** Header: type (int32 LE), 8-character serial, then the given bytes from offset 12. */
    private static byte[] header(int type, int... rest) {
        // Little-endian order writes type 129 as the bytes 0x81 0 0 0, ahead of the 8 serial
        // bytes.
        ByteBuffer b = ByteBuffer.allocate(12 + rest.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(type).put("AB12CD34".getBytes(StandardCharsets.US_ASCII));
        // Each int keeps only its low byte, so 0xAB and 0xE8 go in as single bytes and -3 goes in
        // as 0xFD.
        for (int v : rest) b.put((byte) v);
        return b.array();
    }

    /** Type 1/2/4: status, door control, lock state, firmware 1.05, scan count 7, error 0xAB, rtc. */
    private static DoorLockResponse control(int type, char status, char door) {
        // The offsets are: status at byte 12, door at 13, 'L' at 14, firmware bytes 1 and 5 at 15
        // and 16, count at 17 and error at 18. The rtc bytes E8 03 00 00, read little-endian, give
        // 1000, which the test expects as 1000 seconds (1,000,000 ms).
        return new DoorLockResponse(header(type, status, door, 'L', 1, 5, 7, 0xAB, 0xE8, 0x03, 0, 0), null);
    }

    @Test
    public void controlTypesReadStatusDoorAndRtc() {
        DoorLockResponse open = control(1, 'S', 'O');
        assertEquals("AB12CD34", open.getSerial());
        assertTrue(open.isOpenState());
        assertTrue(open.isTypeOneOrFour());
        assertEquals("1.05", open.getFirmwareVersion());
        assertEquals(7, open.getScanCount());
        assertEquals("AB", open.getErrorText());
        assertEquals(1000L * 1000L, open.getRtcTime().getTime());

        // With type 4, door 'C' also counts as open; a door letter other than 'O' or 'C', or a
        // status other than 'S', does not.
        assertTrue(control(4, 'S', 'C').isOpenState());
        assertFalse(control(1, 'S', 'X').isOpenState());
        assertFalse(control(1, 'F', 'O').isOpenState());
        // Type 2 forms its own group and falls outside isTypeOneOrFour.
        assertTrue(control(2, 'S', 'O').isTypeTwo());
        assertFalse(control(2, 'S', 'O').isTypeOneOrFour());
    }

    @Test
    public void controlResultCodesFollowStatusAndDoor() {
        // ControlResult's getDoorControl returns byte 14 ('L'), not the door byte at 13. The same
        // S/O bytes give 300 but not succeeded for type 1, while type 4 succeeds; type 4 with door
        // 'C' gives 302.
        ControlResult family = new ControlResult(false, control(1, 'S', 'O'));
        assertEquals(300, family.getResult());
        assertFalse(family.isSucceeded());
        assertEquals('L', family.getDoorControl());
        assertEquals("AB12CD34", family.getSerial());

        ControlResult guest = new ControlResult(false, control(4, 'S', 'O'));
        assertTrue(guest.isSucceeded());
        assertEquals(302, new ControlResult(false, control(4, 'S', 'C')).getResult());

        // Each status letter is paired with its expected code: 'R' gives 313 and an unknown 'x'
        // gives 315. The letter is also the assertion message, so a failure names it. Lower-case
        // 's' has its own code, 306.
        char[] letters = {'s', 'R', 'T', 'F', 'E', 'B', 'K', 'M', 'O', 'x'};
        int[] codes = {306, 313, 312, 310, 307, 308, 314, 311, 309, 315};
        for (int i = 0; i < letters.length; i++) {
            assertEquals(String.valueOf(letters[i]), codes[i],
                    new ControlResult(false, control(1, letters[i], 'O')).getResult());
        }
    }

    @Test
    public void failureAndRejection() {
        assertFalse(control(1, 'S', 'O').isFailure());
        // Lower-case 's' is not a failure, although its control code differs from that of 'S'.
        assertFalse(control(1, 's', 'O').isFailure());
        assertTrue(control(1, 'F', 'O').isFailure());
        // Masked statuses (129) can be rejections, unmasked ones (51) turn negative and cannot.
        for (int status : new int[] {0xC1, 0xE4, 0xE8}) {
            // In the type 129 layout the status is at byte 12, followed by four bytes; 0xC1, 0xE4
            // and 0xE8 each read as a rejection and therefore as a failure.
            DoorLockResponse period = new DoorLockResponse(header(129, status, 0, 0, 0, 0, 0), null);
            assertTrue(period.isRejected());
            assertTrue(period.isFailure());
            assertFalse(new DoorLockResponse(header(51, status), null).isRejected());
        }
        // A plain 'F' under type 129 is not a rejection.
        assertFalse(new DoorLockResponse(header(129, 'F', 0, 0, 0, 0, 0), null).isRejected());
        // The general error keeps its status at byte 13.
        DoorLockResponse general = new DoorLockResponse(header(255, 'S', 'T'), null);
        assertEquals('T', general.getStatus());
        // Type 255 reads as a failure even with 'S' at byte 12.
        assertTrue(general.isFailure());
    }

    @Test
    public void codeBookListSkipsEmptyEntries() {
        // Four 16-byte entries. A code is the first four bytes of an entry in upper-case hex, so
        // A0 00 00 0F gives A000000F; entry 1 is all zero.
        byte[] body = new byte[16 * 4];
        body[0] = 0x01; body[1] = 0x02; body[2] = 0x03; body[3] = 0x04;
        body[32] = (byte) 0xA0; body[35] = 0x0F;
        body[48] = 0x77;
        // Count 3: the fourth entry is not read, the empty second one is skipped.
        DoorLockResponse list = new DoorLockResponse(header(19, 3), body);
        assertEquals(Arrays.asList("01020304", "A000000F"), list.getCodes());
        // A body shorter than the count stops the list.
        assertEquals(Arrays.asList("01020304"),
                new DoorLockResponse(header(19, 8), Arrays.copyOf(body, 20)).getCodes());
        // A null body gives an empty list, not null.
        assertTrue(new DoorLockResponse(header(19, 2), null).getCodes().isEmpty());
    }

    @Test
    public void installedAndDeletedCodeBook() {
        // The body text comes back unchanged as the access code; its parts are separated by ':'.
        byte[] code = "0A0B0C0D:Code_00:5F3E".getBytes(StandardCharsets.US_ASCII);
        DoorLockResponse installed = new DoorLockResponse(header(17, 'S'), code);
        assertFalse(installed.isFailure());
        assertEquals("0A0B0C0D:Code_00:5F3E", installed.getAccessCode());
        // The lock serial is the header's serial, before the status byte.
        assertEquals("AB12CD34", installed.getLockSerial());
        // Status 'M' with an empty body gives a null access code.
        assertNull(new DoorLockResponse(header(17, 'M'), new byte[0]).getAccessCode());

        // In the delete answer, the four bytes after the status become the lock serial in
        // upper-case hex, so 0A 0B FC 0D gives 0A0BFC0D.
        DoorLockResponse deleted = new DoorLockResponse(header(18, 'S', 0x0A, 0x0B, 0xFC, 0x0D), null);
        assertEquals("0A0BFC0D", deleted.getLockSerial());
        assertFalse(deleted.isFailure());
    }

    @Test
    public void setupReadOnlyOnSuccess() {
        // After status 'S' come delay 30, led 1, buzzer 0, auto lock 2, guest 0 and volume -3. Any
        // non-zero flag reads as true, as the auto-lock 2 shows, and the volume is read signed.
        DoorLockSetup setup = new DoorLockResponse(header(50, 'S', 30, 1, 0, 2, 0, -3), null).getSetup();
        assertEquals(30, setup.getLockDelay());
        assertTrue(setup.isLedEnabled());
        assertFalse(setup.isBuzzerEnabled());
        assertTrue(setup.isAutoLock());
        assertFalse(setup.isGuestMode());
        assertEquals(-3, setup.getVolume());
        // Status 'F' gives no setup object, even with every field set.
        assertNull(new DoorLockResponse(header(50, 'F', 30, 1, 1, 1, 1, 1), null).getSetup());
    }

    @Test
    public void userCodeSlots() {
        // Three 13-byte slots, each a length byte followed by its ASCII characters; slot 1, left
        // all zero, reads as an empty string and does not end the list.
        byte[] body = new byte[13 * 3];
        body[0] = 4;
        System.arraycopy("1234".getBytes(StandardCharsets.US_ASCII), 0, body, 1, 4);
        body[26] = 10;
        System.arraycopy("0123456789".getBytes(StandardCharsets.US_ASCII), 0, body, 27, 10);
        DoorLockResponse codes = new DoorLockResponse(header(56, 'S', 9), body);
        assertEquals(Arrays.asList("1234", "", "0123456789"), codes.getCodes());
        assertEquals('S', codes.getStatus());
        // A slot whose length runs past the body, or a negative length, ends the list.
        body[13] = 30;
        // Slot 1 claims 30 characters, which runs past the 39-byte body, so only slot 0 comes
        // back.
        assertEquals(Arrays.asList("1234"), new DoorLockResponse(header(56, 'S', 0), body).getCodes());
        body[13] = -1;
        // A length byte of -1 also ends the list; it is not read as 255.
        assertEquals(Arrays.asList("1234"), new DoorLockResponse(header(56, 'S', 0), body).getCodes());
    }

    @Test
    public void periodLengthAndStart() {
        for (int type : new int[] {129, 130}) {
            // Flags 6, then 0x60 0x54 0 0 read little-endian give 0x5460 = 21600 seconds, six
            // hours; types 129 and 130 share this layout.
            DoorLockResponse period = new DoorLockResponse(header(type, 'S', 6, 0x60, 0x54, 0, 0), null);
            assertEquals(6, period.getFlags());
            assertEquals(21600L, period.getCounter());
            assertFalse(period.isFailure());
        }
    }

    @Test
    public void cardSlotsFromBits() {
        // Bits 0, 2 and 9 set; only the first 9 bits count.
        DoorLockResponse cards = new DoorLockResponse(header(145, 'S', 9), new byte[] {0x05, 0x02});
        // Bits are read low bit first. 0x05 sets bits 0 and 2, and 0x02 in the second byte sets
        // bit 9. Slot keys are the bit index plus one, so 1 and 3; bit 9 lies past the count of 9,
        // but with a count of 16 it gives a third slot.
        SparseBooleanArray slots = cards.getSlotFlags();
        assertEquals(9, cards.getBitCount());
        assertArrayEquals(new int[] {1, 3}, new int[] {slots.keyAt(0), slots.keyAt(1)});
        assertEquals(2, slots.size());
        assertEquals(3, new DoorLockResponse(header(146, 'S', 16), new byte[] {0x05, 0x02})
                .getSlotFlags().size());
        // Status 'F' gives null slot flags, not an empty array.
        assertNull(new DoorLockResponse(header(146, 'F', 16), new byte[] {1}).getSlotFlags());
    }
}
