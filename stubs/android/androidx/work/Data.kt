// Host-side stand-in for androidx.work (not served by any reachable registry): the members this app calls.
package androidx.work

/** Key-value data passed to and from a worker. */
class Data(private val values: Map<String, Any?>) {
    fun getString(key: String): String? = values[key] as? String

    fun getFloat(key: String, defaultValue: Float): Float = values[key] as? Float ?: defaultValue

    override fun equals(other: Any?): Boolean = other is Data && other.values == values

    override fun hashCode(): Int = values.hashCode()

    companion object {
        @JvmField val EMPTY = Data(emptyMap())
    }
}

fun workDataOf(vararg pairs: Pair<String, Any?>): Data = Data(mapOf(*pairs))
