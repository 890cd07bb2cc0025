/*
 * Returns the inherited map's value for a key, cast unchecked.
 */
package viewmodel

import androidx.lifecycle.viewmodel.CreationExtras

class MapCreationExtras : BaseExtras() {
    @Suppress("UNCHECKED_CAST")
    override fun <T> get(key: CreationExtras.Key<T>): T? = map[key] as T?
}
