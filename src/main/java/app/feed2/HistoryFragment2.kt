/*
 * Shows the saved video history as a horizontal list and wires the header buttons to their click
 * handlers. When the view is created, onViewCreated sets up the buttons and the RecyclerView, then
 * calls loadHistory, which reads the stored records and installs a new VideoAdapter. resume
 * repeats that load. Every view lookup goes through findCachedView, whose cache lasts for one view
 * hierarchy and is cleared in onDestroyView. A tapped row can be routed through handleItemClick,
 * which picks a parent-pager page from the record's isSmall flag and hands the record to the
 * fragment on that page.
 */
package app.feed2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.click.AboutClickHandler
import app.click.EditModeClickHandler
import app.click.FeedClickHandler
import app.click.MainClickHandler
import app.click.SettingsClickHandler
import app.collection.App
import app.feed.ItemClickListener
import app.feed.SearchClickListener
import app.logging.AppLog
import app.storage.CollectionStore
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.dralarel.qwq.video.v.sdk.R
import com.dralarel.qwq.video.v.sdk.api.IResume
import com.dralarel.qwq.video.v.sdk.api.Video
import com.dralarel.qwq.video.v.sdk.widget.AutoHeightViewPager
import java.util.LinkedHashMap
import java.util.Objects

class HistoryFragment2 : Fragment(), IResume {

    @JvmField
    val viewCache: MutableMap<Int, View> = LinkedHashMap()
    /**
     * Only onViewCreated reads this flag, so setLayoutVisible has to run before the view is
     * created to change the settings button.
     */
    private var layoutVisible = false

    fun loadHistory() {
        val context = requireContext()
        // Reads the list stored under the "videoHistory" key, using RecordListType to keep the
        // generic element type. The cast assumes the store returns a List.
        val records: List<Video.Record> = (CollectionStore.load(
            context,
            "videoHistory",
            RecordListType().type
        ) as List<Video.Record>)

        (findCachedView(R.id.b_recordList) as RecyclerView).setAdapter(VideoAdapter(records))

        // A new adapter is set on every call, so an empty result still replaces old rows before
        // the list is hidden.
        if (records.isEmpty()) {
            (findCachedView(R.id.b_recordList) as RecyclerView).setVisibility(View.GONE)

        } else {
            (findCachedView(R.id.b_recordList) as RecyclerView).setVisibility(View.VISIBLE)
        }
    }


    /**
     * This does not touch an existing view. The value takes effect on the next onViewCreated.
     */
    fun setLayoutVisible(visible: Boolean) {
        layoutVisible = visible
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.page_record, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing here stops findCachedView from returning views of a destroyed hierarchy once a
        // new one is inflated.
        viewCache.clear()
    }

    /**
     * Each findCachedView result is cast without a null check, so every id used here must exist in
     * page_record or this throws.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (findCachedView(R.id.b_settingBtn) as LinearLayout).setVisibility(
            if (layoutVisible) View.VISIBLE else View.GONE
        )
        (findCachedView(R.id.b_settingBtn) as LinearLayout).setOnClickListener(
            SettingsClickHandler(
                this@HistoryFragment2, 6
            )
        )

        // This call only checks that the app's icons object is non-null and throws
        // NullPointerException otherwise. The returned value is not used for the image set next.
        Objects.requireNonNull(App.getInstance().icons)
        (findCachedView(R.id.b_historyIcon) as ImageView).setImageResource(2131231018)

        Objects.requireNonNull(App.getInstance().icons)
        (findCachedView(R.id.b_settingIcon) as ImageView).setImageResource(2131231016)

        Objects.requireNonNull(App.getInstance().icons)
        (findCachedView(R.id.b_menuIcon) as ImageView).setImageResource(2131231020)

        Objects.requireNonNull(App.getInstance().icons)
        (findCachedView(R.id.b_titleIcon) as ImageView).setImageResource(2131231019)

        (findCachedView(R.id.b_editBtn) as LinearLayout).setOnClickListener(
            EditModeClickHandler(this@HistoryFragment2, 5)
        )

        (findCachedView(R.id.b_hotBtn) as LinearLayout).setOnClickListener(
            FeedClickHandler(this@HistoryFragment2, 7)
        )

        (findCachedView(R.id.b_menuBtn) as LinearLayout).setOnClickListener(
            MainClickHandler(this@HistoryFragment2, 4)
        )

        (findCachedView(R.id.b_titleBtn) as LinearLayout).setOnClickListener(
            SearchClickListener(this@HistoryFragment2, 2)
        )

        (findCachedView(R.id.b_descBtn) as LinearLayout).setOnClickListener(
            AboutClickHandler(this@HistoryFragment2, 3)
        )
        ((findCachedView(R.id.b_recordList) as RecyclerView))
            .setLayoutManager(
                LinearLayoutManager(
                    this@HistoryFragment2.context,
                    LinearLayoutManager.HORIZONTAL,
                    false
                )
            )
        ((findCachedView(R.id.b_recordList) as RecyclerView))
            .setItemAnimator(DefaultItemAnimator())
        ((findCachedView(R.id.b_recordList) as RecyclerView))
            .setHasFixedSize(false)

        ((findCachedView(R.id.b_recordList) as RecyclerView))
            .setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER)

        // The list's layout manager and settings are applied above, so the first adapter is bound
        // to a configured RecyclerView.
        loadHistory()
    }

    /**
     * Reloads the history from storage each time the host signals a resume, so the list picks up
     * newly saved records.
     */
    override fun resume() {
        AppLog.debug("HotFragment", "setting onResume userVisibleHint:${this@HistoryFragment2.userVisibleHint}")
        loadHistory()
    }

