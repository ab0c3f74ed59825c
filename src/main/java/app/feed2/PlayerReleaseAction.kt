package app.feed2

/**
 * Refreshes the holder's adapter when invoked as a () -> Unit.
 */
private class PlayerReleaseAction(private val playerHolder: CollectionFragment) : Function0<Unit> {
    override fun invoke() {
        this.playerHolder.adapter.notifyDataSetChanged()
    }
}
