/*
 * Char range whose emptiness, equality, hash and text use only start and last, ignoring step, and
 * which also reports an exclusive end.
 */
package ranges

public class CharRange public constructor(
        start: Char,
        endInclusive: Char,
        step: Int
) : CharProgression(start, endInclusive, step), ClosedBounds<Char>, OpenEndBounds<Char> {

        override val endInclusive: Char
                get() = last

        override val endExclusive: Char
                get() {
                        val endInc = last.code
                        if (endInc == 0xFFFF) throw IllegalStateException("Cannot return the exclusive upper bound of a range that includes MAX_VALUE.")
                        val endExc = endInc + 1
                        return endExc.toChar()
                }

        override fun isEmpty(): Boolean = start > last

        override fun equals(other: Any?): Boolean = other is CharRange &&  (isEmpty() && other.isEmpty() ||
                start == other.start && last == other.last)

        override fun hashCode(): Int = if (isEmpty()) -1 else (31 * start.toInt() + last.toInt())

        override fun toString(): String = "$start..$last"

        companion object {

                /**
                 * Start above end makes this empty, so it equals every empty CharRange and hashes
                 * to -1.
                 */
                @JvmField
                public val EMPTY: CharRange = CharRange('\u0001', '\u0000', 1)
        }
}
