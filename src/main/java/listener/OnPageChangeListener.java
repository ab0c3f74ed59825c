package listener;

/**
 * Page events of a one-page-at-a-time list (ViewPagerLayoutManager).
 */
public interface OnPageChangeListener {
    /** The first page has been laid out. */
    void onInitComplete();

    /** Scrolling settled on position; bottomOrRight is true for the last page. */
    void onPageSelected(int position, boolean bottomOrRight);

    /** The page at position left the screen; isNext is true when the list moved forward. */
    void onPageReleased(boolean isNext, int position);
}
