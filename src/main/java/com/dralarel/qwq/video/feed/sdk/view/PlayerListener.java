/*
 * Hides a row's cover image once ExoPlayer reports that its video has started playing.
 */
package com.dralarel.qwq.video.feed.sdk.view;

import android.view.View;

import com.google.android.exoplayer2.Player;

import com.dralarel.qwq.video.v.sdk.api.Video;

/**
 * The cover of an item stays over the player until its video actually plays.
 */
class PlayerListener implements Player.Listener {

        final VideoAdapter owner;
        final VideoAdapter.VideoViewHolder holder;
        final Video.Record record;
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // Only the start of playback is handled; pausing or stopping leaves the cover hidden.
            if (isPlaying) {
                holder.getCoverImage().setVisibility(View.GONE);
            }
        }

    /**
     * Holds the adapter, holder and record of the row this listener was attached to.
     */
    PlayerListener(VideoAdapter paramVideoAdapter, final VideoAdapter.VideoViewHolder paramVideoViewHolder, final Video.Record paramRecord) {
        owner = paramVideoAdapter;
        holder = paramVideoViewHolder;
        record = paramRecord;
    }
}
