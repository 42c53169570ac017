/*
 * Abstract integer source whose Default subclass forwards each call to getInstance(), which
 * returns the platform-supplied source created once when the companion initializes.
 * defaultInstance is a ready Default for callers that need one.
 */
package random

import platform.Platform
import java.io.Serializable

abstract class RandomSource {

    abstract fun nextInt(): Int

    abstract fun nextInt(bound: Int): Int

    /** Default [RandomSource] implementation. */
    class Default : RandomSource(), Serializable {
        override fun nextInt(): Int {
            return getInstance().nextInt()
        }

        override fun nextInt(bound: Int): Int {
            return getInstance().nextInt(bound)
        }
    }

    companion object {

        /**
         * The Default [RandomSource] implementation.
         */
        @JvmField
        val defaultInstance = Default()

        @JvmField
        val source = Platform.current.defaultRandom()

        @JvmStatic
        fun getInstance(): RandomSource {
            return source
        }
    }
}
