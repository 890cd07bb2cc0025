package ranges

open class CharProgression
    public constructor(
        public val start: Char,
        endInclusive: Char,
        public val step: Int
) : Iterable<Char> {

        companion object {}

        init {
                if (step == 0) throw IllegalArgumentException("Step must be non-zero.")
                if (step == Int.MIN_VALUE) throw IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.")
        }

        /**
         * The last element in the progression.
         */
        public val last: Char = kotlin.internal.a.b(start.toInt(), endInclusive.toInt(), step).toChar()

        /**
         * Checks if the progression is empty.
         *
         * Progression with a positive step is empty if its first element is greater than the last element.
         * Progression with a negative step is empty if its first element is less than the last element.
         */
        public open fun isEmpty(): Boolean = if (step > 0) start > last else start < last

        // Iteration runs from start to the computed last, not to endInclusive.
        override fun iterator(): CharIterator = CharProgressionIterator(start, last, step)

        // All empty progressions are equal whatever their bounds and step, which is why hashCode
        // returns -1 for every empty one.
        override fun equals(other: Any?): Boolean = other is CharProgression &&
                (isEmpty() && other.isEmpty() ||
                        start == other.start && last == other.last && step == other.step)

        override fun hashCode(): Int = if (isEmpty()) -1 else (31 * (31 * start.toInt() + last.toInt()) + step)

        // A negative step prints as positive after downTo, for example "e downTo a step 2".
        override fun toString(): String = if (step > 0) "$start..$last step $step" else "$start downTo $last step ${-step}"
}
