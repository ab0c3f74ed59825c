/*
 * Shows the user's saved Video.Record collection, loaded from CollectionStore under the key
 * "collection", in a RecyclerView driven by the inner CollectionAdapter, and lets the user select
 * and delete records in edit mode. The adapter keeps selections in its own set and copies them
 * into each record's isSelected flag, which onBindViewHolder reads to draw the selector icon.
 * refreshUi compares that set with videoCollection to enable the delete button, label the
 * select-all control and set allSelected. deleteSelected saves the trimmed list, then exitEditMode
 * reloads it and installs a fresh adapter.
 */
package app.feed2

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import app.collection.App
import app.collection.CountFormatter
import app.click.EditModeClickHandler
import app.click.FeedClickHandler
import app.click.MainClickHandler
import app.click.SettingsClickHandler
import app.storage.CollectionStore
import app.stats.ViewCounts
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.google.gson.reflect.TypeToken
import com.dralarel.qwq.video.v.sdk.CustomLinearLayoutManager
import com.dralarel.qwq.video.v.sdk.R
import com.dralarel.qwq.video.v.sdk.api.IResume
import com.dralarel.qwq.video.v.sdk.api.Video
import com.dralarel.qwq.video.v.sdk.widget.AutoHeightViewPager
import java.math.BigDecimal

/**
 * Displays and manages the user's saved video collection.
 *
 * Features:
 * - Load collection from persistent storage
 * - Multi-select mode for batch delete
 */
class CollectionFragment : Fragment(), IResume {

    /**
     * These entry points take the fragment explicitly and run with it as the receiver, so they can
     * reach its private members; the view argument is never read.
     */
    companion object {
        const val DEFAULT_INDEX = 0

        @JvmStatic
        fun toggleSelectAll(fragment: CollectionFragment, view: View?) = with(fragment) {
            // allSelected holds whatever the last refreshUi call computed, so the choice here
            // follows the label currently shown.
            if (allSelected) {
                adapter.deselectAll()
            } else {
                adapter.selectAll()
            }
            // selectAll and deselectAll do nothing while the adapter's empty flag is set;
            // refreshUi still runs to update the button and label.
            refreshUi()
        }

        @JvmStatic
        fun deleteSelected(fragment: CollectionFragment, view: View?) = with(fragment) {
            // Each selected record is removed from videoCollection by equality, so only the first
            // matching entry goes for each one in the set.
            for (record in adapter.getSelectedRecords()) {
                videoCollection.remove(record)
            }
            // The trimmed list is written back before any adapter is rebuilt, so the reload in
            // exitEditMode reads the list without the deleted records.
            CollectionStore.save(requireContext(), "collection", videoCollection)
            val newAdapter = CollectionAdapter(videoCollection)
            // The lambda reads the fragment's adapter property when it fires, not newAdapter
            // itself; after the assignment below they are the same object.
            newAdapter.setSelectionListener {
                adapter.notifyDataSetChanged()
            }
            adapter = newAdapter
            requireView().findViewById<RecyclerView>(R.id.recyclerView).setAdapter(adapter)
            adapter.deselectAll()
            adapter.clearSelection()
            // exitEditMode reloads the saved list and installs another adapter.
            exitEditMode()
        }
    }

    /**
     * Example: with 3 records and 3 selected it is true, with 2 selected it is false. An empty
     * collection with nothing selected also gives true, because 0 equals 0.
     */
    private var allSelected = false
    /**
     * Reassigned on every reload; each adapter keeps the list it was built with.
     */
    lateinit var videoCollection: MutableList<Video.Record>
    /**
     * Replaced on every reload, delete and visibility change, so callers should not hold on to an
     * old instance.
     */
    lateinit var adapter: CollectionAdapter

