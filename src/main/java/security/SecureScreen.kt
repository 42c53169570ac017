package security

import android.app.Activity
import android.view.WindowManager

class SecureScreen {

    @JvmField
    var activity: Activity? = null

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    /**
     * Checks whether the keep-screen-on flag has been set or not.
     *
     * @return true iff the keep-screen-on flag has been set.
     */
    fun isSecureFlagSet(): Boolean {
        // Throws NullPointerException when no activity is set, so callers that want
        // ActivityNotSetException check for the activity first.
        return (activity!!.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
    }

    /**
     * Gets the state of the keep-screen-on flag.
     * @return the state as an instance of [SecureState].
     * @throws ActivityNotSetException if [.setActivity] wasn't called before.
     */
    @Throws(ActivityNotSetException::class)
    fun getSecureState(): SecureState {
        // This check makes a missing activity surface as ActivityNotSetException rather than the
        // NullPointerException thrown by isSecureFlagSet.
        if (activity == null) {
            throw ActivityNotSetException()
        }
        return SecureState(isSecureFlagSet())
    }

    /**
     * Applies the state change in the given [message].
     *
     * @param message the message which defines the desired state.
     * @throws ActivityNotSetException if [.setActivity] wasn't called before.
     */
    @Throws(ActivityNotSetException::class)
    fun applyMessage(message: SecureScreenMessage) {
        val activity: Activity =
            this.activity ?: throw ActivityNotSetException()
        val currentSecureState = isSecureFlagSet()
        // A null enable throws NullPointerException, and the window is left unchanged.
        val desiredSecureState: Boolean = message.enable!!
        // The flag is only added or cleared when the current and desired states differ, so
        // repeating a message is a no-op.
        if (desiredSecureState) {
            if (!currentSecureState) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        } else {
            if (currentSecureState) {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

}
