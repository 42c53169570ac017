/*
 * Checks that RandomSource.Default keeps nextInt(7) within 0 to 6. It also checks that the
 * platform source returns the same SecureRandom on repeated reads in one thread but a different
 * one on another thread.
 */
package random

import org.junit.Assert.*
import org.junit.Test
import java.security.SecureRandom

class RandomSourceTest {
    @Test
    fun defaultStaysInBoundWithSecureRandomPerThread() {
        val r = RandomSource.Default()
        repeat(200) { assertTrue(r.nextInt(7) in 0 until 7) }
        val source = RandomSource.getInstance() as PlatformRandom
        val mine = source.random
        assertSame(mine, source.random)
        var other: Any? = null
        Thread { other = source.random }.apply { start(); join() }
        assertTrue(other is SecureRandom)
        assertNotSame(mine, other)
    }
}
