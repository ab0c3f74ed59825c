/*
 * Plays one video record at a time in a full-screen page. Each bindRecord call releases the
 * previous ExoPlayer, builds a new one for the record's video, and fills in the avatar, cover,
 * counts and text around it. Liked and collected records live in two lists. Both are read from
 * CollectionStore under "videoLike" and "collection" on create and on every bind, and each whole
 * list is written back after a user change. Checkbox listeners, a double-tap heart layout and
 * click listeners route user actions to companion functions that edit those lists, toggle playback
 * or start a download. Hiding or pausing the page pauses the player, and destroying the view
 * releases it.
 */
package app.feed2

import android.os.Bundle
import android.graphics.Bitmap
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
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.reflect.TypeToken
import com.dralarel.qwq.video.feed.sdk.view.MyHeartRelativeLayout
import com.dralarel.qwq.video.v.sdk.api.IResume
import com.dralarel.qwq.video.v.sdk.api.Video
import app.collection.App
import app.collection.CountFormatter
import app.click.EditModeClickHandler
import app.logging.AppLog
import app.storage.CollectionStore
import app.util.MainHandler
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.dralarel.qwq.video.v.sdk.R
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.liulishuo.okdownload.DownloadTask
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import java.io.File
import java.math.BigDecimal

class VideoPlayFragment : BaseRecordFragment(), IResume {

    /**
     * Collected records, newest first, since updateCollection moves a collected record to index 0;
     * each load replaces the list wholesale rather than merging.
     */
    private var collectedVideos: MutableList<Video.Record> = mutableListOf()
    /**
     * Liked records, kept in the same newest-first order by updateLikeState and onDoubleTap2.
     */
    private var likedVideos: MutableList<Video.Record> = mutableListOf()
    /**
     * True until the first bindRecord finishes on either the ad or the video path; while true,
     * setUserVisibleHint and playIfVisible never call play().
     */
    private var firstLoad = true

    /**
     * Adapter position of the most recently bound record.
     */
    var currentPosition = 0
        private set

    /**
     * Does nothing before onCreateView or after the view is destroyed: there is no player then.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (view == null) return
        if (isVisibleToUser) {
            // Playing waits for a first bind, but pausing needs no guard because player?.pause()
            // does nothing when no player is attached.
            if (!firstLoad) {
                requireView().findViewById<PlayerView>(R.id.playerView).player?.play()
            }
        } else {
            requireView().findViewById<PlayerView>(R.id.playerView).player?.pause()
        }
    }

    /**
     * Pauses playback when back is pressed.
     */
    override fun handleBackPressed(): Boolean {
        pausePlayer()
        return true
    }

