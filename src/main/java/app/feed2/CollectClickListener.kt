/*
 * Click handler that toggles a record's collected state. It flips a flag shared with its creator,
 * then removes the record from the shared collection list or moves it to the front. It then swaps
 * the collect icon and saves the whole list under the key "collection".
 */
package app.feed2

import android.view.View
import android.widget.ImageView
import android.widget.Toast
import app.collection.App
import app.storage.CollectionStore
import com.dralarel.qwq.video.v.sdk.R
import com.dralarel.qwq.video.v.sdk.api.Video
import kotlin.jvm.internal.Ref

class CollectClickListener(
    @JvmField val collected: Ref.BooleanRef,
    @JvmField val collection: MutableList<Video.Record>,
    @JvmField val record: Video.Record,
    @JvmField val fragment: RecordListFragment
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // The flag is a BooleanRef, so the creator and later clicks see the new state.
        if (collected.element) {
            collected.element = false
            // 移除记录
            collection.remove(record)
        } else {
            collected.element = true
            // 切换已收藏状态
            collection.remove(record)
            // 为了避免重复添加，先移除再添加
            collection.add(0, record)
            Toast.makeText(fragment.context, "收藏成功", Toast.LENGTH_SHORT).show()
        }

        // requireView throws if the fragment has no view at click time.
        val collectIcon = fragment.requireView().findViewById<ImageView>(R.id.iv_collect)
        // 根据收藏状态设置收藏按钮图标
        collectIcon.setImageResource(
            if (collected.element) {
                App.getInstance().mResourceProvider.getDrawableId(R.drawable.collection_fill)
            } else {
                App.getInstance().mResourceProvider.getDrawableId(R.drawable.collection_unfill)
            }
        )

        // Saved in both branches, so an uncollect is persisted too.
        CollectionStore.save(fragment.requireContext(), "collection", collection)
    }
}
