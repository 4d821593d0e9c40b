/*
 * Exercises data-layer pieces under Robolectric without any screen. The tests cover the local
 * mobile-key repository across a re-initialised Realm, the log-file upload to Firebase Storage,
 * the toMap and castTo conversions between entity classes and maps, and Timestamp round-trips on
 * parallel threads. Each test builds its own data, and the upload test resets the static Logger's
 * file at its end.
 */
package kr.co.weltalor.home2

import android.app.Application
import com.google.firebase.storage.FirebaseStorage
import kr.co.fenvalix.doorlock.Logger
import kr.co.weltalor.home2.entity.DeviceSettings
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.entity.HistoryContext
import kr.co.weltalor.home2.firebase.DeliveryPayload
import kr.co.weltalor.home2.firebase.DoorLockEvent
import kr.co.weltalor.home2.firebase.MobileKeyListResponse
import kr.co.weltalor.home2.firebase.RequestDelivery
import kr.co.weltalor.home2.firebase.RequestDoorLock
import kr.co.weltalor.home2.firebase.Timestamp
import kr.co.weltalor.home2.library.MobileKeyCode
import kr.co.weltalor.home2.library.MobileKeyRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.EnumSet

/** The local key store, the log upload, and the mapping rules the entities rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataLayerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun localKeyStoreOutlivesItsRealm() {
        MobileKeyRepository.initRealm(app)
        // Three codes are stored, through both saveAll and save, so deleting one can be checked
        // against a survivor from the same batch.
        MobileKeyRepository.saveAll(listOf(MobileKeyCode("k1", "S1", "111111"), MobileKeyCode("k2", "S2", "222222")))
        MobileKeyRepository.save(MobileKeyCode("k3", "S3", "333333"))

        // As after an app restart: a new configuration, new Realm instances.
        MobileKeyRepository.initRealm(app)
        // Reading k3 shows that a code written by save, not only by saveAll, survives the new
        // configuration.
        assertEquals("333333", MobileKeyRepository.findCodeById("k3"))
        // Deleting k1 must remove only that id, since k2 from the same saveAll still returns its
        // code.
        MobileKeyRepository.deleteById("k1")
        assertNull(MobileKeyRepository.findCodeById("k1"))
        assertEquals("222222", MobileKeyRepository.findCodeById("k2"))
    }

    @Test
    fun logUploadStoresTheLogFile() {
        // Points the Logger at a file under the app's filesDir. The next line enables every level
        // for the file, so the USER-level line is written there.
        Logger.setLogFile(app.filesDir, "oval", false)
        Logger.setFileLevels(EnumSet.allOf(Logger.Level::class.java))
        Logger.info(Logger.Level.USER, "door opened")

        LogUploader.upload(app, true)
        // The main looper is idled so that work the upload posted there, including the toast, runs
        // before the checks.
        ShadowLooper.idleMainLooper()
        // single() fails unless exactly one recorded upload has a name starting with HomeV2_.
        val upload = FirebaseStorage.getInstance().uploads().entries.single { it.key.startsWith("HomeV2_") }.value
        assertTrue(String(upload.bytes).contains("door opened"))
        assertEquals("text/plain", upload.metadata.contentType)
        // The Path metadata carries the local log path.
        assertEquals(Logger.getLogFilePath(null), upload.metadata.getCustomMetadata("Path"))
        // After the upload the local file no longer holds the line, so the log is emptied once it
        // is sent.
        assertFalse(File(Logger.getLogFilePath(null)).readText().contains("door opened"))
        assertEquals("Upload Completed", ShadowToast.getTextOfLatestToast())
        // Resets the static Logger so later tests do not write to this file.
        Logger.setLogFile(null, null, false)
    }

    @Test
    fun mappingRules() {
        // toMap: PropertyName names, Exclude left out, nested objects as maps, nulls dropped.
        val event = DoorLockEvent("familykey_opened", "S1", Timestamp("2024-03-01T10:00:00.000Z"), HistoryContext().apply { from = "Kim" }).toMap()
        assertEquals(mapOf("action" to "familykey_opened", "doorlockSerial" to "S1", "eventedAt" to "2024-03-01T10:00:00.000Z",
                "context" to mapOf("from" to "Kim")), event)
        val lock = RequestDoorLock(doorLockSerial = "S1", codeBookSerials = listOf("01"), doorLockSetting = DeviceSettings("1.0", 2, 90)).toMap()
        // Only firmwareVersion and deviceType take constructor values here. The third argument
        // appears under no key, and otpLen 6 and otpStartTime 0 come from the class itself.
        assertEquals(mapOf("firmwareVersion" to "1.0", "deviceType" to 2, "otpLen" to 6, "otpStartTime" to 0), lock["settings"])
        // Exactly three top-level keys appear, each in its stored spelling, for example
        // doorLockSerial written as doorlockSerial.
        assertEquals(setOf("doorlockSerial", "codebookSerials", "settings"), lock.keys)
        @Suppress("UNCHECKED_CAST")
        val payload = RequestDelivery("+821055501234", DeliveryPayload("Home", "S1", "03:x:123456")).toMap()["payload"] as Map<String, Any?>
        assertEquals(listOf("familykey", "Home", "S1", "03", "123456"), listOf("type", "name", "doorlockSerial", "codebookSerial", "code").map { payload[it] })
        // None of these three names may appear in the written payload.
        assertFalse(payload.containsKey("isFamily") || payload.containsKey("family") || payload.containsKey("validation"))

        // castTo: the stored names back to the properties, nested maps to objects, extra fields ignored.
        val response = mapOf("result" to true, "deliveryIds" to listOf("d1"), "mobilekeys" to listOf(mapOf("id" to "k9", "type" to "guestkey",
                "payload" to mapOf("name" to "Office", "code" to "999", "dateValidity" to mapOf("startDay" to "2024-01-01", "weekday" to listOf("friday"))))))
                .castTo(MobileKeyListResponse::class.java)!!
        assertTrue(response.result)
        val grant = response.mobileKeys.single()
        assertEquals(listOf("k9", "guestkey", "Office", "999"), listOf(grant.mobileKeyId, grant.type, grant.getPayload()!!.doorLockName, grant.getPayload()!!.code))
        assertEquals(listOf("friday"), grant.getPayload()!!.validity!!.weekDay)
        // Only userChanges is stored under notifications, so history keeps its default true while
        // user reads false. Status "enabled" makes isUsable true, and the unknown field is
        // ignored.
        val key = mapOf("status" to "enabled", "unknown" to 1, "notifications" to mapOf("userChanges" to false)).castTo(DoorKey::class.java)!!
        assertTrue(key.isUsable && key.notification.history && !key.notification.user)
    }

    @Test
    fun timestampsFromSeveralThreads() {
        // History events and key lists make and read timestamps on several threads at once.
        val wrong = java.util.concurrent.atomic.AtomicInteger()
        // Four threads each format 2000 strings and count every round-trip that throws or comes
        // back different. Any mix-up between calls on different threads shows as a non-zero count.
        val threads = (0 until 4).map { t ->
            Thread {
                for (i in 0 until 2000) {
                    // The month is 1 + i % 9 (1 to 9), the day is 10 to 19, the hour is 10 + t and
                    // the minute is i % 60. For example, i = 25 gives month 8, day 15 and minute
                    // 25, so every string is a valid time.
                    val iso = String.format("20%02d-0%d-1%dT1%d:%02d:00.000Z", 10 + t, 1 + i % 9, i % 10, t, i % 60)
                    // runCatching turns a parse failure into null, which also counts as wrong.
                    if (runCatching { Timestamp(iso).toIsoString() }.getOrNull() != iso) wrong.incrementAndGet()
                }
            }
        }
        threads.forEach { it.start() }
        // Joining all four threads before the read means every count has been made.
        threads.forEach { it.join() }
        assertEquals(0, wrong.get())
    }
}
