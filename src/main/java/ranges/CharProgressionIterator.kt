/*
 * Yields chars from first to last by step, stopping after the value equal to last; a step pointing
 * away from last leaves hasMore false from the start.
 */
package ranges

class CharProgressionIterator(first: Char, last: Char, val step: Int) : CharIterator() {
        var hasMore: Boolean = if (step > 0) first <= last else first >= last
        val last: Int = last.toInt()
        var next: Int = if (hasMore) first.toInt() else last.toInt()

        override fun hasNext(): Boolean = hasMore

        override fun nextChar(): Char {
                val value = next
                // For an empty iterator next starts at last, so the first call throws
                // NoSuchElementException.
                if (value == last) {
                        if (!hasMore) throw NoSuchElementException()
                        hasMore = false
                }
                else {
                        next += step
                }
                return value.toChar()
        }
}
