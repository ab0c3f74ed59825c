/*
 * Toggles whether one video record is in a shared collection list when a view is clicked. The flag
 * is a Ref.BooleanRef and the list is edited in place, so the code that made the listener sees
 * each change. Every click flips the flag, updates the list, redraws the owner's collect icon and
 * saves the whole list under "collection".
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

class CollectToggleListener(
    val isCollected: Ref.BooleanRef,
    val videoCollection: MutableList<Video.Record>,
    val record: Video.Record,
    val owner: RecordListFragment
) : View.OnClickListener {

    override fun onClick(view: View) {
        if (isCollected.element) {
            isCollected.element = false
            videoCollection.remove(record)
        } else {
            isCollected.element = true
            // Move the record to the front of the collection
            videoCollection.remove(record)
            // Removing first means the record is never held twice, even if the flag and the list
            // disagree.
            videoCollection.add(0, record)
            Toast.makeText(owner.context, "收藏成功", Toast.LENGTH_SHORT).show()
        }

        val collectButton = owner.requireView().findViewById<ImageView>(R.id.iv_collect)
        collectButton.setImageResource(App.getInstance().mResourceProvider.getDrawableId(
            if (isCollected.element) R.drawable.collection_fill else R.drawable.collection_unfill)
        )

        CollectionStore.save(owner.requireContext(), "collection", videoCollection)
    }
}
