/*
 * Stand-in for androidx.core's bundleOf, which no registry reached here serves. It puts the
 * value types that this service passes.
 */
package androidx.core.os

import android.os.Bundle

fun bundleOf(vararg pairs: Pair<String, Any?>): Bundle = Bundle(pairs.size).apply {
    for ((key, value) in pairs) {
        // Only these types go in; androidx's bundleOf also puts Boolean and Parcelable.
        when {
            value == null -> putString(key, null)
            value is Int -> putInt(key, value)
            value is String -> putString(key, value)
            value is Array<*> && value.isArrayOf<String>() ->
                @Suppress("UNCHECKED_CAST") putStringArray(key, value as Array<String>)
            else -> throw IllegalArgumentException(
                "Illegal value type ${value.javaClass.name} for key \"$key\""
            )
        }
    }
}
