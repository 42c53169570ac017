package platform

import random.RandomSource
import random.ThreadLocalRandomProvider

/** The platform the program runs on and the defaults it supplies. */
open class Platform {

    open fun defaultRandom(): RandomSource = ThreadLocalRandomProvider()

    companion object {
        @JvmStatic
        val current: Platform = Platform()
    }
}
