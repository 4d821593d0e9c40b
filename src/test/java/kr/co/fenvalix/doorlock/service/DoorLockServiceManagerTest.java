package kr.co.fenvalix.doorlock.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import kr.co.fenvalix.api.DoorLockApi;
import kr.co.fenvalix.doorlock.Actions;
import kr.co.fenvalix.doorlock.entity.ControlResult;
import kr.co.fenvalix.doorlock.entity.DoorLockResponse;
import kr.co.fenvalix.doorlock.entity.DoorLockSetup;
import kr.co.fenvalix.doorlock.entity.MobileKey;
import kr.co.fenvalix.stub.DoorLockDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The lock operations the install and settings screens run through DoorLockServiceManager, and
 * opening on approach (and which keys it passes over), against the door-lock stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the lock alone, without the app's start
public class DoorLockServiceManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<DoorLockResponse> results = Collections.synchronizedList(new ArrayList<>());
    private final List<ControlResult> controls = new ArrayList<>();
    private final List<ControlResult> progress = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each test must assign it, since tearDown calls leave on it.
     */
    private DoorLockDevice lock;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The response is taken from the manager's getActionResult when the broadcast arrives,
            // not from the intent.
            results.add(DoorLockServiceManager.getInstance().getActionResult());
        }
    };

    /** The app's service controller as far as these jobs need it: it keeps the control results. */
    private final ServiceController controller = new ServiceController() {
        public Notification createNotification(Context context) { return null; }
        public void updateRssi(Context context, int rssi) { }
        public void notifyStatus(Context context, String status, int errorCode) { }
        // Every control result the service reports along the way, including the pass-over codes 14
        // and 18 and code 20.
        public void notifyControlResult(Context context, ControlResult controlResult) {
            progress.add(controlResult);
        }
        public void notifyBluetoothState(Context context, boolean isEnabled) { }
        public void showForeground(Context context) { }
        public void stopService() { }

        public boolean handleControlResult(Context context, ControlResult result, BroadcastReceiver.PendingResult pending) {
            // Only handed-over results land here, so an empty list means the lock was never opened
            // with the key.
            controls.add(result);
            return true;
        }
    };

    @Before
    public void setUp() {
        // Registered before any start, so the service reports to this stub.
        DoorLockServiceManager.setServiceCallback(controller);
        // Listens on the app's LocalBroadcastManager for the RESULT broadcast that call waits for.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(Actions.RESULT));
    }

    @After
    public void tearDown() {
        // The service is stopped before the lock leaves. Twenty pump rounds let pending
        // main-thread work finish before DoorLockState is reset for the next test.
        DoorLockServiceManager.stop();
        lock.leave();
        for (int i = 0; i < 20; i++) DoorLockHost.pump();
        DoorLockState.reset();
    }

    /** Sends a command as the screens do and waits for the RESULT broadcast of that type. */
    private DoorLockResponse call(int type, Runnable command) {
        // Cleared first, so an answer to an earlier command of the same type cannot satisfy the
        // wait.
        results.clear();
        command.run();
        // Waits up to 10 seconds. Answers of other types stay in results but are skipped, and the
        // first answer of the wanted type is returned.
        DoorLockHost.pumpUntil("result " + type, 10, () -> results.stream().anyMatch(r -> r.getType() == type));
        return results.stream().filter(r -> r.getType() == type).findFirst().get();
    }

    /** Starts the service in install / settings mode (DoorLockState connected) and waits for the session. */
    private DoorLockServiceManager startSetup(MobileKey key) {
        DoorLockState state = DoorLockState.getInstance();
        state.setConnected(true);
        state.setListening(true);
        // startSetup(null) adds a null entry, as the install test does.
        state.addEntry(key);
        DoorLockResponse version = call(2, () -> DoorLockServiceManager.start(app));
        assertEquals("AB12CD34", version.getSerial());
        assertFalse(version.isFailure());
        return DoorLockServiceManager.getInstance();
    }

    @Test
    public void installModePeriodAndCodeBooks() {
        lock = new DoorLockDevice("AB12CD34").setupMode(true).advertise();
        DoorLockServiceManager manager = startSetup(null);

        // The flags read 0 before any write and 6 after setPeriod(6), and a fresh read still shows
        // 6.
        assertEquals(0, call(129, manager::readPeriod).getFlags());
        assertEquals(6, call(130, () -> manager.setPeriod(6)).getFlags());
        assertEquals(6, call(129, manager::readPeriod).getFlags());

        assertTrue(call(19, manager::listCodebook).getCodes().isEmpty());
        DoorLockResponse installed = call(17, () -> manager.installCodebook("Code_00", null));
        assertFalse(installed.isFailure());
        // The access code splits on ':'. Part 0 is the id that listCodebook reports and
        // deleteCodebook takes, and the delete answer echoes it as the lock serial; part 1 is the
        // name given.
        String[] access = installed.getAccessCode().split(":");
        assertEquals("Code_00", access[1]);
        assertEquals(Collections.singletonList(access[0]), call(19, manager::listCodebook).getCodes());
        assertEquals(access[0], call(18, () -> manager.deleteCodebook(access[0])).getLockSerial());
        assertTrue(call(19, manager::listCodebook).getCodes().isEmpty());
    }

    @Test
    public void settingsModeSetupCodesAndCards() {
        lock = new DoorLockDevice("AB12CD34").setupMode(true).advertise();
        String code = lock.installCodeBook("Code_00").split(":")[2];
        // Cards in slots 1 and 3, which are read back later as two slot flags.
        lock.enrolCard(1);
        lock.enrolCard(3);
        DoorLockServiceManager manager = startSetup(new MobileKey.Builder("AB12CD34").withCode(code).build());

        DoorLockSetup setup = call(50, manager::readSetup).getSetup();
        // Guest mode is flipped and the delay changed, then a reread checks that both were
        // written.
        setup.setGuestMode(!setup.isGuestMode());
        setup.setLockDelay(25);
        assertFalse(call(51, () -> manager.setupDoorLock(setup)).isFailure());
        DoorLockSetup reread = call(50, manager::readSetup).getSetup();
        assertEquals(setup.isGuestMode(), reread.isGuestMode());
        assertEquals(25, reread.getLockDelay());

        // setUserCode(true) answers with type 69 and programCode with type 72. The list then shows
        // 2468 in the first slot and 97531 in the seventh, with empty strings between;
        // setUserCode(false) empties the first slot again.
        assertFalse(call(69, () -> manager.setUserCode(true, "2468")).isFailure());
        assertFalse(call(72, () -> manager.programCode("97531")).isFailure());
        List<String> codes = call(56, manager::listUserCodes).getCodes();
        assertEquals(Arrays.asList("2468", "", "", "", "", "", "97531"), codes);
        assertFalse(call(70, () -> manager.setUserCode(false, "2468")).isFailure());
        assertEquals("", call(56, manager::listUserCodes).getCodes().get(0));

        SparseBooleanArray cards = call(145, manager::readCardSetup).getSlotFlags();
        assertEquals(2, cards.size());
        // After slot 3 is dropped and the flags are written, only slot 1 remains in the answer.
        cards.delete(3);
        SparseBooleanArray left = call(146, () -> manager.setPermissions(20, cards)).getSlotFlags();
        assertEquals(1, left.size());
        assertTrue(left.get(1));

        // writePeriod(8, 32400) echoes the counter 32400 (nine hours in seconds), and a reread
        // shows flags 8 with the same counter.
        assertEquals(9 * 3600, call(130, () -> manager.writePeriod(8, 9 * 3600)).getCounter());
        DoorLockResponse period = call(129, manager::readPeriod);
        assertEquals(8, period.getFlags());
        assertEquals(9 * 3600, period.getCounter());

        Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_YEAR, 3);
        // The key is as long as its length argument (6 or 8). It changes when the end is dropped,
        // when the start moves, or when the code gains a character.
        String key = manager.createPeriodKey(code, 6, start, end);
        assertEquals(6, key.length());
        assertNotEquals(key, manager.createPeriodKey(code, 6, start, null));
        assertNotEquals(key, manager.createPeriodKey(code, 6, end, end));
        assertNotEquals(key, manager.createPeriodKey(code + "0", 6, start, end));
        assertEquals(8, manager.createPeriodKey(code, 8, start, end).length());
    }

    /** Starts the service in normal mode with one key until the condition holds. */
    private void approach(MobileKey key, String what, BooleanSupplier condition) {
        // Every approach starts from a single key and empty result lists. Afterwards the service
        // is stopped, the state is reset and the looper pumped, so consecutive approaches in one
        // test do not share a session.
        DoorLockState.getInstance().addEntry(key);
        controls.clear();
        progress.clear();
        DoorLockServiceManager.start(app);
        DoorLockHost.pumpUntil(what, 20, condition);
        DoorLockServiceManager.stop();
        DoorLockState.reset();
        for (int i = 0; i < 20; i++) DoorLockHost.pump();
    }

    private ControlResult open(MobileKey key) {
        // Waits for the first result code of 300 or more, the range of the lock's control answers.
        approach(key, "control result", () -> controls.stream().anyMatch(r -> r.getResult() >= 300));
        return controls.stream().filter(r -> r.getResult() >= 300).findFirst().get();
    }

    /** The key is passed over with the given result, and the lock is not opened with it. */
    private boolean passedOver(MobileKey key, int code) {
        // Waits for the given code in progress; a key that is passed over must leave controls
        // empty.
        approach(key, "result " + code, () -> progress.stream().anyMatch(r -> r.getCode() == code));
        return controls.isEmpty();
    }

    @Test
    public void opensOnApproachWithAUsableKeyOnly() {
        lock = new DoorLockDevice("CD34EF56").advertise();
        String code = lock.installCodeBook("Code_00").split(":")[2];

        // A key whose last address is empty has no address: it is scanned for, not connected to "".
        ControlResult family = open(new MobileKey.Builder("CD34EF56").withName("").withCode(code).build());
        assertFalse(progress.stream().anyMatch(r -> r.getCode() == 20 && r.getNote().isEmpty()));
        // A family key opens with 300 but is not marked succeeded, just as with the type 1 answer.
        assertEquals(300, family.getResult());
        assertEquals("CD34EF56", family.getSerial());
        assertFalse(family.isSucceeded());

        long now = System.currentTimeMillis();
        Date from = new Date(now - 3600_000L), until = new Date(now + 3600_000L);
        // A guest code is built from the family code and the period bounds in milliseconds; the
        // key carries the same period, so it is usable now.
        String guestCode = DoorLockApi.guestkey(code, "lock public key", (byte) 0, from.getTime(), until.getTime());
        ControlResult opened = open(new MobileKey.Builder("CD34EF56").withGuest(true).withCode(guestCode)
                .withValidPeriod(from, until).build());
        assertEquals(300, opened.getResult());
        assertTrue(opened.isSucceeded());

        // String.replace swaps every occurrence of the code's first character for 'x', which
        // spoils the code, and the lock answers 314.
        assertEquals(314, open(new MobileKey.Builder("CD34EF56").withCode(code.replace(code.charAt(0), 'x')).build()).getResult());

        // A guest key outside its period, or on a weekday it does not have, is not used.
        assertTrue(passedOver(new MobileKey.Builder("CD34EF56").withGuest(true).withCode(guestCode)
                .withValidPeriod(new Date(now - 7200_000L), from).build(), 14));
        // DAY_OF_WEEK runs from 1 to 7, so % 7 + 1 gives tomorrow: Saturday (7) wraps round to 1,
        // Sunday.
        int tomorrow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1;
        // The hours 0 to 0 cover the whole day, so only the weekday excludes this key; it is
        // passed over with code 18, while the out-of-period key gets 14.
        assertTrue(passedOver(new MobileKey.Builder("CD34EF56").withGuest(true).withCode(guestCode)
                .withValidPeriod(from, until).withSchedule(Collections.singleton(tomorrow), 0, 0).build(), 18));
    }
}
