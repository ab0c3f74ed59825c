/*
 * Binds video records into item cards in a RecyclerView and, when a card is tapped, fills a shared
 * detail area and starts playback in the given player. Each bind hides both the pay and video
 * containers and reveals only the video one for non-ad records. bindItem fills the views map by
 * string keys and wires the collect button, whose clicks go through onCollectClick. Both share one
 * collection list loaded per tap and a BooleanRef holding the collected state, and every toggle
 * rewrites the persisted "collection" list.
 */
package app.feed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.reflect.TypeToken
import com.dralarel.qwq.video.v.sdk.api.Video
import com.dralarel.qwq.video.v.sdk.R
import com.dralarel.qwq.video.v.sdk.widget.CustomVideo
import com.bumptech.glide.load.MultiTransformation
import app.collection.CountFormatter
import kotlin.jvm.internal.Ref
import java.math.BigDecimal
import app.storage.CollectionStore
import com.bumptech.glide.request.RequestOptions
import app.stats.ViewCounts
import com.bumptech.glide.load.resource.bitmap.CenterCrop

class VideoAdapter(
    private val context: Context?,
    private val views: Map<String, View>?,
    private val player: CustomVideo?,
    private val videos: MutableList<Video.Record>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Pads only 0..9, so 5 gives "05"; values from 10 upward and negatives pass through as they
     * are.
     */
    private fun twoDigit(n: Int): String {
        return if (n in 0..9) "0$n" else n.toString()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders are reused, so both containers are reset to GONE before the record decides which
        // one shows; ad records leave both hidden.
        val itemView = holder.itemView
        (itemView.findViewById<View>(R.id.item_pay) as FrameLayout).visibility = View.GONE
        (itemView.findViewById<View>(R.id.item_video) as LinearLayout).visibility = View.GONE
        if (!videos[position].isAd) {
            (itemView.findViewById<View>(R.id.item_video) as LinearLayout).visibility = View.VISIBLE
            Glide.with(itemView.context).load(videos[position].coverUri)
                .apply(RequestOptions.bitmapTransform(MultiTransformation(CenterCrop())))
                .into(itemView.findViewById<View>(R.id.item_img) as ImageView)
            (itemView.findViewById<View>(R.id.item_title) as TextView).text =
                videos[position].title
            (itemView.findViewById<View>(R.id.item_text) as TextView).text =
                videos[position].author
            // View counts above ten thousand are shown in units of 万
            val viewsText = if (videos[position].views != null) {
                val count = ViewCounts.count(videos[position])
                // The test is strictly greater, so exactly 10000 still shows as the plain number.
                if (count > 10000) {
                    val builder = StringBuilder()
                    CountFormatter.format(10000, BigDecimal(count), 1, 1, builder)
                    builder.append('万').toString()
                } else {
                    count.toString()
                }
            } else {
                "0"
            }
            (itemView.findViewById<View>(R.id.item_views) as TextView).text =
                viewsText + "次观看"
            (itemView.findViewById<View>(R.id.vv3) as TextView).visibility = View.GONE

            // Set and Format Video Length
            val videoLengthTextView = itemView.findViewById<View>(R.id.item_index) as TextView
            // duration is read as whole seconds and must be non-null, otherwise binding throws.
            val duration: Int = videos[position].duration!!
            val formattedDuration =
                if (duration <= 0) "00:00"
                else {
                    // Example: 125 s gives 2 minutes, shown as 02:05; 3725 s gives 62 minutes, so
                    // the hour branch yields 1 hour, 2 minutes and 3725-3600-120 = 5 seconds,
                    // shown as 01:02:05.
                    val totalMinutes = duration / 60
                    if (totalMinutes < 60) {
                        val seconds = duration % 60
                        "${twoDigit(totalMinutes)}:${twoDigit(seconds)}"
                    } else {
                        val hours = totalMinutes / 60
                        // Durations of 100 hours or more show the fixed cap 99:59:59.
                        if (hours > 99) {
                            "99:59:59"
                        } else {
                            val minutes = totalMinutes % 60
                            // This equals duration % 60, derived from the hours and minutes
                            // already taken.
                            val seconds = duration - (hours * 3600) - (minutes * 60)
                            "${twoDigit(hours)}:${twoDigit(minutes)}:${twoDigit(seconds)}"
                        }
                    }
                }
            videoLengthTextView.text = formattedDuration
            // The lambda captures this bind's position; a later bind of the same holder sets a new
            // listener.
            itemView.setOnClickListener { v: View? ->
                bindItem(
                    this,
                    position,
                    itemView,
                    v
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView: View =
            LayoutInflater.from(context).inflate(R.layout.item_video, parent, false)
        // Every row uses one layout and one holder type, so viewType is ignored.
        return ItemHolder(itemView)
    }

    override fun getItemCount(): Int {
        return videos.size
    }

    inner class ItemHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)

    companion object {
        fun bindItem(
            adapter: VideoAdapter, i: Int, itemView: View, v: View?
        ) {
            if (adapter.views != null) {
                (adapter.views["title"] as TextView).text = adapter.videos[i].title
                (adapter.views["author"] as TextView).text = adapter.videos[i].author
                // This is the same 万 formatting as onBindViewHolder, applied to the detail view
                // count.
                val viewsText = if (adapter.videos[i].views != null) {
                    val count = ViewCounts.count(adapter.videos[i])
                    if (count > 10000) {
                        val builder = StringBuilder()
                        CountFormatter.format(10000, BigDecimal(count), 1, 1, builder)
                        builder.append('万').toString()
                    } else {
                        count.toString()
                    }
                } else {
                    "0"
                }
                (adapter.views["views"] as TextView).text = viewsText + "次观看"

                // The stored list is loaded once per tap and then shared by every click on the
                // collect button until another tap replaces the listener.
                val videoCollection: MutableList<Video.Record> = CollectionStore.load(
                    itemView.context,
                    "collection",
                    object : TypeToken<MutableList<Video.Record>>() {}.type
                )
                // BooleanRef gives the click lambda and onCollectClick one mutable flag that
                // outlives this call.
                val isCollected = Ref.BooleanRef()
                isCollected.element = videoCollection.contains(adapter.videos[i])
                (adapter.views["collect"] as ImageView).setImageResource(
                    if (isCollected.element) R.drawable.collected
                    else R.drawable.uncollected
                )
                (adapter.views["collect"] as ImageView).setOnClickListener { v2: View? ->
                    onCollectClick(
                        isCollected,
                        videoCollection,
                        adapter,
                        i,
                        itemView,
                        v2
                    )
                }
            }
            if (adapter.views != null) {
                val glide = Glide.with(itemView.context)
                glide.load(adapter.videos[i].authorHeadUri)
                    .apply(RequestOptions.bitmapTransform(MultiTransformation(CenterCrop())))
                    .into(adapter.views["header"] as ImageView)
            }
            // Playback starts for the tapped record whether or not a views map was supplied.
            adapter.player?.setUp(adapter.videos[i])
            adapter.player?.startVideo()
        }

        fun onCollectClick(
            isCollected: Ref.BooleanRef,
            videoCollection: MutableList<Video.Record>,
            adapter: VideoAdapter,
            i: Int,
            itemView: View,
            v: View?
        ) {
            // The shared flag and the in-memory list are changed together, and the whole list is
            // then saved, so storage follows the last click.
            if (isCollected.element) {
                isCollected.element = false
                videoCollection.remove(adapter.videos[i])
            } else {
                isCollected.element = true
                // Removing first keeps a single entry and puts a newly collected record at the
                // front.
                videoCollection.remove(adapter.videos[i])
                videoCollection.add(0, adapter.videos[i])
                Toast.makeText(itemView.context, "收藏成功", Toast.LENGTH_SHORT).show()
            }
            (adapter.views!!["collect"] as ImageView).setImageResource(
                if (isCollected.element) R.drawable.collected
                else R.drawable.uncollected
            )
            CollectionStore.save(
                itemView.context,
                "collection",
                videoCollection
            )
        }
    }
}
