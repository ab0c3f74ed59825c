/*
 * Shows the video wallpaper records stored by CollectionStore under the key "videoWallpaper" in a
 * vertical RecyclerView, and lets the user select and delete them in an edit mode. The records are
 * loaded into videoWallpaper and wrapped by RecordAdapter. The adapter tracks selection in its
 * selected set and copies it into each record's isSelected flag, which drives the checkbox icons.
 * Deleting removes the selected records from the list, saves the list, and rebuilds the adapter.
 * Every reload or rebuild swaps in a new adapter, so a selection lasts only as long as one adapter
 * instance. Companion functions toggle a row's selection and open a record by switching pages in
 * the parent's view pager.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.click.EditModeClickHandler
import app.click.FeedClickHandler
import app.click.MainClickHandler
import app.collection.App
import app.collection.CountFormatter
import app.feed.ItemClickListener
import app.feed.ItemToggleClickListener
import app.feed.SearchClickListener
import app.stats.ViewCounts
import app.storage.CollectionStore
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

class VideoWallpaperPickerFragment : Fragment(), IResume {


    /**
     * Records whether every record is selected. Only updateActionButtons sets it, and
     * onSelectAllClick reads it to choose between selectAll and deselectAll.
     */
    private var allSelected = false
    /**
     * Loaded before the view exists, and reloaded on hide/show and in resetEditMode. Each adapter
     * is built over this same list object, so a removal here changes what the adapter shows.
     */
    lateinit var videoWallpaper: MutableList<Video.Record>

    lateinit var adapter: RecordAdapter

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Runs on both hiding and showing, reloading the stored list so that saved changes appear.
        // The replacement adapter starts with an empty selection and editable false.
        videoWallpaper = CollectionStore.load(requireContext(), "videoWallpaper", object : TypeToken<MutableList<Video.Record>>() {}.type)
        // The list is shown and selected through a new adapter over the reloaded records.
        adapter = RecordAdapter(videoWallpaper)
        // The lambda reads this.adapter when it is called, so it always notifies whichever adapter
        // is current, not necessarily the one it was attached to.
        adapter.onDataChanged = { this.adapter.notifyDataSetChanged() }
        requireView().findViewById<RecyclerView>(R.id.list).adapter = adapter
        adapter.notifyDataSetChanged()
    }


    /**
     * The list is loaded before inflating because onViewCreated builds the adapter from it right
     * away; reading the lateinit field before this load would throw.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // 加载保存的视频壁纸记录
        videoWallpaper = CollectionStore.load(requireContext(), "videoWallpaper", object : TypeToken<MutableList<Video.Record>>() {}.type)
        val view = inflater.inflate(R.layout.record_fragment_4, container, false)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // 初始化 RecyclerView
        requireView().findViewById<RecyclerView>(R.id.list).layoutManager =
            CustomLinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list).itemAnimator = DefaultItemAnimator()
        requireView().findViewById<RecyclerView>(R.id.list).setHasFixedSize(false)
        requireView().findViewById<RecyclerView>(R.id.list).overScrollMode = View.OVER_SCROLL_NEVER
        // The adapter built here starts outside edit mode with nothing selected.
        adapter = RecordAdapter(videoWallpaper)
        adapter.onDataChanged = { this.adapter.notifyDataSetChanged() }
        requireView().findViewById<RecyclerView>(R.id.list).adapter = adapter

        requireView().findViewById<ImageView>(R.id.back).setOnClickListener(EditModeClickHandler(this, 6))
        requireView().findViewById<TextView>(R.id.edit).setOnClickListener(FeedClickHandler(this, 8))
        requireView().findViewById<TextView>(R.id.select_all).setOnClickListener(MainClickHandler(this, 5))
        requireView().findViewById<TextView>(R.id.delete).setOnClickListener(SearchClickListener(this, 3))
        
    }



    /**
     * 处理删除按钮点击事件，根据用户选择删除视频壁纸列表中的视频，并更新数据和界面
     * @param view 触发点击事件的视图
     */
    fun onDeleteClick(view: View?) {
        // 遍历用户选择的视频列表，删除所有选中的视频
        for (video in adapter.selected) {
            // Each removal uses the list's equality on Video.Record and removes the first match. A
            // selected record no longer in the list leaves it unchanged.
            videoWallpaper.remove(video)
        }

        // Saving happens before the adapter swap, so the stored list already lacks the deleted
        // records when resetEditMode reloads it below.
        CollectionStore.save(requireContext(), "videoWallpaper", videoWallpaper)

        // 更新 RecyclerView 的数据源
        adapter = RecordAdapter(videoWallpaper)
        adapter.onDataChanged = { this.adapter.notifyDataSetChanged() }
        requireView().findViewById<RecyclerView>(R.id.list).adapter = adapter
        // deselectAll clears isSelected on the remaining records and triggers a redraw through
        // onDataChanged. The deleted rows are no longer in records and are not touched.
        adapter.deselectAll()
        // 清除选中状态
        adapter.clearSelection()
        // 重置按钮状态
        resetEditMode()
    }

    /**
     * 切换全选/取消全选状态，并相应地更新界面。
     * @param view 被点击的视图对象
     */
    fun onSelectAllClick(view: View?) {
        // allSelected is only as current as the last updateActionButtons call, which this method,
        // onItemToggle and resetEditMode all make after changing state.
        if (allSelected) {
            // 若当前为全选状态，则取消全选
            adapter.deselectAll()
        } else {
            // 若当前非全选状态，则全选
            adapter.selectAll()
        }
        // 更新操作按钮状态
        updateActionButtons()
    }


    /**
     * 刷新操作按钮状态
     */
    private fun refreshActionButtons() {
        updateActionButtons()
    }


    /**
     * 更新操作按钮的状态和文本显示
     */
    private fun updateActionButtons() {
        // 根据选中条目数量决定删除按钮的启用状态与颜色
        requireView().findViewById<TextView>(R.id.delete).isEnabled = adapter.selected.isNotEmpty()
        // The delete label uses the app theme's colour when enabled and a fixed colour otherwise.
        requireView().findViewById<TextView>(R.id.delete)
            .setTextColor(if (requireView().findViewById<TextView>(R.id.delete).isEnabled) requireContext().getColor(
                App.getInstance().theme.colorRes) else Color.parseColor("#99000000"))

        // 根据总选中数量更新全选按钮文本
        if (adapter.selected.size == videoWallpaper.size) {
            // This compares counts, not contents. With 3 records and 3 selected, the label
            // switches to the cancel-all text. With an empty list both sizes are 0, so it also
            // switches and allSelected becomes true.
            requireView().findViewById<TextView>(R.id.select_all).text = "取消全选"
            allSelected = true
        } else {
            requireView().findViewById<TextView>(R.id.select_all).text = "全选"
            allSelected = false
        }
    }


    /**
     * 重置编辑模式的状态和界面元素
     */
    fun resetEditMode() {
        // 隐藏操作区、恢复编辑按钮显示
        requireView().findViewById<LinearLayout>(R.id.action)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.edit)?.text = "编辑"
        // This runs while the old adapter still holds its selection. Setting editable next calls
        // refreshActionButtons again through the setter.
        updateActionButtons()

        // 关闭适配器编辑模式并恢复数据列表
        adapter.editable = false
        // The new adapter starts with editable false and an empty selected set, so the rows bind
        // without checkboxes.
        videoWallpaper = CollectionStore.load(requireContext(), "videoWallpaper", object : TypeToken<MutableList<Video.Record>>() {}.type)
        adapter = RecordAdapter(videoWallpaper)
        adapter.onDataChanged = { this.adapter.notifyDataSetChanged() }
        requireView().findViewById<RecyclerView>(R.id.list).adapter = adapter
    }

    override fun resume() {

    }

    /**
     * Holds the same list object the fragment passed in. It keeps selection in two places: the
     * selected set and each record's isSelected flag, which onBindViewHolder reads for the
     * checkbox icon.
     */
    inner class RecordAdapter(val records: List<Video.Record>) :
        RecyclerView.Adapter<ViewHolder>() {


        inner class RecordViewHolder(view: View): ViewHolder(view)

        /**
         * 表示当前元素是否可编辑的布尔类型属性。
         * 当该属性发生改变时，将刷新关联的操作按钮状态。
         *
         * @set 当属性值被设置时，触发对关联操作按钮的状态更新。
         */
        var editable = false
            set(value) {
                field = value
                // The setter calls the fragment's refreshActionButtons, which uses requireView.
                // Setting editable while the fragment has no view therefore throws.
                refreshActionButtons()
            }

        /**
         * 标记当前是否显示空视图
         */
        private var showingEmpty = false
        /**
         * 根据是否为空创建对应的视图
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecordViewHolder {
            // showingEmpty is updated only in getItemCount, so the layout chosen here follows the
            // most recent count. With no records, the single row uses the empty layout.
            val layout = if (showingEmpty) {
                LayoutInflater.from(requireContext())
                    .inflate(R.layout.empty_4, parent, false)
            } else {
                LayoutInflater.from(requireContext())
                    .inflate(R.layout.record_item_4, parent, false)
            }
            return RecordViewHolder(layout)
        }


        /**
         * 当前选中的记录集合。
         * 此集合包含所有被用户选中的记录项，使用 Set 类型以确保唯一性和高效查找。
         */
        val selected = mutableSetOf<Video.Record>()
        /**
         * 清除所有选中状态的项
         */
        fun clearSelection() {
            // Only the set is cleared. Records keep their isSelected flags, so checkboxes can
            // still show as checked until deselectAll runs or the adapter is rebuilt.
            selected.clear()
        }

        /**
         * 将所有记录项标记为已选中，并更新视图绑定的数据项的选中状态。
         * 若当前无数据展示状态，则不作任何操作。
         *
         * @return Unit
         */
        fun selectAll() {
            // Nothing happens when the last count found the list empty.
            if (!showingEmpty) {
                for ((index, it) in records.withIndex()) {
                    selected.add(it)
                    records[index].isSelected = true
                }
                // The fragment sets onDataChanged to call notifyDataSetChanged on its current
                // adapter. If it is left null, the flags still change but the rows are not
                // redrawn.
                this.onDataChanged?.invoke()
            }
        }

        /**
         * 取消选择所有记录项
         *
         * 此方法会在非空显示状态下执行，清除所有已选中的记录项，并更新记录项的选中状态为false。
         * 如果记录列表为空显示状态，该方法将不执行任何操作。
         */
        fun deselectAll() {
            if (!showingEmpty) {
                selected.clear()
                for ((index, it) in records.withIndex()) {
                    records[index].isSelected = false
                }
                this.onDataChanged?.invoke()
            }
        }

        /**
         * 数据变动回调
         */
        var onDataChanged: (() -> Unit)? = null


        /**
         * 获取整数的两位字符串表示，用于展示时间数字。
         * 当数字在0到9之间时，补充前导零。
         *
         * @param num 需要转换的数字
         * @return 两位字符串形式的数字
         */
        private fun getTwoDigits(num: Int): String {
            // 当数字在0到9之间时补充前导零
            return if (num in 0..9) "0$num" else "$num"
        }

        /**
         * The empty row binds nothing, since its layout has none of these views. Positions are
         * fixed into the click listeners at bind time.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (!showingEmpty) {
                // 处理编辑模式下的选择按钮显示
                holder.itemView.findViewById<ImageView>(R.id.checkbox).visibility =
                    if (editable) View.VISIBLE else View.GONE
                // The checkbox listener is given this adapter, the bound position, the holder and
                // the fragment, the same kinds of values onItemToggle takes.
                holder.itemView.findViewById<ImageView>(R.id.checkbox)
                    .setOnClickListener(ItemToggleClickListener(this, position, holder, this@VideoWallpaperPickerFragment, 1))
                holder.itemView.findViewById<ImageView>(R.id.checkbox)
                    .setImageResource(if (records[position].isSelected) R.drawable.checked else R.drawable.unchecked)

                // 加载视频缩略图
                Glide.with(holder.itemView.context)
                    .load(records[position].coverUri)
                    .apply(RequestOptions.bitmapTransform(MultiTransformation(CenterCrop())))
                    .into(holder.itemView.findViewById<ImageView>(R.id.thumb))

                // 设置视频基本信息
                holder.itemView.findViewById<TextView>(R.id.title).text = records[position].title
                holder.itemView.findViewById<TextView>(R.id.author).text = records[position].author

                // 格式化视频时长显示
                val len = records[position].duration!!
                // duration must be non-null or the !! above throws. Examples: 125 gives minutes 2
                // and seconds 5, so 02:05. 3725 gives hours 1, minutes 62 % 60 = 2 and seconds
                // 3725 − 3600 − 120 = 5, so 01:02:05. 360000 is 100 hours, which is over 99, so
                // the fixed maximum is shown.
                val durationText = if (len <= 0) {
                    "00:00"
                } else if (len < 3600) {
                    val seconds = len % 60
                    val minutes = len / 60
                    getTwoDigits(minutes) + ":" + getTwoDigits(seconds)
                } else if (len / 3600 > 99) {
                    "99:59:59"
                } else {
                    val minutes = len / 60 % 60
                    // Subtracting whole hours and then whole minutes leaves the same value as len
                    // % 60.
                    val seconds = len - len / 3600 * 3600 - minutes * 60
                    val hours = len / 3600
                    "${getTwoDigits(hours)}:${getTwoDigits(minutes)}:${getTwoDigits(seconds)}"
                }
                holder.itemView.findViewById<TextView>(R.id.duration).text = durationText

                // 格式化观看次数显示（过万以万为单位）
                val viewCount = if (records[position].views != null) {
                    // ViewCounts.count is called only when views is non-null; a null views value
                    // shows 0.
                    val count = ViewCounts.count(records[position])
                    // The test is strictly greater than 10000, so exactly 10000 prints as the
                    // plain number.
                    if (count > 10000) {
                        "${CountFormatter.format(10000, count.toBigDecimal(), 1, 1)}万"
                    } else {
                        count.toString()
                    }
                } else {
                    "0"
                }
                holder.itemView.findViewById<TextView>(R.id.views).text = "${viewCount}次观看"

                // 设置点击监听器
                holder.itemView.setOnClickListener(ItemClickListener(this@VideoWallpaperPickerFragment, position, this, 2))
            }
        }

        override fun getItemCount(): Int {
            // Returns 1 for an empty list so that one row exists to show the empty layout. This is
            // also where showingEmpty is set for the other methods.
            showingEmpty = records.isEmpty()
            return if (showingEmpty) 1 else records.size
        }
    }

    companion object {
        const val DEFAULT_FLAG = 0
        fun onItemToggle(adapter: RecordAdapter, position: Int, holder: ViewHolder, fragment: VideoWallpaperPickerFragment, view: View?) {
            // The position is the one captured when the row was bound. The checkbox icon is
            // redrawn from set membership, and isSelected follows it for later rebinds.
            if (adapter.selected.contains(adapter.records[position])) {
                adapter.selected.remove(adapter.records[position])
            } else {
                adapter.selected.add(adapter.records[position])
            }
            // isSelected is set from the set after the toggle, so the flag and the set agree for
            // this record.
            adapter.records[position].isSelected = adapter.selected.contains(adapter.records[position])
            holder.itemView.findViewById<ImageView>(R.id.checkbox).setImageResource(if (adapter.selected.contains(adapter.records[position])) R.drawable.checked else R.drawable.unchecked)
            // Updates the delete button and the select-all label from the new selection count.
            fragment.refreshActionButtons()
        }
        fun openRecord(fragment: VideoWallpaperPickerFragment, position: Int, adapter: RecordAdapter, view: View?) {
            // isSmall picks the target. When true, the method opens pager page 6 and binds into
            // child fragment 6. When null or false, it opens page 5 and binds into fragment 5. The
            // check reads the fragment's list and the bind reads the adapter's, which are the same
            // object while the adapter is current.
            if (fragment.videoWallpaper[position].isSmall != null && fragment.videoWallpaper[position].isSmall!!) {
                fragment.parentFragment?.view?.findViewById<AutoHeightViewPager>(R.id.view_pager)?.setCurrentItem(6, false)
                // The parent must be a VideoPagerFragment. A null or different parent throws here.
                val pagerFragment = fragment.parentFragment as VideoPagerFragment
                // A null child returns after the page switch without binding. A non-null child of
                // another type throws on the cast.
                val fragment = pagerFragment.getFragments()[6] as BaseRecordFragment? ?: return
                fragment.bindRecord(4, adapter.records[position], null, null, null)
                return
            }
            // This path passes true, 0 and an empty string as the last three bind arguments, where
            // the small path passes nulls.
            fragment.parentFragment?.view?.findViewById<AutoHeightViewPager>(R.id.view_pager)?.setCurrentItem(5, false)
            val pagerFragment = fragment.parentFragment as VideoPagerFragment
            (pagerFragment.getFragments()[5] as BaseRecordFragment?)?.bindRecord(4, adapter.records[position], true, 0, "")
        }
    }
}
