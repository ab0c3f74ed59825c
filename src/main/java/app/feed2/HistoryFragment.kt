/*
 * Shows the saved video history as a list whose rows can be opened, or selected in an edit mode
 * and deleted. The list is read from CollectionStore under "videoHistory" into historyRecords, and
 * each reload wraps it in a fresh HistoryAdapter attached to history_list. The adapter keeps
 * chosen records in selectedRecords and mirrors them in each record's isSelected flag.
 * updateSelectionUi derives the delete button state, the select-all label and allSelected from
 * that set. deleteSelected saves the shortened list, then setupList reads it back from storage and
 * attaches a new adapter.
 */
package app.feed2

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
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
import app.stats.ViewCounts
import app.storage.CollectionStore
import app.click.EditModeClickHandler
import app.click.FeedClickHandler
import app.click.MainClickHandler
import app.click.SettingsClickHandler
import app.collection.App
import app.collection.CountFormatter
import app.feed.ItemClickListener
import app.feed.ItemToggleClickListener
import app.logging.AppLog
import java.math.BigDecimal

class HistoryFragment:Fragment(), IResume {
    /**
     * Set only by updateSelectionUi, and true when the selection is as large as the loaded list;
     * toggleSelectAll reads it to choose between clearing and filling the selection.
     */
    private var allSelected = false
    /**
     * Replaced on every reload; first assigned in onViewCreated, which must have run before
     * setupList or updateSelectionUi read it.
     */
    lateinit var adapter:HistoryAdapter
    /**
     * Loaded in onCreateView before onViewCreated wraps it; updateSelectionUi compares its size
     * with the selection's size.
     */
    lateinit var historyRecords:MutableList<Video.Record>

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Before the view is made, onCreateView loads the history itself.
        if (view == null) return
        // Runs whether the fragment is becoming visible or hidden, reading the stored list again
        // each time.
        historyRecords = CollectionStore.load(requireContext(),"videoHistory",object:
            TypeToken<MutableList<Video.Record?>?>(){}.type)
        // The list is shown and selected through a new adapter over the reloaded history.
        adapter = HistoryAdapter(historyRecords)
        // The lambda reads the fragment's adapter property when it runs, so it notifies whichever
        // adapter is current then, not necessarily this one.
        adapter.setRefreshCallbackValue { adapter.notifyDataSetChanged() }
        requireView().findViewById<RecyclerView>(R.id.history_list).adapter = adapter
        adapter.notifyDataSetChanged()

    }

    /**
     * Loads the history before the view exists so onViewCreated can wrap it. The ids that
     * onViewCreated looks up are used without null checks, so they must be present in this layout.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        frameLayout: ViewGroup?,
        bundle: Bundle?
    ): View? {
        AppLog.error("SettingHistory", "onCreateView===>")
        historyRecords = CollectionStore.load(requireContext(),"videoHistory",object:
            TypeToken<MutableList<Video.Record?>?>(){}.type)



        return inflater.inflate(R.layout.layout_empty, frameLayout, false)
    }

    /**
     * Leaves edit mode: hides the action view, resets the edit label and swaps in an adapter over
     * a fresh read of storage. updateSelectionUi runs twice, once directly and once through the
     * editable setter, and both times against the old adapter, before it is replaced.
     */
    fun setupList() {
        // Unlike other lookups, the action and edit views are checked for null, so layouts without
        // them do not throw here.
        if (requireView().findViewById<View?>(R.id.action) != null) {
            requireView().findViewById<View?>(R.id.action)!!.visibility = View.GONE
        }
        if (requireView().findViewById<View?>(R.id.edit) != null) {
            requireView().findViewById<TextView>(R.id.edit).text = "编辑"
        }
        updateSelectionUi()
        adapter.editable = false
        historyRecords = CollectionStore.load(requireContext(),"videoHistory",object:
            TypeToken<MutableList<Video.Record?>?>(){}.type)
        // The new adapter starts with an empty selection and editable false, so check icons stay
        // hidden when rows bind.
        adapter = HistoryAdapter(historyRecords)
        adapter.setRefreshCallbackValue { adapter.notifyDataSetChanged() }
        requireView().findViewById<RecyclerView>(R.id.history_list).adapter = adapter
    }



    override fun resume() {
    }

    /**
     * Gives the header, edit, select-all and delete controls handler objects, each built with this
     * fragment and an integer code. It then configures the list and attaches the first adapter
     * over the records loaded in onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        requireView().findViewById<ImageView>(R.id.header_icon).setOnClickListener(
            SettingsClickHandler(
                this,
                5
            )
        )
        requireView().findViewById<TextView>(R.id.edit).setOnClickListener(
            EditModeClickHandler(
                this,
                4
            )
        )
        requireView().findViewById<TextView>(R.id.select_all_button).setOnClickListener(
            FeedClickHandler(
                this,
                6
            )
        )
        requireView().findViewById<TextView>(R.id.delete_button).setOnClickListener(
            MainClickHandler(
                this,
                3
            )
        )
        requireView().findViewById<RecyclerView>(R.id.history_list).layoutManager =
            CustomLinearLayoutManager(
                requireContext(),
                1,
                false
            )
        requireView().findViewById<RecyclerView>(R.id.history_list).itemAnimator =
            DefaultItemAnimator()
        // The list does not take part in nested scrolling with a scrolling parent and shows no
        // overscroll effect.
        requireView().findViewById<RecyclerView>(R.id.history_list).isNestedScrollingEnabled = false
        requireView().findViewById<RecyclerView>(R.id.history_list).overScrollMode =
            View.OVER_SCROLL_NEVER
        adapter = HistoryAdapter(historyRecords)
        adapter.setRefreshCallbackValue { adapter.notifyDataSetChanged() }
        requireView().findViewById<RecyclerView>(R.id.history_list).adapter = adapter
    }

    private fun updateSelectionUi() {
        // Delete is enabled only while something is selected. It is drawn in the theme color when
        // enabled and in translucent black otherwise.
        requireView().findViewById<TextView>(R.id.delete_button).isEnabled =
            !adapter.selectedRecords.isEmpty()
        requireView().findViewById<TextView>(R.id.delete_button).setTextColor(
            if (requireView().findViewById<TextView>(R.id.delete_button).isEnabled) resources.getColor(
                App.getInstance().theme.colorRes
            ) else Color.parseColor("#99000000")
        )
        // With 3 records and 3 selected, allSelected becomes true; with 2 selected it becomes
        // false. With an empty history and no selection, 0 equals 0, so it is true.
        if (adapter.selectedRecords.size == historyRecords.size) {
            (requireView().findViewById<View>(R.id.select_all_button) as TextView).text = "取消全选"
            allSelected = true
        } else {
            (requireView().findViewById<View>(R.id.select_all_button) as TextView).text = "全选"
            allSelected = false
        }
    }

    /**
     * Binds records to rows, or a single placeholder row when the list is empty, and holds the
     * selection for edit mode. Being inner, it calls the fragment's updateSelectionUi and
     * requireContext directly.
     */
    inner class HistoryAdapter(private val records: MutableList<Video.Record>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * A LinkedHashSet holds a record at most once and iterates in the order of selection.
         * Membership depends on the record's equals and hashCode.
         */
        val selectedRecords:MutableSet<Video.Record> = LinkedHashSet()
        /**
         * The setter refreshes the fragment's controls. Check icons only change visibility when
         * rows are rebound, because onBindViewHolder reads this flag.
         */
        var editable: Boolean = false
            set(editable) {
                field = editable
                updateSelectionUi()
            }
        /**
         * Invoked after selectAll and deselectAll so rows redraw their check icons.
         */
        private var refreshCallback: (() -> Unit)? = null
        /**
         * Written by getItemCount and read by row creation, binding and the select methods, so it
         * is current only after RecyclerView has asked for the count.
         */
        private var showingEmpty = false

        /**
         * Moves the parent's pager and hands record i to that page's BaseRecordFragment. Records
         * with isSmall true go to page 6 with null extras; all others, including isSmall null, go
         * to page 5 with true and 0. The parent must be a VideoPagerFragment, or the cast throws.
         */
        fun openRecord(fragment: HistoryFragment,i : Int,adapter: HistoryAdapter,view: View?){
            AppLog.error(
                "History",
                if (fragment.historyRecords.get(i).isSmall == null) "null" else fragment.historyRecords.get(
                    i
                ).isSmall.toString() + ""
            )
            if (fragment.historyRecords[i].isSmall == true) {
                (fragment.parentFragment?.view
                    ?.findViewById<View>(R.id.view_pager) as AutoHeightViewPager?)?.setCurrentItem(
                    6,
                    false
                )
                // The pager moves first, and a missing pager view is skipped by the safe calls. A
                // page of another fragment type makes this cast throw; only a null entry yields
                // null.
                val record = (fragment.parentFragment as VideoPagerFragment).getFragments().get(6) as BaseRecordFragment?
                if (record == null) {
                    // If page 6 holds no BaseRecordFragment, the pager has moved but no record is
                    // bound.
                    return
                }

                record.bindRecord(1, adapter.records.get(i), null, null, null)
            } else {
                (fragment.parentFragment?.view
                    ?.findViewById<View>(R.id.view_pager) as AutoHeightViewPager?)?.setCurrentItem(
                    5,
                    false
                )
                // A null page here is skipped through the safe call.
                val record = (fragment.parentFragment as VideoPagerFragment).getFragments().get(5) as BaseRecordFragment?
                record?.bindRecord(1, adapter.records.get(i),true,0, "")
            }
        }
        /**
         * Flips record i in or out of the selection, redraws the holder's check icon from the set
         * and refreshes the fragment's controls. Tapping an unselected row adds it, sets
         * isSelected true and shows ic_checked; a second tap reverses all three.
         */
        fun toggleSelection(adapter: HistoryAdapter,i: Int,holder: RecyclerView.ViewHolder,fragment: HistoryFragment,view: View?){
            if (adapter.selectedRecords.contains(adapter.records.get(i))) {
                adapter.selectedRecords.remove(adapter.records.get(i))
            } else {
                adapter.selectedRecords.add(adapter.records.get(i))
            }
            // The flag follows the set, so a rebound row and the saved list show the same choice.
            adapter.records.get(i).isSelected = adapter.selectedRecords.contains(adapter.records.get(i))
            (holder.itemView.findViewById<View>(R.id.check_icon) as ImageView).setImageResource(
                if (adapter.selectedRecords.contains(
                        adapter.records.get(
                            i

                        )
                    )
                ) R.drawable.ic_checked else R.drawable.ic_unchecked
            )
            fragment.updateSelectionUi()
        }

        /**
         * 7 becomes "07", 42 stays "42", and negatives such as -3 stay unpadded.
         */
        private fun padTwoDigits(value: Int): String {
            return if (value in 0..9) "0$value" else value.toString() + ""
        }

        /**
         * Replaces any earlier callback; null leaves selectAll and deselectAll with no redraw.
         */
        fun setRefreshCallbackValue(callback: (() -> Unit)?) {
            refreshCallback = callback
        }

        /**
         * Fills a record row; the placeholder row has nothing to bind. Listeners capture position
         * i, so they act on the position from the most recent bind.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
            if (!showingEmpty) {

                val itemView = holder.itemView
                (itemView.findViewById<View>(R.id.check_icon) as ImageView).visibility =
                    if (editable) View.VISIBLE else View.GONE
                (itemView.findViewById<View>(R.id.check_icon) as ImageView).setOnClickListener(ItemToggleClickListener(this, i,holder,this@HistoryFragment,2))
                (itemView.findViewById<View>(R.id.check_icon) as ImageView).setImageResource(if (records.get(
                        i
                    ).isSelected
                ) R.drawable.ic_checked else R.drawable.ic_unchecked)
                // The cover is loaded from coverUri and center-cropped into the image view.
                Glide.with(itemView.context)
                    .load(this.records.get(i).coverUri).apply(
                        RequestOptions.bitmapTransform(
                        MultiTransformation(
                            CenterCrop()
                        )
                    )).into((itemView.findViewById<View>(R.id.cover_image) as ImageView))
                (itemView.findViewById<View>(R.id.title_text) as TextView).text =
                    this.records.get(i).title
                (itemView.findViewById<View>(R.id.author_text) as TextView).text =
                    this.records.get(i).author
                val durationView = itemView.findViewById<View>(R.id.duration_text) as TextView
                // The !! throws if a record has no duration.
                val duration = this.records.get(i).duration!!
                // Zero or less prints "00:00". Under an hour prints mm:ss, so 125 gives "02:05".
                // From 3600 on it prints hh:mm:ss, so 3725 gives "01:02:05". 360000 or more, past
                // 99 hours, is capped at "99:59:59".
                durationView.text =
                    if (duration <= 0) "00:00" else if (duration < 60 * 60) {
                        val minute = duration / 60
                        val second = duration % 60
                        padTwoDigits(minute) + ":" + padTwoDigits(second)
                    } else {
                        val hour = duration / (60 * 60)
                        if (hour > 99) "99:59:59" else {
                            val minute = duration % (60 * 60) / 60
                            padTwoDigits(hour) + ":" + padTwoDigits(
                                minute
                            ) + ":" + padTwoDigits(duration - hour * 60 * 60 - minute * 60)
                        }
                    }
                (itemView.findViewById<View>(R.id.views_text) as TextView).text =
                    (if (this.records.get(i).views != null) {
                        // A null views field prints "0"; otherwise the count comes from
                        // ViewCounts, and every case ends with the 次观看 suffix.
                        val count = ViewCounts.count(this.records.get(i))
                        // Counts above 10000 are written by CountFormatter and given the 万 suffix;
                        // 10000 and below print as plain digits.
                        if (count > 10000) {
                            val builder = StringBuilder()
                            CountFormatter.format(
                                10000,
                                BigDecimal(count),
                                1,
                                1,
                                builder
                            )
                            builder.append('万').toString()
                        } else count.toString()
                    } else "0") + "次观看"
                itemView.setOnClickListener(ItemClickListener(this@HistoryFragment,i, this, 3))
            }
        }

        inner class ItemHolder(view: View) : RecyclerView.ViewHolder(view)
        /**
         * The viewType is ignored. The layout is chosen by showingEmpty: layout_empty2 for the
         * placeholder and layout_post_item_srl for records.
         */
        override fun onCreateViewHolder(viewGroup: ViewGroup,i: Int): RecyclerView.ViewHolder {
            val holder: RecyclerView.ViewHolder
            if (showingEmpty) {
                val itemView =
                    LayoutInflater.from(requireContext()).inflate(R.layout.layout_empty2, viewGroup,false)
                holder = ItemHolder(itemView)
            } else {
                val itemView =
                    LayoutInflater.from(requireContext()).inflate(R.layout.layout_post_item_srl, viewGroup,false)
                holder = ItemHolder(itemView)
            }
            return holder
        }

        /**
         * An empty list reports one row so the placeholder appears, and the choice is stored in
         * showingEmpty. 0 records give 1 row; 5 records give 5.
         */
        override fun getItemCount(): Int {
            showingEmpty = records.isEmpty()
            return if (showingEmpty) 1 else records.size
        }

        /**
         * Empties the set only; records keep their isSelected flags, and no redraw is requested.
         */
        fun clearSelection() {
            selectedRecords.clear()
        }

        /**
         * Skipped while the placeholder shows. The fragment's controls are not refreshed here;
         * toggleSelectAll does that afterwards.
         */
        fun selectAll() {
            if (!showingEmpty) {
                for (record in records) {
                    selectedRecords.add(record)
                    record.isSelected =true
                }
                refreshCallback?.invoke()
            }
        }

        /**
         * Clears the set and every flag, then redraws; also skipped while the placeholder shows.
         */
        fun deselectAll() {
            if (!showingEmpty) {
                selectedRecords.clear()
                for (record in records) {
                    record.isSelected =false
                }
                refreshCallback?.invoke()
            }
        }
    }
    companion object {
        /**
         * The loop reads the adapter's set while removing from historyRecords, a separate
         * collection. Each remove drops the first list element equal to the record.
         */
        fun deleteSelected(fragment: HistoryFragment, view: View?){
            for (record in fragment.adapter.selectedRecords) {
                fragment.historyRecords.remove(record)
            }
            // Saved before setupList, which reads this list back from storage.
            CollectionStore.save(fragment.requireContext(),"videoHistory",fragment.historyRecords)

            // This interim adapter has an empty selection. As a result, the updateSelectionUi
            // calls in setupList, made before it swaps in its own adapter, disable delete.
            fragment.adapter= fragment.HistoryAdapter(fragment.historyRecords)
            fragment.adapter.setRefreshCallbackValue(ReleaseAction(fragment))
            fragment.requireView().findViewById<RecyclerView>(R.id.history_list).adapter = fragment.adapter
            // Clears isSelected on the remaining records and runs the ReleaseAction callback,
            // unless this adapter already reports the placeholder.
            fragment.adapter.deselectAll()
            fragment.adapter.clearSelection()
            fragment.setupList()
        }
        fun refreshSelection(fragment: HistoryFragment){
            fragment.updateSelectionUi()
        }

        /**
         * Uses allSelected from the last updateSelectionUi call. When everything was selected it
         * clears the selection, otherwise it selects all, then refreshes the label and flag.
         */
        fun toggleSelectAll(fragment: HistoryFragment,view: View?) {
            if (fragment.allSelected) {
                fragment.adapter.deselectAll()
            } else {
                fragment.adapter.selectAll()
            }
            fragment.updateSelectionUi()
        }
    }
}
