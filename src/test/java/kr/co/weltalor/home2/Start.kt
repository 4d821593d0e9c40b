package kr.co.weltalor.home2

import org.junit.Test
import org.junit.runner.RunWith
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
        val splash = TestSupport.splash()
        println("Started: ${splash.javaClass.simpleName}${if (splash.isFinishing) " (finished)" else ""}")
        TestSupport.visibleTexts(splash.window.decorView).forEach { println("  $it") }
    }
}