    /**
     * Adapter for collection video list.
     * Supports edit mode with selection checkboxes and cover loading.
     */
    inner class CollectionAdapter(private val records: List<Video.Record>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Read in onBindViewHolder to show or hide each row's selector.
         */
        private var editMode = false
        /**
         * Set as a side effect of getItemCount, and read by onCreateViewHolder, selectAll and
         * deselectAll.
         */
        private var empty = false
        /**
         * Only selectAll and deselectAll invoke it; toggleSelection updates its own row directly
         * instead.
         */
        private var changeListener: (() -> Unit)? = null

        // Set of selected records for batch operations
        private val selectedRecords = mutableSetOf<Video.Record>()

        /** Zero-pad single digit (e.g., "5" -> "05") */
        private fun padTwoDigits(num: Int): String {
            // Example: 5 gives "05" and 42 gives "42". Negative numbers are not padded, but the
            // duration code only passes values of zero or more.
            return if (num in 0..9) "0$num" else "$num"
        }

        /**
         * Flips membership of one record, copies the result into its isSelected flag and redraws
         * that row's icon without rebinding. The position is the one captured when the row was
         * bound.
         */
        fun toggleSelection(position: Int, holder: RecyclerView.ViewHolder, fragment: CollectionFragment) {
            if (selectedRecords.contains(records[position])) selectedRecords.remove(records[position]) else selectedRecords.add(records[position])
            records[position].isSelected = selectedRecords.contains(records[position])
            holder.itemView.findViewById<ImageView>(R.id.iv_selector).setImageResource(if (selectedRecords.contains(records[position])) R.drawable.selected else R.drawable.unselected)
            fragment.refreshUi()
        }

        /**
         * isSmall is read from fragment.videoCollection while the bound record comes from records;
         * every adapter built here wraps the current videoCollection, so both point to the same
         * list. parentFragment must be a VideoPagerFragment, or the cast throws.
         */
        fun openRecordInPlayer(fragment: CollectionFragment, position: Int) {
            // A null isSmall counts as false. Small records go to page 6 of view_pager, the rest to
            // page 5. The page is switched without animation before the record is bound.
            if (fragment.videoCollection[position].isSmall != null && fragment.videoCollection[position].isSmall!!) {
                // If the parent has no view, the page is not switched, but the record is still
                // bound.
                fragment.parentFragment?.view?.findViewById<AutoHeightViewPager>(R.id.view_pager)?.setCurrentItem(6, false)
                ((fragment.parentFragment as VideoPagerFragment).getFragments()[6] as BaseRecordFragment?)?.bindRecord(2, records[position], null, null, null)
            } else {
                // This path passes true, 0 and an empty string for the last three arguments, where
                // the small path passes nulls.
                fragment.parentFragment?.view?.findViewById<AutoHeightViewPager>(R.id.view_pager)?.setCurrentItem(5, false)
                ((fragment.parentFragment as VideoPagerFragment).getFragments()[5] as BaseRecordFragment?)?.bindRecord(2, records[position], true, 0, "")
            }
        }

        /**
         * Replaces any earlier listener; only one is kept.
         */
        fun setSelectionListener(listener: () -> Unit) {
            this.changeListener = listener
        }

        /**
         * Holds no view references; each bind looks its views up by id.
         */
        inner class CollectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        /**
         * When empty is set, the placeholder row is left exactly as inflated. Click listeners
         * capture the position at bind time.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (!empty) {
                val fragment = this@CollectionFragment
                // Configure checkbox visibility
                holder.itemView.findViewById<ImageView>(R.id.iv_selector).visibility = if (editMode) View.VISIBLE else View.GONE
                holder.itemView.findViewById<ImageView>(R.id.iv_selector).setOnClickListener {
                    toggleSelection(position, holder, fragment)
                }
                // Uses the record's isSelected flag rather than the selection set; the toggle and
                // bulk methods keep the two in step.
                holder.itemView.findViewById<ImageView>(R.id.iv_selector).setImageResource(if (records[position].isSelected) R.drawable.selected else R.drawable.unselected)

                // Load cover
                with(holder.itemView) {
                    // The cover is center-cropped into iv_cover.
                    Glide.with(context).load(records[position].coverUri).apply(RequestOptions.bitmapTransform(MultiTransformation(CenterCrop()))).into(findViewById<ImageView>(R.id.iv_cover))
                    findViewById<TextView>(R.id.tv_title).text = records[position].title
                    findViewById<TextView>(R.id.tv_author).text = records[position].author
                    // Format duration
                    val durationStr = records[position].duration!!.let { dur ->
                        when {
                            // duration must be non-null, or !! throws. Zero or negative values
                            // show "00:00".
                            dur <= 0 -> "00:00"
                            // Example: 125 seconds gives 2 minutes and 5 seconds, shown as
                            // "02:05".
                            dur < 3600 -> {
                                val minutes = dur / 60
                                val remainingSeconds = dur % 60
                                "${padTwoDigits(minutes)}:${padTwoDigits(remainingSeconds)}"
                            }
                            else -> {
                                // Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds,
                                // shown as "01:02:05".
                                val hours = dur / 3600
                                // 100 hours or more, for example 360000 seconds, is capped at
                                // "99:59:59".
                                if (hours > 99) "99:59:59" else {
                                    val minutes = (dur % 3600) / 60
                                    val secs = dur % 60
                                    "${padTwoDigits(hours)}:${padTwoDigits(minutes)}:${padTwoDigits(secs)}"
                                }
                            }
                        }
                    }
                    findViewById<TextView>(R.id.tv_duration).text = durationStr
                    // Counts above ten thousand are shown in units of 万
                    val viewCountStr = if (records[position].views != null) {
                        // A null views field shows 0 without calling ViewCounts.count.
                        val views = ViewCounts.count(records[position])
                        // The test is strict, so exactly 10000 is shown as the plain number
                        // "10000".
                        if (views > 10000) {
                            val builder = StringBuilder()
                            CountFormatter.format(10000, BigDecimal(views), 1, 1, builder)
                            builder.append('万').toString()
                        } else {
                            views.toString()
                        }
                    } else "0"
                    findViewById<TextView>(R.id.tv_view_count).text = "${viewCountStr}次观看"
                    // A tap anywhere on the row opens the record at the position bound here.
                    setOnClickListener { openRecordInPlayer(fragment, position) }
                }
            }
        }
        /**
         * The layout depends on the empty flag that getItemCount sets, so getItemCount must have
         * run first.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (empty) return CollectionViewHolder(LayoutInflater.from(this@CollectionFragment.context).inflate(R.layout.item_search_empty, parent, false))
            return CollectionViewHolder(LayoutInflater.from(this@CollectionFragment.context).inflate(R.layout.item_record_editable, parent, false))
        }

        /**
         * An empty list reports one row, the placeholder; three records report 3.
         */
        override fun getItemCount(): Int {
            empty = records.isEmpty()
            return if (empty) 1 else records.size
        }

        /** Clear all selections. */
        fun clearSelection() {
            // Only the set is cleared; records keep their isSelected flags.
            selectedRecords.clear()
        }

        /** Check if in edit mode. */
        fun isEditMode(): Boolean {
            return editMode
        }

        /** Get set of currently selected records. */
        fun getSelectedRecords(): Set<Video.Record> = selectedRecords

        /** Select all records and notify listener. */
        fun selectAll() {
            // When the list is empty the listener is not called.
            if (!empty) {
                records.forEachIndexed { index, record ->
                    selectedRecords.add(record)
                    records[index].isSelected = true
                }
                changeListener?.invoke()
            }
        }

        /** Toggle edit mode and refresh UI. */
        fun setEditMode(mode: Boolean) {
            // Only the fragment's controls are refreshed here; selector visibility is applied per
            // row in onBindViewHolder.
            editMode = mode
            refreshUi()
        }

        /** Deselect all records and notify listener. */
        fun deselectAll() {
            // Clears both the set and every record's flag, so later rebinds draw unselected icons.
            if (!empty) {
                selectedRecords.clear()
                records.forEachIndexed { index, record ->
                    records[index].isSelected = false
                }
                changeListener?.invoke()
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Before the view is made, onCreateView loads the collection itself.
        if (view == null) return
        // Reload collection from storage
        videoCollection = CollectionStore.load(
            requireContext(), "collection",
            object : TypeToken<MutableList<Video.Record>>() {}.type
        )
        // The list is shown and selected through a new adapter over the reloaded collection.
        adapter = CollectionAdapter(videoCollection)
        // The lambda reads the adapter property at call time, so it notifies whichever adapter is
        // current.
        adapter.setSelectionListener { adapter.notifyDataSetChanged() }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setAdapter(adapter)
        adapter.notifyDataSetChanged()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Loaded before inflation so that videoCollection is ready when onViewCreated builds the
        // first adapter.
        videoCollection = CollectionStore.load(
            requireContext(), "collection",
            object : TypeToken<MutableList<Video.Record>>() {}.type
        )
        return inflater.inflate(R.layout.layout_collection_page, container, false)
    }

    /**
     * Reset to view mode after edit.
     * Resets edit UI, reloads data, and refreshes adapter.
     */
    fun exitEditMode() {
        // The action bar and edit label are null-safe lookups, so this works even if either view
        // is missing from the layout.
        requireView().findViewById<LinearLayout>(R.id.action)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.edit)?.text = "编辑"
        // Runs against the old adapter's selection before the reload replaces it.
        refreshUi()
        // This also calls refreshUi a second time, still on the old adapter.
        adapter.setEditMode(false)
        videoCollection = CollectionStore.load(
            requireContext(), "collection",
            object : TypeToken<MutableList<Video.Record>>() {}.type
        )
        // The new adapter starts outside edit mode with an empty selection set.
        adapter = CollectionAdapter(videoCollection)
        adapter.setSelectionListener {
            adapter.notifyDataSetChanged()
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setAdapter(adapter)
    }

    /** Update delete button state and select-all text. */
    private fun refreshUi() {
        with(requireView().findViewById<TextView>(R.id.btn_select_all)) {
            // The delete button is enabled only while at least one record is selected; the colour
            // below follows this state.
            isEnabled = adapter.getSelectedRecords().isNotEmpty()
            setTextColor(if (isEnabled) resources.getColor(App.getInstance().theme.colorRes) else Color.parseColor("#99000000"))
        }
        // Update text based on selection state
        if (adapter.getSelectedRecords().size == videoCollection.size) {
            // Example: 3 selected of 3 shows "取消全选" and sets allSelected; 2 of 3 shows "全选" and
            // clears it.
            requireView().findViewById<TextView>(R.id.tv_select_all).text = "取消全选"
            allSelected = true
        } else {
            requireView().findViewById<TextView>(R.id.tv_select_all).text = "全选"
            allSelected = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Each click handler gets this fragment and a numeric code.
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener(SettingsClickHandler(this, 3))
        requireView().findViewById<TextView>(R.id.edit).setOnClickListener(EditModeClickHandler(this, 2))
        // Toggle select all/none
        requireView().findViewById<TextView>(R.id.tv_select_all).setOnClickListener(FeedClickHandler(this, 4))
        // Delete the selected records, save the collection and leave edit mode
        requireView().findViewById<TextView>(R.id.btn_select_all).setOnClickListener(MainClickHandler(this, 1))
        with(requireView().findViewById<RecyclerView>(R.id.recyclerView)) {
            // Rows are laid out as a vertical list, in normal (not reversed) order.
            setLayoutManager(CustomLinearLayoutManager(this@CollectionFragment.context, RecyclerView.VERTICAL, false))
            setItemAnimator(DefaultItemAnimator())
            // Row heights may vary, so size is not treated as fixed.
            setHasFixedSize(false)
            setOverScrollMode(View.OVER_SCROLL_NEVER)
            // adapter is first assigned here. refreshUi and setUserVisibleHint read it and would
            // throw before this point.
            this@CollectionFragment.adapter = CollectionAdapter(videoCollection)
            this@CollectionFragment.adapter.setSelectionListener {
                this@CollectionFragment.adapter.notifyDataSetChanged()
            }
            setAdapter(this@CollectionFragment.adapter)
        }
    }

    /**
     * Part of IResume; calling it does nothing here.
     */
    override fun resume() {}
}
