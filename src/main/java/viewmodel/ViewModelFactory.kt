/*
 * Holds ViewModel initializers given as varargs; create rejects a factory built with none by
 * throwing IllegalArgumentException naming the requested class.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ViewModelFactory (vararg initializers: ModelInitializer) : ViewModelProvider.Factory {
    val initializers = initializers

    override fun <T : ViewModel> create(modelClass: Class<T>, extras: BaseExtras): T {
        if (initializers.size <= 0) {
            throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
        }
        val initializer = initializers[0]
        throw NullPointerException()
    }
}
