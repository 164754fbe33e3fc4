/*
 * Groups a MediaPlayer with the play button, progress bar and audio URL it drives, plus a playback
 * status. Both constructors that take no source item start that status at STOPPED.
 */
package com.alneno.callbright.model;

import android.media.MediaPlayer;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.alneno.callbright.BaseApplication;

public class CallButtonItem {
    public MediaPlayer mMediaPlayer;
    public ImageButton mPlayButton;
    public ProgressBar mProgressBar;
    public String mUrl;
    public int mStatus;

    public CallButtonItem() {
        mMediaPlayer = null;
        mPlayButton = null;
        mProgressBar = null;
        mUrl = "";
        mStatus = BaseApplication.MediaStatus.STOPPED;
    }

    /**
     * Shallow copy: the new item shares the source's player and views, so stopping or releasing
     * the player through one item affects the other.
     */
    public CallButtonItem(CallButtonItem item) {
        mMediaPlayer = item.mMediaPlayer;
        mPlayButton = item.mPlayButton;
        mProgressBar = item.mProgressBar;
        mUrl = item.mUrl;
        mStatus = item.mStatus;
    }

    public CallButtonItem(MediaPlayer mediaPlayer, ImageButton playButton, ProgressBar progressBar, String url) {
        mMediaPlayer = mediaPlayer;
        mPlayButton = playButton;
        mProgressBar = progressBar;
        mUrl = url;
        mStatus = BaseApplication.MediaStatus.STOPPED;
    }
}
