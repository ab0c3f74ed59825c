/*
 * Runs a RecyclerView of video pages. Each non-ad record gets its own ExoPlayer, built at bind
 * time, given one media item and prepared without starting, along with cover and avatar images
 * loaded by Glide and like, collect, share and download controls. Each player built is kept in
 * players until its holder is recycled, when it is released and dropped, so pauseAll reaches only
 * live players. The liked and collected lists are read from CollectionStore when a holder is
 * created and written back on each touch toggle. Detaching a holder only pauses its player.
 */
package com.dralarel.qwq.video.feed.sdk.view

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ui.PlayerView
import com.dralarel.qwq.video.v.sdk.R
import com.dralarel.qwq.video.v.sdk.api.Video.Record
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.liulishuo.okdownload.DownloadTask
import app.collection.App
import app.collection.CountFormatter
import app.feed2.DownloadCallback
import app.feed2.RecordListType
import app.feed2.VideoDownloadListener
import app.logging.AppLog
import app.stats.VisitTask
import app.storage.CollectionStore
import app.util.MainHandler
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import java.math.BigDecimal
import java.util.Collections
import java.util.LinkedList

/**
 * Needs the activity for inflation, resources and storage, the fragment for its view lifecycle and
 * download callbacks, and the media source factory that every player it builds will use.
 */
