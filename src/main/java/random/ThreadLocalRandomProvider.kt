/*
 * Gives each thread its own SecureRandom, created on that thread's first read of random through
 * the ThreadLocal holder.
 */
package random

import java.security.SecureRandom
import java.util.Random

internal class ThreadLocalRandomProvider : PlatformRandom() {

    @JvmField
    val randomHolder = RandomHolder()

    override val random: Random
        get() = randomHolder.get()

    class RandomHolder : ThreadLocal<SecureRandom>() {
        override fun initialValue(): SecureRandom {
            return SecureRandom()
        }
    }
}
