/*
 * Drives the door-lock install screen against a DoorLockDevice object that starts in setup mode
 * and is in reach only between its advertise and leave calls. Each test signs one user up in
 * setUp, reaches the install guide from a fresh main screen through openGuide, then starts the
 * search and makes the lock advertise; tearDown makes the lock leave before the shared reset. The
 * first test runs the whole path, from name checks and guide pages through the stored family key
 * to the lock opening on approach. The other two rotate the screen mid-flow and walk the three
 * ways a search can fail.
 */
package kr.co.weltalor.home2.activity

import android.app.Activity
import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import android.view.View
import android.widget.EditText
import java.time.Duration
import kr.co.fenvalix.stub.DoorLockDevice
import kr.co.weltalor.home2.TestSupport
import kr.co.weltalor.home2.activity.KeySupport.click
import kr.co.weltalor.home2.activity.KeySupport.text
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.library.MobileKeyRepository
import kr.co.weltalor.home2.oval.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** Installing a door lock: name, guide, search, code-book install on the stand-in lock, family key (opening on approach). */
@RunWith(RobolectricTestRunner::class)
class InstallActivityTest {
    private val app = KeySupport.app
    /**
     * Setup mode is on for every install search here; the first test turns it off only after the
     * install, just before the approach.
     */
    private val lock = DoorLockDevice("AB12CD34").setupMode(true)
    /**
     * Kept in a field because the first test reads this main screen's key list after the install
     * screen it started has finished.
     */
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        KeySupport.setUp()
        // The third test signs another account up and then signs this number back in, so this user
        // owns the screens again at its end.
        TestSupport.signUp("+821012345678", "Minji")
    }

    @After
    fun tearDown() {
        // The lock leaves before the shared reset, so it is no longer in reach when the next
        // test's app and service start.
        lock.leave()
        KeySupport.reset()
    }

    /** The main screen's add row starts the install screen; its name page, then the guide. */
    private fun openGuide(name: String): InstallActivity {
        // Earlier screens are closed first, so openGuide can run several times in one test (the
        // third test calls it three times), each time on a new main screen.
        KeySupport.closeScreens()
        main = KeySupport.openMain()
        return KeySupport.openGuide(main, name)
    }

    /**
     * A page without the retry button gives a null view, which counts as not shown.
     */
    private fun retryShown(activity: Activity) = activity.findViewById<View>(R.id.button_search_retry)?.visibility == View.VISIBLE

    @Test
    fun installsTheLockAndCreatesTheFamilyKey() {
        val activity = openGuide("")
        // With no name given, the field's hint carries the empty-name error; a name of three
        // spaces counts as empty, so the next button leaves the page and the hint as they were.
        assertEquals(app.getString(R.string.error_empty_door_name), activity.findViewById<EditText>(R.id.edit_install_oval_name).hint)
        activity.findViewById<EditText>(R.id.edit_install_oval_name).setText("   ")
        activity.click(R.id.button_install_next)
        assertEquals(app.getString(R.string.error_empty_door_name), activity.findViewById<EditText>(R.id.edit_install_oval_name).hint)

        activity.findViewById<EditText>(R.id.edit_install_oval_name).setText("Front door")
        activity.click(R.id.button_install_next)
        val pager = activity.findViewById<ViewPager>(R.id.view_pager_guide)
        // Three guide pages; the indicator draws a filled dot for the current page and hollow dots
        // for the others, so page 0 reads filled, hollow, hollow.
        assertEquals(3, pager.adapter!!.count)
        assertEquals("\u25CF \u25CB \u25CB", activity.text(R.id.indicator_install_guide))
        activity.click(R.id.button_right)
        activity.click(R.id.button_right)
        assertEquals(2, pager.currentItem)
        assertEquals("\u25CB \u25CB \u25CF", activity.text(R.id.indicator_install_guide))
        // On the last page (index 2) the right arrow is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.button_right).visibility)

        activity.click(R.id.button_install)
        // Advancing the main looper by 200 ms lets the search start; its countdown still shows 5
        // because no lock has advertised yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals("5", activity.text(R.id.view_install_searching))
        lock.advertise()

        // The install ends asynchronously, so the finish page is polled for up to 30 s rather than
        // checked at once.
        KeySupport.until("finish page", 30) { activity.findViewById<View>(R.id.button_install_finish) != null }
        assertEquals("Front door", activity.text(R.id.text_install_oval_name))
        // single() also fails if the install made no key or more than one.
        val key = FireStoreManager.getInstance().myMobileKeys.single()
        assertEquals("AB12CD34", key.doorLockSerial)
        assertTrue(key.isFamily && key.isUsable)
        // The key's code must be stored locally under the key id; the approach at the end depends
        // on it.
        assertFalse(MobileKeyRepository.findCodeById(key.id).isNullOrEmpty())

        activity.click(R.id.button_install_finish)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val keys = main.findViewById<RecyclerView>(R.id.recycler_key)
        // The list is polled until it holds two rows, and the new key's row must be the first of
        // them.
        KeySupport.until("key on the main screen") { keys.childCount == 2 }
        assertEquals("Front door", (keys.getChildAt(0).findViewById<View>(R.id.text_door_name) as TextView).text.toString())

        // The screen left, the door-lock service runs again: the new family key opens the lock on approach.
        lock.leave()
        // The lock advertises again only after this wait, and out of setup mode, so it meets a
        // service that already holds the new key.
        TestSupport.keyReachesService("AB12CD34") { KeySupport.destroyFinished() }
        lock.setupMode(false).advertise()
        // The lock's history is polled for up to 40 s until it records familykey_opened.
        KeySupport.until("family key opening", 40) { "familykey_opened" in KeySupport.historyActions("AB12CD34") }
    }

    @Test
    fun guideAndFinishPagesSurviveARotation() {
        // The guide screen is rebuilt before anything is entered, and the name is typed again on
        // the rebuilt activity.
        var activity = KeySupport.recreate(openGuide("Front door"))
        activity.findViewById<EditText>(R.id.edit_install_oval_name).setText("Front door")
        activity.click(R.id.button_install_next)
        // Here the lock is in reach before the search starts, unlike the first test.
        lock.advertise()
        activity.click(R.id.button_install)
        KeySupport.until("finish page", 30) { activity.findViewById<View>(R.id.button_install_finish) != null }
        activity = KeySupport.recreate(activity)
        // After a rotation on the finish page, no guide page fragment comes back with it.
        assertTrue(activity.supportFragmentManager.fragments.none { it is GuidePageFragment })
    }

    @Test
    fun searchEndsInItsErrors() {
        // No lock within the search time: the retry.
        var activity = openGuide("Front door")
        activity.click(R.id.button_install)
        // Eleven seconds of looper time pass with no lock in reach, which ends the search and
        // shows the retry text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertTrue(retryShown(activity))
        assertEquals(app.getString(R.string.install_retry_info_1), activity.text(R.id.text_install_info_1))

        // A lock where this user already has a key.
        KeySupport.familyKey(lock, "AB12CD34", "Home")
        // This user now holds a key for the lock's serial, so a new search that finds the lock
        // must end in the installed error.
        activity = openGuide("Front door")
        lock.advertise()
        activity.click(R.id.button_install)
        KeySupport.until("installed error") { retryShown(activity) }
        assertEquals(app.getString(R.string.install_error_installed), activity.text(R.id.text_install_info_1))

        // Eight code books in use, each by another user's key.
        val full = DoorLockDevice("EF56AB78").setupMode(true)
        // A second account owns the other lock; its eight family keys use up the code books before
        // the first user signs back in.
        TestSupport.signUp("+821099998888", "Owner")
        repeat(8) { KeySupport.familyKey(full, "EF56AB78", "Shop") }
        TestSupport.signIn("+821012345678")
        // The first lock leaves, so the only lock the next search can find is the full one.
        lock.leave()
        activity = openGuide("Shop")
        full.advertise()
        activity.click(R.id.button_install)
        KeySupport.until("full error") { retryShown(activity) }
        assertEquals(app.getString(R.string.install_error_full), activity.text(R.id.text_install_info_1))
        // This lock is not a field, so tearDown would not make it leave; the test does it here.
        full.leave()
    }
}