open class VideoAdapter(@JvmField internal val activity: Activity, private val fragment: Fragment, private val mediaSourceFactory: MediaSource.Factory) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Binding reads this list directly, so position n always binds videos[n].
     */
    var videos = ArrayList<Record>()
    /**
     * Stays null until the first holder is created, and is reloaded from the "videoLike" key on
     * every onCreateViewHolder.
     */
    @JvmField internal var likedVideos: MutableList<Record>? = null
    private var collectedVideos: MutableList<Record>? = null
    /**
     * Holds every player built in onBindViewHolder that onViewRecycled has not yet released.
     */
    private val players = LinkedList<SimpleExoPlayer>()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = VideoViewHolder(LayoutInflater.from(activity).inflate(R.layout.video_surface_page_item, parent, false))
        // Binding relies on both lists being non-null. That holds because RecyclerView creates a
        // holder before it binds it.
        likedVideos = CollectionStore.load(activity, "videoLike", RecordListType().type)
        collectedVideos = CollectionStore.load(activity, "collection", RecordListType().type)
        return holder
    }

    @SuppressLint("LongLogTag")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as VideoViewHolder
        AppLog.debug("xxxxxxxxxxxxxxxx","我被调用了："+position)
        val record = videos[position]
        holder.playerView.setTag(position)
        // Resets everything an earlier bind could have changed, so a reused holder starts from the
        // same state whichever branch runs next.
        holder.coverContainer.setVisibility(View.GONE)
        holder.coverContainer.removeAllViews()
        holder.authorInfoLayout.setVisibility(View.VISIBLE)
        holder.durationText.setVisibility(View.INVISIBLE)
        holder.durationText.setAlpha(1F)
        holder.playerView.setUseController(false)
        holder.playerView.setControllerShowTimeoutMs(-1)
        holder.playerView.setControllerAutoShow(false)
        holder.playerView.hideController()
        holder.coverImage.setBackground(null)
        holder.coverImage.setVisibility(View.VISIBLE)
        // Ad records get no player, text or listeners; only the cover container is made visible.
        if (record.isAd) {
            holder.coverContainer.setVisibility(View.VISIBLE)
            // What a video record left on a reused holder is cleared, so nothing shows or acts
            // on that record, and the view lets go of its released player.
            holder.playerView.setPlayer(null)
            Glide.with(App.getInstance().mContext).clear(holder.authorAvatar)
            Glide.with(App.getInstance().mContext).clear(holder.coverImage)
            holder.authorText.setText(null)
            holder.titleText.setText(null)
            holder.likeCheckBox.setOnCheckedChangeListener(null)
            holder.collectCheckBox.setOnCheckedChangeListener(null)
            holder.likeCheckBox.setText(null)
            holder.collectCheckBox.setText(null)
            holder.likeCheckBox.setChecked(false)
            holder.collectCheckBox.setChecked(false)
            holder.heartLayout.listener = null
            holder.shareButton.setOnClickListener(null)
            holder.downloadButton.setOnClickListener(null)
        } else {
            Glide.with(App.getInstance().mContext)
                    .load(record.authorHeadUri)
                    .apply(RequestOptions.bitmapTransform(MultiTransformation(CenterCrop(), RoundedCornersTransformation(activity.getResources().getDimensionPixelSize(R.dimen.video_author_avatar_size), 0, RoundedCornersTransformation.CornerType.ALL))))
                    .into(holder.authorAvatar)
            // A fresh player is built on each bind, using the adapter's media source factory for
            // the record's uri.
            val playerBuilder = SimpleExoPlayer.Builder(activity)
            playerBuilder.setTrackSelector(DefaultTrackSelector(activity))
            playerBuilder.setMediaSourceFactory(mediaSourceFactory)
            val player = playerBuilder.build()
            player.setPlayWhenReady(false)
            player.setVolume(20f)
            player.seekTo(0, -9223372036854775807L)
            player.setRepeatMode(2)
            // Tracked here so pauseAll can reach it; onViewRecycled removes it again.
            players.add(player)
            AppLog.debug("xxxxxxxxxxxxxxxx","我的players容量增加了："+players.size)
            holder.playerView.setPlayer(player)
            val videoUri = record.videoUri
            val itemBuilder = MediaItem.Builder()
            itemBuilder.setUri(videoUri)
            player.setMediaItems(Collections.singletonList(itemBuilder.build()), true)
            // Preparing with playWhenReady false loads the video without starting playback.
            player.prepare()
            holder.playerView.setKeepScreenOn(true)
            player.addListener(PlayerListener(this, holder, record))
            Glide.with(holder.playerView.getContext())
                    .asBitmap()
                    .load(record.coverUri)
                    .apply(RequestOptions.bitmapTransform(CenterCrop()))
                    .into(holder.coverImage)
            val viewsText = StringBuilder()
            // views and praiseNum must be non-null on non-ad records, or the !! throws. The
            // formatted text then gets a literal k appended.
            CountFormatter.format(1000, BigDecimal(record.views!!), 1, 1, viewsText)
            holder.likeCheckBox.setText(viewsText.append("k").toString())
            val praiseText = StringBuilder()
            CountFormatter.format(1000, BigDecimal(record.praiseNum!!), 1, 1, praiseText)
            holder.collectCheckBox.setText(praiseText.append("k").toString())
            holder.authorText.setText(record.author)
            holder.titleText.setText(record.title)
            // The checked state comes from list membership, and contains uses Record.equals, so
            // any record with the same videoUri counts.
            holder.likeCheckBox.setChecked(likedVideos!!.contains(record))
            holder.collectCheckBox.setChecked(collectedVideos!!.contains(record))
            record.isSmall = true
            // The isPressed check lets only touch toggles change the list. During a later rebind,
            // setChecked can fire this listener while it is still attached, and that call must not
            // move or drop the old record.
            holder.likeCheckBox.setOnCheckedChangeListener { compoundButton: CompoundButton, isChecked: Boolean ->
                if (compoundButton.isPressed) {
                    if (!isChecked) {
                        likedVideos!!.remove(record)
                    } else {
                        // Removing first keeps one entry per videoUri, and checking puts the
                        // record at the front: with [a, b], checking c gives [c, a, b].
                        likedVideos!!.remove(record)
                        likedVideos!!.add(0, record)
                    }
                    // The whole list is saved on each toggle, not only the change.
                    CollectionStore.save(activity, "videoLike", likedVideos!!)
                }
            }
            // Follows the same rules as the like box, applied to the collection list under its own
            // key.
            holder.collectCheckBox.setOnCheckedChangeListener { compoundButton: CompoundButton, isChecked: Boolean ->
                if (compoundButton.isPressed) {
                    if (!isChecked) {
                        collectedVideos!!.remove(record)
                    } else {
                        collectedVideos!!.remove(record)
                        collectedVideos!!.add(0, record)
                    }
                    CollectionStore.save(activity, "collection", collectedVideos!!)
                }
            }
            // The heart layout's listener receives this holder's player as well as the record.
            holder.heartLayout.listener = LikeClickListener(this, holder, record, player)
            holder.shareButton.setOnClickListener { setWallpaper(record, it) }
            holder.downloadButton.setOnClickListener{
                // The file name is the uri's tail including its slash, so a uri ending in
                // /v/clip.mp4 gives /clip.mp4. The file is saved in the app's external files
                // directory.
                val fileName = record.videoUri!!.substring(record.videoUri!!.lastIndexOf("/"))
                val downloadTask = DownloadTask.Builder(record.videoUri!!, activity.getExternalFilesDir(null)!!)
                // Progress callbacks arrive at most once every 30 ms.
                downloadTask.setMinIntervalMillisCallbackProcess(30)
                downloadTask.setFilename(fileName)
                // A repeated download of a completed file passes and reports it completed again.
                downloadTask.setPassIfAlreadyCompleted(true)
                downloadTask.build().enqueue(VideoDownloadListener(record, fragment))
            }
        }
    }

    /**
     * Starts VisitTask on a new thread and shows a toast. It then fetches the same file as the
     * download button, with the same name and directory, but reports to DownloadCallback.
     */
    private fun setWallpaper(record: Record, view: View) {
        Thread(VisitTask.INSTANCE).start()
        val map = HashMap<String, String>()
        map["place"] = "beautySetBg"
        Toast.makeText(activity.applicationContext, "正在准备壁纸", Toast.LENGTH_SHORT).show()
        val fileName = record.videoUri!!.substring(record.videoUri!!.lastIndexOf("/"))
        val downloadTask = DownloadTask.Builder(record.videoUri!!, activity.getExternalFilesDir(null)!!)
        downloadTask.setMinIntervalMillisCallbackProcess(30)
        downloadTask.setFilename(fileName)
        downloadTask.setPassIfAlreadyCompleted(true)
        downloadTask.build().enqueue(DownloadCallback(record, fragment))
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // The holders still attached when the fragment's view is destroyed are never recycled, so
        // the list lets go of this adapter then and onViewRecycled releases each bound player.
        fragment.viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                recyclerView.setAdapter(null)
            }
        })
    }

    /**
     * Removes every pending callback and message on the shared main handler, not only those posted
     * by this adapter.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        MainHandler.handler.removeCallbacksAndMessages(null)
    }

    /**
     * Release happens here and not on detach, so a holder scrolled off and back keeps its prepared
     * player. After release the player is removed from players, so pauseAll never touches a
     * released one.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        val holder = holder as VideoViewHolder
        if (holder is VideoViewHolder) {
            val player = holder.playerView.getPlayer() as SimpleExoPlayer?
            if (player != null) {
                AppLog.debug("xxxxxxxxxxxxxxxx","我的players的容量为："+players.size+",此时一个player被释放掉了！")
                player.removeMediaItems(0, Int.MAX_VALUE)
                player.release()
                players.remove(player)
                AppLog.debug("xxxxxxxxxxxxxxxx","我的players的容量为："+players.size+",此时理论上应该少一个容量。")
            }
        }
    }

    /**
     * Only stops playback; the players stay prepared and tracked.
     */
    fun pauseAll() {
        for (p in players) {
            p.setPlayWhenReady(false)
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        val holder = holder as VideoViewHolder
    }

    override fun getItemCount(): Int {
        return videos.size
    }

    /**
     * Pauses without releasing, so the player can resume if the holder comes back before being
     * recycled.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        val holder = holder as VideoViewHolder
        if (holder.playerView.getPlayer() != null) {
            holder.playerView.getPlayer()!!.pause()
        }
    }

    /**
     * Looks up each child view once per holder so binding never searches the layout. Being an
     * inner class, it keeps a reference to the adapter.
     */
    inner class VideoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val playerView: PlayerView
        val authorText: TextView
        val titleText: TextView
        val durationText: TextView
        @JvmField val likeCheckBox: CheckBox
        val collectCheckBox: CheckBox
        val coverContainer: FrameLayout
        val authorInfoLayout: LinearLayout
        val authorAvatar: ImageView
        val downloadButton: TextView
        val shareButton: TextView
        val heartLayout: MyHeartRelativeLayout
        val coverImage: ImageView

        init {
            playerView = view.findViewById(R.id.video_surface_view)
            authorText = view.findViewById(R.id.video_text_author)
            titleText = view.findViewById(R.id.video_text_description)
            durationText = view.findViewById(R.id.video_text_duration)
            likeCheckBox = view.findViewById(R.id.video_btn_heart)
            collectCheckBox = view.findViewById(R.id.video_btn_collect)
            coverContainer = view.findViewById(R.id.video_cover_container)
            authorInfoLayout = view.findViewById(R.id.authorInfoLayout)
            authorAvatar = view.findViewById(R.id.video_author_avatar)
            downloadButton = view.findViewById(R.id.video_btn_download)
            shareButton = view.findViewById(R.id.video_btn_share)
            heartLayout = view.findViewById(R.id.layout_heart)
            coverImage = view.findViewById(R.id.video_cover_image)
        }
    }

}
