/*
 * A base fragment whose refresh, cache-cleared and invalidate hooks do nothing until a subclass
 * overrides them.
 */
package se.bellelix.runbit.helper

import androidx.fragment.app.Fragment

open class CacheFragment : Fragment() {

    open fun refreshData() {}

    open fun onCacheCleared() {}

    open fun invalidate() {}
}