    /**
     * Returns null while the fragment has no view or the id is not found. Null results are not
     * cached, so a later call looks the view up again.
     */
    fun findCachedView(viewId: Int): View? {
        return viewCache[viewId] ?: run {
            view?.findViewById<View>(viewId)?.also { viewCache[viewId] = it }
        }
    }

    companion object {
        const val UNSET: Int = 0

        @JvmStatic
        fun handleItemClick(
            adapter: VideoAdapter,
            pos: Int,
            fragment: HistoryFragment2,
            view: View?
        ) {
            // Only an explicit true selects the first branch. A null or false isSmall falls
            // through to the else branch.
            if (adapter.getRecords().get(pos).isSmall != null && (adapter.getRecords().get(pos).isSmall == true)) {
                val pagerContainer = fragment.getParentFragment()
                if (pagerContainer != null) {
                    val containerView = pagerContainer.view
                    val viewPager = containerView?.findViewById<AutoHeightViewPager>(R.id.view_pager)
                    if (viewPager != null) {
                        // Jumps to page 6 without animation. The lookup is skipped when there is
                        // no parent fragment, view or pager.
                        viewPager.setCurrentItem(6, false)
                    }
                }

                // The cast throws if the parent fragment is null or is not a VideoPagerFragment,
                // so the safe checks above do not protect this line.
                val pagerFrag = fragment.getParentFragment() as VideoPagerFragment
                // The nullable cast lets an empty slot skip binding, but it still throws if slot 6
                // holds another fragment type.
                val recordFragment = pagerFrag.getFragments().get(6) as BaseRecordFragment?
                if (recordFragment != null) {
                    recordFragment.bindRecord(0, adapter.getRecords().get(pos), null, null, null)
                }
                return
            } else {
                val pagerContainer = fragment.getParentFragment()
                if (pagerContainer != null) {
                    val containerView = pagerContainer.view
                    val viewPager = containerView?.findViewById<AutoHeightViewPager>(R.id.view_pager)
                    if (viewPager != null) {
                        viewPager.setCurrentItem(5, false)
                    }
                }

                val pagerFrag = fragment.getParentFragment() as VideoPagerFragment
                // The same rules as the first branch apply here, but for slot 5, which receives
                // the extra arguments true, 0 and "".
                val recordFragment = pagerFrag.getFragments().get(5) as BaseRecordFragment?
                if (recordFragment != null) {
                    recordFragment.bindRecord(0, adapter.getRecords().get(pos), true, 0, "")
                }
                return
            }
        }
    }

        /**
         * An inner class, so it can reach the fragment's requireContext and pass the fragment to
         * each row's click listener.
         */
        inner class VideoAdapter(records: List<Video.Record>) :
            RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            fun getRecords(): List<Video.Record> {
                return records
            }

            /**
             * This is assigned in init from the constructor argument and is never replaced.
             * getRecords returns this same list to click handling.
             */
            private val records: List<Video.Record>
            override fun getItemCount(): Int {
                return records.size
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val itemView: View = LayoutInflater.from(this@HistoryFragment2.requireContext())
                    .inflate(R.layout.split_record, parent, false)
                return RecordViewHolder(itemView)
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val itemView: View = holder.itemView
                // Loads the record's cover into the row image, center-cropped to fill it.
                Glide.with(requireContext()).load(records.get(position).coverUri)
                    .apply(RequestOptions.bitmapTransform(CenterCrop())).into(itemView.findViewById<ImageView>(R.id.r_coverIcon))

                itemView.findViewById<TextView>(R.id.r_recordTitle).text =
                    records.get(position).title

                // The duration, in seconds, must be non-null. `!!` throws NullPointerException
                // otherwise.
                val durationInSeconds = records.get(position).duration!!
                // Zero or negative durations show as "00:00". Positive ones use mm:ss below one
                // hour and hh:mm:ss otherwise.
                val formattedDuration = if (durationInSeconds > 0) {
                    val minutes = durationInSeconds / 60
                    // For 125 seconds: minutes = 2, giving "02:05".
                    if (minutes < 60) {
                        // 格式化为 mm:ss
                        String.format("%s:%s", minutes.toTwoDigitString(), (durationInSeconds % 60).toTwoDigitString())
                    } else {
                        val hours = minutes / 60
                        // Above 99 hours, the text is clamped to a fixed maximum. For 360000
                        // seconds, hours = 100, which gives "99:59:59".
                        if (hours > 99) {
                            "99:59:59"
                        } else {
                            val remainingMinutes = minutes % 60
                            // For 3725 seconds: minutes = 62, hours = 1, remainingMinutes = 2,
                            // remainingSeconds = 3725 − 3600 − 120 = 5, giving "01:02:05".
                            val remainingSeconds = durationInSeconds - (hours * 3600) - (remainingMinutes * 60)
                            String.format("%s:%s:%s",
                                hours.toTwoDigitString(),
                                remainingMinutes.toTwoDigitString(),
                                remainingSeconds.toTwoDigitString())
                        }
                    }
                } else {
                    "00:00"
                }

                itemView.findViewById<TextView>(R.id.r_recordTime).text = formattedDuration

                // A new listener is attached on each bind, carrying this adapter, the bound
                // position and the fragment.
                itemView.setOnClickListener(
                    ItemClickListener(
                        this,
                        position,
                        this@HistoryFragment2,
                        1
                    )
                )
            }

            /**
             * Pads 0 to 9 with a leading zero, so 5 gives "05". Values of 10 and above, or
             * negative values, are returned unchanged.
             */
            private fun Int.toTwoDigitString(): String {
                return if (this in 0..9) "0$this" else this.toString()
            }

            inner class RecordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

            init {
                this.records = records
            }
        }
    }
