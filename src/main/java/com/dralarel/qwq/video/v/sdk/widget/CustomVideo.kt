/*
 * Extends the JzvdStd player to play a Video.Record. setUp prefers the local file over the remote
 * uri, shows the duration, fades in the cover and applies skin drawables from App. startVideo
 * fires a one-time click callback, marks this player as activePlayer, and then either hands startV
 * to preListener or calls startV directly. startV stops every other player, starts this one and
 * records the video in the stored "videoHistory" list. setUp must come before startVideo, because
 * without a record startVideo returns before anything starts.
 */
package com.dralarel.qwq.video.v.sdk.widget

import app.collection.App
import app.logging.AppLog
import android.content.Context
import android.media.AudioManager
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd
import com.bumptech.glide.Glide
import com.google.gson.reflect.TypeToken
import com.dralarel.qwq.video.v.sdk.R
import com.dralarel.qwq.video.v.sdk.api.Video
import config.BuildConfig
import app.storage.CollectionStore

class CustomVideo : JzvdStd {

    /**
     * This view is looked up during construction, so the superclass constructor must already have
     * inflated the layout from getLayoutId, or the non-null type fails.
     */
    private var playerBack: ImageView = findViewById(R.id.player_back)
    /**
     * Holds each videoUri already handled in startVideo, so its check runs once per distinct
     * non-null uri.
     */
    var idSet = HashSet<String>()
    var playAd = true
    var debugId: TextView = findViewById(R.id.debug_text)
    /**
     * Receives the start action as onVideoDone, and playback begins only if it calls that
     * function.
     */
    var preListener: ((onVideoDone: () -> Unit) -> Unit)? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context) : this(context, null)

    init {
        playerBack.setOnClickListener { backClick() }
    }

    fun setUp(video: Video.Record, playAd: Boolean) {
        this.playAd = playAd
        this.setUp(video)
    }

    fun setUp(video: Video.Record) {
        this.video = video
        setUp(video.localUri ?: video.videoUri, video.title)

        findViewById<TextView>(R.id.total).text = secToTime(video.duration!!)

        // The cover starts transparent and fades to opaque over one second, so the Glide image
        // appears gradually.
        posterImageView.alpha = 0f
        Glide.with(context).load(video.coverUri)
            .into(posterImageView)
        posterImageView.animate().alpha(1f)
            .setDuration(1000).setInterpolator(LinearInterpolator()).start()

        if (video.categoryIds == null || !playAd) {
            findViewById<TextView>(R.id.credits_max).visibility = View.GONE
            findViewById<FrameLayout>(R.id.credits_max_up).visibility = View.GONE
            findViewById<LinearLayout>(R.id.credits_buy).visibility = View.VISIBLE
        } else {
            if (video.categoryIds != null) {
                findViewById<TextView>(R.id.credits_max).visibility = View.GONE
                findViewById<FrameLayout>(R.id.credits_max_up).visibility = View.GONE
                findViewById<LinearLayout>(R.id.credits_buy).visibility = View.VISIBLE
            }
        }

        bottomProgressBar
            .progressDrawable = context.resources
            .getDrawable(App.getInstance().skin.bottomDrawable)

        progressBar
            .progressDrawable = context.resources
            .getDrawable(App.getInstance().skin.progressDrawable)
    }

    /**
     * The plain setUp does not clear preListener, so a listener set here stays in place for later
     * setUp calls on this player.
     */
    fun setUp(video: Video.Record, preListener: (onVideoDone: () -> Unit) -> Unit) {
        setUp(video)
        this.preListener = preListener
    }

    override fun onStateAutoComplete() {
        super.onStateAutoComplete()
        AppLog.error("CustomVideo", "onStateAutoComplete")
        completeListener?.invoke()
    }

    private var video: Video.Record? = null
    override fun setUp(url: String?, title: String?) {
        super.setUp(url, title)
        // Every setUp path ends here, so playback always goes through JZMediaExo.
        setMediaInterface(JZMediaExo::class.java)
    }

    override fun getLayoutId(): Int {
        return R.layout.jz_custom
    }

    /**
     * Maps the inherited state value: 5 shows the pause icon, 8 hides the start button, and 7
     * shows the play icon with the replay text. Any other value shows the play icon but leaves the
     * button's visibility as it was.
     */
    override fun updateStartImage() {

        if (state == 5) {
            startButton.visibility = View.VISIBLE
            startButton.setImageResource(R.mipmap.pop_ic_pause)
            replayTextView.visibility = View.GONE
        } else if (state == 8) {
            startButton.visibility = View.INVISIBLE
            replayTextView.visibility = View.GONE
        } else if (state == 7) {
            startButton.visibility = View.VISIBLE
            startButton.setImageResource(R.mipmap.pop_ic_play)
            replayTextView.visibility = View.VISIBLE
        } else {
            startButton.setImageResource(R.mipmap.pop_ic_play)
            replayTextView.visibility = View.GONE
        }
    }

    var isFullscreen = false

    override fun setScreenFullscreen() {
        super.setScreenFullscreen()
        AppLog.error("CustomVideo", "setFullscreen")
        isFullscreen = true
    }

    override fun setScreenNormal() {
        super.setScreenNormal()
        AppLog.error("CustomVideo", "setScreenNormal")
        isFullscreen = false
    }

    override fun gotoFullscreen() {
        super.gotoFullscreen()
        AppLog.error("CustomVideo", "gotoFullscreen")
    }

    override fun gotoNormalScreen() {
        super.gotoNormalScreen()
        AppLog.error("CustomVideo", "gotoNormalScreen")
    }

    public override fun clickFullscreen() {
        // Only switch when the player is still attached to a parent with a context
        if (context != null && parent != null) {
            if ((parent as ViewGroup).context != null) {
                super.clickFullscreen()
            }
        }
    }

    var clickListener: (() -> Unit)? = null
    var completeListener: (() -> Unit)? = null

    /**
     * Nothing here resets this flag, so clickListener fires only on the first startVideo of this
     * instance, even across setUp calls.
     */
    var clickEnabled = false
    override fun startVideo() {
        if (!clickEnabled) {
            clickListener?.invoke()
            clickEnabled = true
        }
        // This is assigned before the null check, so activePlayer names the last player asked to
        // start even when no record was set.
        activePlayer = this
        val video = video ?: return
        if (BuildConfig.DEBUG) {
            debugId.text = video.id.toString()
        } else {
            debugId.visibility = View.GONE
        }
        AppLog.debug("CustomVideo", "判断播放reward playAd:${playAd}, categoryIds:${video.categoryIds}")
        // A null videoUri is never added, so this block repeats for such records.
        if (!idSet.contains(video.videoUri)) {
            val map = hashMapOf<String, Any>(
                "reward" to (playAd && video.categoryIds != null && video.categoryIds!!.indexOf("40") != -1)
            )

            video.videoUri?.let {
                idSet.add(it)
            }
        }

        if (preListener != null) {
            preListener!! { startV() }
        } else {
            startV()
        }

    }

    var rewardListener: (() -> Unit)? = null

    private fun startV() {
        // Every player is released first, so only this one plays.
        Jzvd.releaseAllVideos()
        super.startVideo()

        findViewById<TextView>(R.id.total).visibility = View.GONE
        val video = video ?: return
        if (!video.isAd) {
            val videoHistory: MutableList<Video.Record> =
                CollectionStore.load(context, "videoHistory", object : TypeToken<MutableList<Video.Record>>() {}.type)
            // Removing an equal record before inserting at index 0 puts the latest play at the
            // front. For example, playing A with [B, A, C] stored gives [A, B, C].
            videoHistory.remove(video)
            videoHistory.add(0, video)
            CollectionStore.save(context, "videoHistory", videoHistory)
        }
    }

    /**
     * Formats seconds as mm:ss below an hour and hh:mm:ss above. For example, 125 gives 02:05, and
     * 3725 gives minute 62, then hour 1, minute 2 and second 5, so 01:02:05. Zero or a negative
     * value gives 00:00, and more than 99 hours is capped at 99:59:59.
     */
    private fun secToTime(timer: Int): String {
        var time = ""
        val hour: Int
        var minute: Int
        var second: Int
        if (timer <= 0) {
            return "00:00"
        } else {
            minute = timer / 60
            if (minute < 60) {
                second = timer % 60
                time = unitFormat(minute) + ":" + unitFormat(second)
            } else {
                hour = minute / 60
                if (hour > 99) return "99:59:59"
                minute %= 60
                second = timer - hour * 3600 - minute * 60
                time = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second)
            }
        }
        return time
    }

    /**
     * Values from 0 to 9 get a leading zero, and every other value is written as it is.
     */
    private fun unitFormat(i: Int): String {
        var retStr: String
        if (i in 0..9)
            retStr = "0" + i.toString()
        else
            retStr = "" + i
        return retStr
    }

    override fun touchActionMove(deltaX: Float, deltaY: Float) {
        // Sets the inherited audio manager from the application context before the superclass
        // handles the drag.
        mAudioManager = applicationContext
            .getSystemService(Context.AUDIO_SERVICE) as AudioManager
        super.touchActionMove(deltaX, deltaY)
    }

    /**
     * Unlike backClick, this does not call the listener set through setListener.
     */
    fun onBackPressed() {
        clickBack()
    }

    private var listener: View.OnClickListener? = null
    /**
     * A null listener shows the title and hides the back button, and a non-null one swaps them.
     */
    fun setListener(listener: View.OnClickListener?) {
        this.listener = listener
        if (listener == null) {
            titleTextView.visibility = View.VISIBLE
            playerBack.visibility = View.GONE
        } else {
            titleTextView.visibility = View.GONE
            playerBack.visibility = View.VISIBLE
        }
    }

    private fun backClick() {
        clickBack()
        listener?.onClick(playerBack)
    }

    companion object {
        /**
         * Nothing here clears this field, so it keeps the last player asked to start.
         */
        var activePlayer: CustomVideo? = null
    }
}
