/*
 * Presents an array as a read-only Collection whose size, emptiness, membership and iteration read
 * the array directly; toArray returns either that array or an Object[] copy.
 */
package app.collections

internal class ReadOnlyArrayCollection<out E : Any>(@JvmField val internalArray: Array<out E>, @JvmField val exposeInternal: Boolean) : Collection<E> {
    override val size: Int
        get() = internalArray.size

    override fun contains(element: @UnsafeVariance E): Boolean {
        return internalArray.contains(element)
    }

    override fun containsAll(elements: Collection<@UnsafeVariance E>): Boolean {
        // Checks each element through contains, so an empty argument returns true.
        return elements.all { it in this }
    }

    override fun isEmpty(): Boolean {
        return internalArray.isEmpty()
    }

    override fun iterator(): Iterator<E> {
        return internalArray.iterator()
    }

    // The backing array is handed out only when allowed and it already is a plain Object[]
    fun toArray(): Array<out Any?> {
        return if (exposeInternal && internalArray.javaClass == Array<Any?>::class.java) {
            internalArray
        } else {
            // A typed array such as String[] is copied into a new Object[] of the same length.
            java.util.Arrays.copyOf(internalArray, internalArray.size, Array<Any?>::class.java)
        }
    }
}
