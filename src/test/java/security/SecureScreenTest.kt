/*
 * Checks that SecureScreen applies messages to its activity's window. Enabled true sets
 * FLAG_KEEP_SCREEN_ON and reports enabled, false clears both, and a null value throws a
 * NullPointerException while leaving the flag set. Without an activity, both reading the state and
 * applying a message throw ActivityNotSetException.
 */
package security

import android.app.Activity
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureScreenTest {
    @Test
    fun setsReportsAndClearsKeepScreenOn() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val screen = SecureScreen().apply { setActivity(activity) }
        screen.applyMessage(SecureScreenMessage(true))
        assertTrue(activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(screen.getSecureState().enabled)
        assertThrows(NullPointerException::class.java) { screen.applyMessage(SecureScreenMessage(null)) }
        assertTrue(screen.isSecureFlagSet())
        screen.applyMessage(SecureScreenMessage(false))
        assertEquals(0, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        assertFalse(screen.getSecureState().enabled)
    }

    @Test
    fun throwsWithoutActivity() {
        val screen = SecureScreen()
        assertThrows(ActivityNotSetException::class.java) { screen.getSecureState() }
        assertThrows(ActivityNotSetException::class.java) { screen.applyMessage(SecureScreenMessage(true)) }
    }
}
