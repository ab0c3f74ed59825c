package app.feed2

/**
 * Refreshes the holder's adapter when invoked as a () -> Unit.
 */
private class PlayerStopAction(private val playerHolder: VideoWallpaperPickerFragment) :
    Function0<Unit> {
    override fun invoke() {
        this.playerHolder.adapter.notifyDataSetChanged()
    }
}
