package app.feed2

import kotlin.jvm.internal.Lambda

/**
 * Refreshes the HistoryFragment adapter, which must already be initialised when invoked.
 */
internal class ReleaseAction(private val owner: HistoryFragment) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        owner.adapter.notifyDataSetChanged()
    }
}
