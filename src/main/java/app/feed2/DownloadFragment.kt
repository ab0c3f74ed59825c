/*
 * Lists the records stored under "download" and lets the user select and delete them in an edit
 * mode. videoDownload is read from CollectionStore, and a new RecordAdapter is built over it in
 * onViewCreated, setUserVisibleHint, exitEditMode and deleteSelected, so each reload discards the
 * current selection. Selection is kept twice, in the adapter's selected set and in each record's
 * isSelected flag; updateSelectionUi reads the set to refresh the action view and the select-all
 * label. onCreateView must load videoDownload before onViewCreated builds the adapter, and tapping
 * a row opens the record on page 6 or 5 of the parent pager.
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
import app.click.EditModeClickHandler
import app.click.FeedClickHandler
import app.click.MainClickHandler
import app.click.SettingsClickHandler
import app.collection.App
import app.collection.CountFormatter
import app.stats.ViewCounts
import app.storage.CollectionStore
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.google.gson.reflect.TypeToken
import com.dralarel.qwq.video.v.sdk.CustomLinearLayoutManager
import com.dralarel.qwq.video.v.sdk.api.IResume
import com.dralarel.qwq.video.v.sdk.api.Video
import com.dralarel.qwq.video.v.sdk.widget.AutoHeightViewPager
import java.io.File
import java.math.BigDecimal

class DownloadFragment : Fragment(), IResume {
    /**
     * Set only by updateSelectionUi and read by toggleSelectAll; an empty list counts as all
     * selected, because 0 selected equals 0 records.
     */
    private var allSelected: Boolean = false

    lateinit var videoDownload: MutableList<Video.Record>

    /**
     * Assigned in onViewCreated; updateSelectionUi and the companion functions throw if they run
     * before that.
     */
    lateinit var adapter: RecordAdapter

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Before the view is made, onCreateView loads the list itself.
        if (view == null) return
        // Reloading here picks up records that DownloadCallback saved while this page was hidden;
        // the new adapter starts with an empty selected set and isEditable false.
        videoDownload = CollectionStore.load(requireContext(), "download", object :
            TypeToken<MutableList<Video.Record>>() {}.type)
        adapter = RecordAdapter(videoDownload)
        adapter.setChangeListener { adapter.notifyDataSetChanged() }
        (requireView().findViewById<View>(2131362221) as RecyclerView).setAdapter(adapter)
    }

    override fun resume() {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Loaded before inflating so that onViewCreated, which runs next, can build the adapter
        // over it.
        videoDownload = CollectionStore.load(requireContext(), "download", object :
            TypeToken<MutableList<Video.Record>>() {}.type)
        return inflater.inflate(2131558440, container, false)
    }

    /**
     * Needs both the view and the adapter. Enables the action view only when at least one record
     * is selected, coloring it with the theme color or translucent black. It then compares the
     * selection size with videoDownload: 3 of 3 selected gives "取消全选" and allSelected true, while
     * 2 of 3 gives "全选" and false.
     */
    private fun updateSelectionUi() {
        (requireView().findViewById<View>(2131361926) as TextView).isEnabled = adapter.selected.isNotEmpty()
        (requireView().findViewById<View>(2131361926) as TextView).setTextColor(
            if (requireView().findViewById<TextView>(2131361926).isEnabled) resources.getColor(
                App.getInstance().theme.colorRes
            ) else Color.parseColor("#99000000")
        )

        if (adapter.selected.size == videoDownload.size) {
            (requireView().findViewById<View>(2131362259) as TextView).setText("取消全选")
            allSelected = true
        } else {
            (requireView().findViewById<View>(2131362259) as TextView).setText("全选")
            allSelected = false
        }
    }

     /**
      * Hides the bottom bar and restores the edit label through view?, so those steps are skipped
      * without a view, but updateSelectionUi and requireView below still need one. It then reloads
      * the list from storage and installs a fresh adapter whose selected set is empty.
      */
     fun exitEditMode() {
        val editBottomBar = view?.findViewById<LinearLayout?>(2131361900)
        editBottomBar?.visibility = View.GONE
        val btnEdit =  view?.findViewById<TextView?>(2131361988)
        btnEdit?.text = "编辑"
        updateSelectionUi()
        adapter.isEditable = false
        videoDownload = CollectionStore.load(requireContext(), "download", object :
            TypeToken<MutableList<Video.Record>>() {}.type)
        adapter = RecordAdapter(videoDownload)
        adapter.setChangeListener { adapter.notifyDataSetChanged() }
        (requireView().findViewById<View>(2131362221) as RecyclerView).setAdapter(adapter)
    }

    /**
     * Shows one placeholder row when records is empty, otherwise one row per record. The empty
     * flag is written by getItemCount, which RecyclerView calls before creating or binding rows,
     * and it then chooses the layout and makes binding skip the row.
     */
    inner class RecordAdapter(private val records: List<Video.Record>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var empty = false
        /**
         * LinkedHashSet ignores duplicates and keeps tap order; membership follows Video.Record
         * equality, and deleteSelected removes these same records from the list.
         */
        val selected: MutableSet<Video.Record> = LinkedHashSet<Video.Record>()

        /**
         * Called by selectAll and deselectAll; every place that creates an adapter sets it to
         * notifyDataSetChanged, so rows rebind and show the new flags.
         */
        private var changeListener: (() -> Unit)? = null

        fun setChangeListener(listener: (() -> Unit)?) {
            this.changeListener = listener
        }

        /**
         * Each assignment refreshes the selection UI; rows show or hide their check icon only when
         * they are next bound.
         */
        var isEditable: Boolean = false
            set(editable) {
                field = editable
                updateSelectionUi()
            }

        inner class ItemViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view: View
            if (empty) {
                view = LayoutInflater.from(context)
                    .inflate(2131558448, parent, false)
            } else {
                view = LayoutInflater.from(context)
                    .inflate(2131558451, parent, false)
            }
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (empty) return
            val fragment = this@DownloadFragment
            holder.itemView.findViewById<ImageView>(2131361915)
                ?.setVisibility(if (this.isEditable) View.VISIBLE else View.GONE)
            // The listener keeps the position from bind time. It toggles the record in selected
            // and copies the result into isSelected, so a later rebind shows the same icon. Then
            // it swaps the icon and refreshes the selection UI.
            holder.itemView.findViewById<ImageView>(2131361915)?.setOnClickListener {
                if (selected.contains(records.get(position))) {
                    selected.remove(records.get(position))
                } else {
                    selected.add(records.get(position))
                }
                records.get(position).isSelected = selected.contains(records.get(position))
                holder.itemView.findViewById<ImageView?>(2131361915)?.setImageResource(
                    if (selected.contains(records.get(position))) 2131231057 else 2131231056
                )
                fragment.updateSelectionUi()
            }
            // The starting icon comes from the record's isSelected flag, which the per-row toggle
            // above and selectAll/deselectAll write.
            if (records.get(position).isSelected) {
                holder.itemView.findViewById<ImageView?>(2131361915)
                    ?.setImageResource(2131231057)
            } else {
                holder.itemView.findViewById<ImageView?>(2131361915)?.setImageResource(2131231056)
            }

            // Load cover image
            val cover = holder.itemView.findViewById<ImageView?>(2131361944)
            if (cover != null) {
                Glide.with(holder.itemView.context).load(records.get(position).coverUri)
                    .apply(RequestOptions.bitmapTransform(MultiTransformation(CenterCrop())))
                    .into(cover)
            }

            holder.itemView.findViewById<TextView?>(2131362347)?.setText(records.get(position).title)
            holder.itemView.findViewById<TextView?>(2131361883)?.setText(records.get(position).author)
            // duration!! throws on a record without a duration.
            holder.itemView.findViewById<TextView?>(2131361981)?.setText(
                formatDuration(
                    records.get(
                        position
                    ).duration!!
                )
            )
            // A null views field shows "0" without calling ViewCounts.
            holder.itemView.findViewById<TextView?>(2131362388)?.setText(
                (if (records.get(position)
                        .views != null
                ) {
                    // Counts above 10000 go through CountFormatter with 10000 as the first
                    // argument and get '万' appended; exactly 10000 is not above the limit and
                    // shows as "10000次观看".
                    val viewCount = ViewCounts.count(records.get(position))
                    if (viewCount > 10000) {
                        val builder = StringBuilder()
                        CountFormatter.format(10000, BigDecimal(viewCount), 1, 1, builder)
                        builder.append('万').toString()
                    } else {
                        viewCount.toString()
                    }
                } else "0") + "次观看"
            )

            // isSmall decides the target page. When it is true, as DownloadCallback sets it, page
            // 6 opens and the record is bound with null extras. When it is null or false, page 5
            // opens with true, 0 and an empty string. The flag is read from videoDownload, while
            // the bound record comes from records.
            holder.itemView.setOnClickListener {
                if (videoDownload.get(position).isSmall != null && videoDownload.get(position).isSmall!!) {
                    parentFragment?.view?.findViewById<AutoHeightViewPager>(2131362383)
                        ?.setCurrentItem(6, false)
                    // The cast throws if the parent fragment is not a VideoPagerFragment.
                    val page = (parentFragment as VideoPagerFragment).getFragments()
                        .get(6) as BaseRecordFragment?
                    page?.bindRecord(3, records.get(position), null, null, null)
                } else {
                    parentFragment?.view?.findViewById<AutoHeightViewPager>(2131362383)
                        ?.setCurrentItem(5, false)
                    val page = (parentFragment as VideoPagerFragment).getFragments()
                        .get(5) as BaseRecordFragment?
                    page?.bindRecord(3, records.get(position), true, 0, "")
                }
            }
        }

        /**
         * Treats duration as seconds. 75 gives minutes 1 and "01:15". 3725 gives 62 minutes, so
         * hours is 1, minutesPart is 2, secondsPart is 3725-3600-120=5, and the result is
         * "01:02:05". Zero or less gives "00:00", and more than 99 hours, from 360000 seconds up,
         * is capped at "99:59:59".
         */
        private fun formatDuration(duration: Int): String {
            // 确保 校验 duration 是一个合理的值
            if (duration <= 0) return "00:00"

            val totalSeconds = duration
            val minutes = totalSeconds / 60
            if (minutes < 60) {
                val seconds = totalSeconds % 60
                return formatTimePart(minutes) + ":" + formatTimePart(seconds)
            }

            val hours = minutes / 60
            if (hours > 99) {
                return "99:59:59"
            }

            val minutesPart = minutes % 60
            val secondsPart = totalSeconds - (hours * 3600) - (minutesPart * 60)
            return formatTimePart(hours) + ":" + formatTimePart(minutesPart) + ":" + formatTimePart(secondsPart)
        }


        /**
         * Reports 1 for an empty list so the placeholder row is shown, and stores the empty flag
         * that the other methods read.
         */
        override fun getItemCount(): Int {
            empty = records.isEmpty()
            return if (empty) 1 else records.size
        }

        /**
         * Clears only the set; the isSelected flags on the records stay as they were.
         */
        fun clearSelection() {
            selected.clear()
        }

        /**
         * Does nothing while the placeholder is shown. Writes both the set and every record's
         * flag, then asks the listener to rebind; the label and action view are refreshed by the
         * caller.
         */
        fun selectAll() {
            if (!empty) {
                for (i in records.indices) {
                    selected.add(records.get(i))
                    records.get(i).isSelected = true
                }
                if (changeListener != null) {
                    changeListener!!.invoke()
                }
            }
        }

        fun deselectAll() {
            if (!empty) {
                selected.clear()
                for (i in records.indices) {
                    records.get(i).isSelected = false
                }

                if (changeListener != null) {
                    changeListener!!.invoke()
                }
            }
        }

        /**
         * Pads 0 to 9 to two digits; larger values are returned as they are.
         */
        private fun formatTimePart(timePart: Int): String {
            return if (timePart >= 0 && timePart < 10) {
                "0$timePart"
            } else timePart.toString()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Wires the four controls to click handlers, each given this fragment and a distinct number.
     * It then sets up the list and builds the first adapter over the list that onCreateView
     * loaded.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(2131361890).setOnClickListener(SettingsClickHandler(this, 4))
        requireView().findViewById<TextView>(2131361988).setOnClickListener(EditModeClickHandler(this, 3))
        requireView().findViewById<TextView>(2131362259).setOnClickListener(FeedClickHandler(this, 5))

        requireView().findViewById<TextView>(2131361926).setOnClickListener(MainClickHandler(this, 2))
        (requireView().findViewById<View>(2131362221) as RecyclerView).setLayoutManager(
            CustomLinearLayoutManager(
                context,
                RecyclerView.VERTICAL,
                false
            )
        )
        (requireView().findViewById<View>(2131362221) as RecyclerView).setItemAnimator(DefaultItemAnimator())
        (requireView().findViewById<View>(2131362221) as RecyclerView).setHasFixedSize(false)
        (requireView().findViewById<View>(2131362221) as RecyclerView).setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER)
        adapter = RecordAdapter(videoDownload)
        adapter.setChangeListener { adapter.notifyDataSetChanged() }
        (requireView().findViewById<View>(2131362221) as RecyclerView).setAdapter(adapter)
    }

    companion object {
        const val ZERO: Int = 0

        @JvmStatic
        fun deleteSelected(fragment: DownloadFragment, view: View?) {
            // Each selected record's local file is deleted and the record is removed from
            // videoDownload by equality; records with a null localUri are only removed from the
            // list.
            for (record in fragment.adapter.selected) {
                // The downloaded file; videoUri is the remote address.
                record.localUri?.let { File(it).delete() }
                fragment.videoDownload.remove(record)
            }
            CollectionStore.save(fragment.requireContext(), "download", fragment.videoDownload)
            fragment.adapter = fragment.RecordAdapter(fragment.videoDownload)
            fragment.adapter.setChangeListener { fragment.adapter.notifyDataSetChanged() }
            (fragment.requireView().findViewById<View?>(2131362221) as RecyclerView).setAdapter(fragment.adapter)
            // deselectAll on the new adapter clears isSelected on every remaining record and
            // rebinds; exitEditMode then loads the saved list again and replaces this adapter too.
            fragment.adapter.deselectAll()
            fragment.adapter.clearSelection()
            fragment.exitEditMode()
        }

        @JvmStatic
        fun toggleSelectAll(fragment: DownloadFragment, view: View?) {
            // allSelected comes from the last updateSelectionUi, so the toggle follows the label
            // currently shown.
            if (fragment.allSelected) {
                fragment.adapter.deselectAll()
            } else {
                fragment.adapter.selectAll()
            }
            fragment.updateSelectionUi()
        }
    }
}