    override fun bindRecord(position: Int, item: Video.Record?, flag: Boolean?, number: Int?, text: String?) {
        // A null item fails here with a NullPointerException before any view is touched.
        val record = item!!
        // Reloaded on every bind so collections saved elsewhere show here; likedVideos is loaded
        // again too, so a save here keeps the likes made elsewhere.
        this.collectedVideos = CollectionStore.load<MutableList<Video.Record>>(
            App.getInstance().mContext,
            "collection",
            object : TypeToken<MutableList<Video.Record?>?>() {
            }.type
        )
        this.likedVideos = CollectionStore.load<MutableList<Video.Record>>(
            App.getInstance().mContext,
            "videoLike",
            object : TypeToken<MutableList<Video.Record?>?>() {
            }.type
        )
        this.currentPosition = position

        // Every bind starts from the same view state (ad frame hidden and emptied, info row shown,
        // name hidden but fully opaque), so nothing of the previous record stays visible.
        requireView().findViewById<FrameLayout>(R.id.ad_frame).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.ad_frame).removeAllViews()
        requireView().findViewById<LinearLayout>(R.id.linearLayout).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvName).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.tvName).alpha = 1.0f

        // The player of the previous bind is released, so only this record's player remains.
        releasePlayer()
        // Ad records get the ad frame and no player, yet still clear firstLoad so later visibility
        // changes may call play on the next bound record.
        if (record.isAd) {
            requireView().findViewById<FrameLayout>(R.id.ad_frame).visibility = View.VISIBLE
            this.firstLoad = false
            return
        }

        requireView().findViewById<LinearLayout>(R.id.linearLayout).visibility = View.VISIBLE
        Glide.with(App.getInstance().mContext)
            .load(record.authorHeadUri)
            .apply(
                RequestOptions.bitmapTransform(
                    MultiTransformation<Bitmap>(
                        CenterCrop(),
                        RoundedCornersTransformation(
                            App.getInstance().mContext.resources.getDimensionPixelSize(R.dimen.dp_30),
                            0,
                            RoundedCornersTransformation.CornerType.ALL
                        )
                    )
                )
            )
            .into(requireView().findViewById<ImageView>(R.id.avatar))

        // A fresh player per record: playWhenReady starts it once prepare() has buffered enough,
        // and REPEAT_MODE_ALL loops the single item endlessly.
        val player = SimpleExoPlayer.Builder(this.context!!)
            .setTrackSelector(DefaultTrackSelector(this.context!!))
            .setMediaSourceFactory(App.getInstance().mMediaSourceFactory)
            .build()
            .apply {
                this.setPlayWhenReady(true)
                this.seekTo(0, C.TIME_UNSET)
                this.setRepeatMode(Player.REPEAT_MODE_ALL)
            }

        requireView().findViewById<PlayerView>(R.id.playerView).setPlayer(player)
        val line = record.videoUri!!
        // The true argument resets playback to the item's default start position.
        player.setMediaItems(
            listOf<MediaItem>(
                MediaItem.Builder().setUri(line).build()
            ), true
        )
        player.prepare()
        requireView().findViewById<PlayerView>(R.id.playerView).keepScreenOn = true
        // The cover is hidden only when playback actually begins, so the still image covers the
        // view until then.
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    requireView().findViewById<PlayerView>(R.id.playerView).hideController()
                    requireView().findViewById<ImageView>(R.id.iv_cover).visibility = View.GONE
                }
            }
        })

        // Shown again for each record, since the previous one's playback hid it.
        requireView().findViewById<ImageView>(R.id.iv_cover).visibility = View.VISIBLE
        Glide.with(requireView().findViewById<PlayerView>(R.id.playerView).context)
            .asBitmap()
            .load(record.coverUri)
            .apply(RequestOptions.bitmapTransform(CenterCrop()))
            .into(requireView().findViewById<ImageView>(R.id.iv_cover))

        // btnLike shows the views count and btnPlay the praiseNum count, each formatted by
        // CountFormatter with a 'k' appended; a null count shows a fixed placeholder instead.
        requireView().findViewById<CheckBox>(R.id.btnLike).text = (record.views?.let { views ->
            val res = views.toInt()
            val builder = StringBuilder()
            CountFormatter.format(1000, BigDecimal(res), 1, 1, builder)
            builder.append('k').toString()
        }) ?: "0.2k"
        requireView().findViewById<CheckBox>(R.id.btnPlay).text =
            record.praiseNum?.let { praiseNum ->
                val num = praiseNum.toInt()
                val builder = StringBuilder()
                CountFormatter.format(1000, BigDecimal(num), 1, 1, builder)
                builder.append('k').toString()
            }?: "0.1k"
        requireView().findViewById<TextView>(R.id.tvShare).text = record.author
        requireView().findViewById<TextView>(R.id.tvComment).text = record.title

        // Checked states come from list membership, which relies on Video.Record's equality;
        // setting isChecked here can fire the listener left from the previous bind, but the
        // companion handlers ignore it because the button is not pressed.
        requireView().findViewById<CheckBox>(R.id.btnLike).isChecked = this.likedVideos.contains(record)
        requireView().findViewById<CheckBox>(R.id.btnPlay).isChecked = this.collectedVideos.contains(record)

        record.isSmall = true
        requireView().findViewById<CheckBox>(R.id.btnLike).setOnCheckedChangeListener { compoundButton, isLiked ->
            updateLikeState(this, record, compoundButton, isLiked)
        }
        requireView().findViewById<CheckBox>(R.id.btnPlay).setOnCheckedChangeListener { compoundButton, isCollected ->
            updateCollection(this, record, compoundButton, isCollected)
        }
        // Double tap only likes, never unlikes; it saves the list itself, and setting btnLike
        // checked afterwards triggers updateLikeState, which saves nothing since isPressed is
        // false.
        requireView().findViewById<MyHeartRelativeLayout>(R.id.doubleClickLayout).setListener(object : MyHeartRelativeLayout.HeartListener {
            override fun onDoubleTap2() {
                if (!requireView().findViewById<CheckBox>(R.id.btnLike).isChecked) {
                    likedVideos.remove(record)
                    likedVideos.add(0, record)
                    CollectionStore.save(App.getInstance().mContext, "videoLike", likedVideos)
                    requireView().findViewById<CheckBox>(R.id.btnLike).isChecked = true
                }
            }

            override fun onSingleTap() {
                // Toggles by passing the opposite of getPlayWhenReady().
                if (player.getPlayWhenReady()) {
                    player.setPlayWhenReady(false)
                } else {
                    player.setPlayWhenReady(true)
                }
            }
        })

        requireView().findViewById<TextView>(R.id.tvSetAll).setOnClickListener(WallpaperClickListener(record, this))
        requireView().findViewById<TextView>(R.id.tvOrder).setOnClickListener(DownloadClickListener(record, this, 1))
        this.firstLoad = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Loaded here so both lists exist before the first bind, which loads them again.
        this.likedVideos = CollectionStore.load<MutableList<Video.Record>>(
            App.getInstance().mContext,
            "videoLike",
            object : TypeToken<MutableList<Video.Record?>?>() {
            }.type
        )
        this.collectedVideos = CollectionStore.load<MutableList<Video.Record>>(
            App.getInstance().mContext,
            "collection",
            object : TypeToken<MutableList<Video.Record?>?>() {
            }.type
        )
        return inflater.inflate(R.layout.fragment_play, container, false)
    }

    override fun onStop() {
        super.onStop()
        // A null token clears every pending callback and message on the shared
        // MainHandler.handler, not only those this fragment posted.
        MainHandler.handler.removeCallbacksAndMessages(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        MainHandler.handler.removeCallbacksAndMessages(null)
    }

    override fun onDestroyView() {
        // The player of the last bind goes with the view; the next bind makes a new one.
        releasePlayer()
        // super runs after releasePlayer, so requireView still finds the view there.
        super.onDestroyView()
    }

    /**
     * With no view, requireView throws; with no player attached, this only sets the field to null.
     */
    fun releasePlayer() {
        val playerView = requireView().findViewById<PlayerView>(R.id.playerView)
        playerView.player?.release()
        playerView.player = null
    }

    fun pausePlayer() {
        requireView().findViewById<PlayerView>(R.id.playerView).player?.pause()
    }

    override fun onPause() {
        AppLog.debug("rrrrrrrrrrrrrrrr", "onPause")
        super.onPause()
        requireView().findViewById<PlayerView>(R.id.playerView).player?.pause()

        // Pending main-thread posts are dropped on pause as well, so a delayed playIfVisible
        // cannot restart the paused player.
        MainHandler.handler.removeCallbacksAndMessages(null)
    }

    override fun onViewCreated(view: View, saveInstance: Bundle?) {
        // Edits the existing layout params object in place rather than assigning a new one.
        val layoutParams = requireView().findViewById<View>(R.id.bottomView).getLayoutParams() as FrameLayout.LayoutParams
        layoutParams.bottomMargin = 0
        requireView().findViewById<ImageView>(R.id.iv_more).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.iv_more).setOnClickListener(EditModeClickHandler(this, 7))
    }

    override fun resume() {
        // Play is retried 100 ms later through playIfVisible.
        MainHandler.postDelayed({ playIfVisible(this) }, 100L)
    }

    companion object {

        fun startDownload(record: Video.Record, fragment: VideoPlayFragment, view: View) {
            val videoUri = record.videoUri!!
            // Takes everything from the last '/' on, slash included, so "a/b/c.mp4" gives
            // "/c.mp4"; any file already at that path in the external files dir is deleted first.
            val fileName = videoUri.substring(
                videoUri.lastIndexOf("/"),
                videoUri.length
            )
            val filePath = fragment.context?.getExternalFilesDir(null)!!.absolutePath +
                    File.separator + fileName
            val file = File(filePath)
            if (file.exists()) {
                file.delete()
            }

            // Progress callbacks come at most every 30 ms, and VideoDownloadListener receives the
            // task events for this record and fragment.
            DownloadTask.Builder(record.videoUri!!, fragment.context?.getExternalFilesDir(null)!!)
                .setMinIntervalMillisCallbackProcess(30)
                .setFilename(fileName)
                .setPassIfAlreadyCompleted(true)
                .build()
                .enqueue(
                    VideoDownloadListener(record, fragment)
                )
            // The toast appears as soon as the task is enqueued, before any progress is reported.
            Toast.makeText(fragment.context, "开始下载", Toast.LENGTH_SHORT).show()

        }

        fun playIfVisible(fragment: VideoPlayFragment) {
            // No visibility check is made here; only firstLoad and a missing player stop play().
            if (!fragment.firstLoad) {
                fragment.requireView().findViewById<PlayerView>(R.id.playerView).player?.play()
            }
        }

        fun updateCollection(
            fragment: VideoPlayFragment,
            record: Video.Record,
            view: CompoundButton,
            isChecked: Boolean
        ) {
            // Only user presses count, so programmatic isChecked changes from bindRecord and
            // onDoubleTap2 leave the list untouched.
            if (view.isPressed) {
                if (!isChecked) {
                    fragment.collectedVideos.remove(record)
                } else {
                    // Removing then adding at 0 moves a re-collected record to the front without
                    // duplicating it.
                    fragment.collectedVideos.remove(record)
                    fragment.collectedVideos.add(0, record)
                }
                // The whole list is written back under "collection" after each change.
                CollectionStore.save(
                    App.getInstance().mContext,
                    "collection",
                    fragment.collectedVideos
                )
            }
        }

        fun updateLikeState(
            fragment: VideoPlayFragment,
            record: Video.Record,
            view: CompoundButton,
            isChecked: Boolean
        ) {
            // Same rules as updateCollection, applied to likedVideos and saved under "videoLike".
            if (view.isPressed) {
                if (!isChecked) {
                    fragment.likedVideos.remove(record)
                } else {
                    fragment.likedVideos.remove(record)
                    fragment.likedVideos.add(0, record)
                }
                CollectionStore.save(
                    App.getInstance().mContext,
                    "videoLike",
                    fragment.likedVideos
                )
            }
        }

    }
}
