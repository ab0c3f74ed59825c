/*
 * Handles gestures on a video's heart layout: a single tap toggles playback, and a double tap on
 * an unliked video moves its record to the front of the adapter's liked list, saves that list and
 * checks the like box.
 */
package com.dralarel.qwq.video.feed.sdk.view;

import app.storage.CollectionStore;
import com.google.android.exoplayer2.Player;

import com.dralarel.qwq.video.v.sdk.api.Video;

class LikeClickListener implements MyHeartRelativeLayout.HeartListener {

        final Player likeHelper;
        final Video.Record record;
        final VideoAdapter.VideoViewHolder holder;
        final VideoAdapter owner;
        @Override
        public void onSingleTap() {
            // Inverting playWhenReady makes each single tap alternate between pause and resume.
            if (likeHelper.getPlayWhenReady()) {
                likeHelper.setPlayWhenReady(false);
            } else {
                likeHelper.setPlayWhenReady(true);
            }
        }

        @Override
        public void onDoubleTap2() {// 双击
            // An already checked box skips the list change and the save.
            if (!holder.likeCheckBox.isChecked()) {
                // Removing any equal entry first keeps the record from appearing twice after it is
                // reinserted at index 0.
                owner.likedVideos.remove(record);
                owner.likedVideos.add(0, record);
                CollectionStore.save(owner.activity, "videoLike", owner.likedVideos);
                holder.likeCheckBox.setChecked(true);
            }
        }

    LikeClickListener(VideoAdapter paramVideoAdapter, final VideoAdapter.VideoViewHolder paramVideoViewHolder, final Video.Record paramRecord, final Player paramLikeHelper) {
        owner = paramVideoAdapter;
        holder = paramVideoViewHolder;
        record = paramRecord;
        likeHelper = paramLikeHelper;
    }
}
