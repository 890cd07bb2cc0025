/*
 * Serves each random operation by fetching the calling thread's ThreadLocalRandom on every call,
 * so no generator is shared between threads.
 */
package random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : kotlin.random.a() {
    override fun a(): Random {
        return ThreadLocalRandom.current()
    }

    /**
     * from is inclusive and until exclusive; ThreadLocalRandom throws IllegalArgumentException
     * unless from is less than until.
     */
    override fun nextInt(from: Int, until: Int): Int {
        val current = ThreadLocalRandom.current()
        return current.nextInt(from, until)
    }

    override fun nextLong(until: Long): Long {
        val current = ThreadLocalRandom.current()
        return current.nextLong(until)
    }

    override fun nextLong(from: Long, until: Long): Long {
        val current = ThreadLocalRandom.current()
        return current.nextLong(from, until)
    }

    override fun nextDouble(until: Double): Double {
        val current = ThreadLocalRandom.current()
        return current.nextDouble(until)
    }
}
