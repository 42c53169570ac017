package random

import java.util.Random

/** A [RandomSource] drawing every value from the [Random] its subclass supplies. */
abstract class PlatformRandom : RandomSource() {

    abstract val random: Random

    override fun nextInt(): Int = random.nextInt()

    override fun nextInt(bound: Int): Int = random.nextInt(bound)
}
