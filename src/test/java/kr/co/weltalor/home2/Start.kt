package kr.co.weltalor.home2

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kr.co.weltalor.home2.activity.SplashActivity
import kr.co.weltalor.home2.oval.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android does, with Robolectric as the host (the application from the manifest,
 * then the launcher activity), lets it settle and prints the screen that came up and its texts.
 * README: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val signIn = splash.getString(R.string.sign_in_info_1)
        TestSupport.waitUntil { splash.isFinishing || splash.findViewById<TextView>(R.id.text_subtitle).text == signIn }
        val texts = ArrayList<String>()
        fun collect(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(splash.window.decorView)
        println("Started: ${splash.javaClass.simpleName}${if (splash.isFinishing) " (finished)" else ""}")
        texts.forEach { println("  $it") }
    }
}
