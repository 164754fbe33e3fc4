/*
 * Playback bar built in code as a horizontal row holding a play/pause button, a seek bar and a
 * time label; it drives whatever MediaPlayerControl was given to setMediaPlayer. The seek bar runs
 * on a fixed 0..SEEK_MAX scale, mapped in proportion to the player's duration. mTick refreshes the
 * bar and the time every TICK_MS while the player is playing and stops by itself once it is not.
 * updatePausePlay restarts that loop, and each button press also notifies the OnPlayingListener.
 */
package com.alneno.callbright.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alneno.callbright.R;

import java.util.Locale;

/**
 * Playback bar that sits in the layout: a play/pause button (R.id.pause), a seek bar and the time.
 * It drives a MediaPlayerControl and follows its position while playing.
 */
public class MyMediaController extends LinearLayout {
    /**
     * Seek bar scale; a position of 30000 ms in a 120000 ms recording shows as 250.
     */
    private static final int SEEK_MAX = 1000;
    private static final int TICK_MS = 500;

    private final ImageButton mPauseButton;
    private final SeekBar mProgress;
    private final TextView mTime;
    private MediaPlayerControl mPlayer;
    private OnPlayingListener mOnPlayingListener;

    public interface MediaPlayerControl {
        boolean isActive();
        void start();
        void pause();
        int getDuration();
        int getCurrentPosition();
        void seekTo(int pos);
        boolean isPlaying();
        boolean canPause();
    }

    public interface OnPlayingListener {
        void onPlaying();
    }

    /**
     * Re-posts itself only while playing, so after a pause it runs once more to show the final
     * position and then stops.
     */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            setProgress();
            if (mPlayer != null && mPlayer.isPlaying()) {
                postDelayed(this, TICK_MS);
            }
        }
    };

    public MyMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mPauseButton = new ImageButton(context);
        mPauseButton.setId(R.id.pause);
        mPauseButton.setImageResource(R.drawable.ic_play_selected);
        mPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null) {
                    return;
                }
                if (mPlayer.isPlaying()) {
                    // When the player cannot pause, a press while playing changes nothing, though
                    // the button is still refreshed and the listener still told.
                    if (mPlayer.canPause()) {
                        mPlayer.pause();
                    }
                } else {
                    mPlayer.start();
                }
                updatePausePlay();
                if (mOnPlayingListener != null) {
                    mOnPlayingListener.onPlaying();
                }
            }
        });
        addView(mPauseButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mProgress = new SeekBar(context);
        mProgress.setMax(SEEK_MAX);
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser check stops the bar's own updates from setProgress from seeking the
                // player.
                if (fromUser && mPlayer != null) {
                    // Converts the scale value back to milliseconds in long, because duration
                    // times 1000 overflows int past about 35 minutes; for example, progress 500 of
                    // a 90000 ms duration seeks to 45000.
                    mPlayer.seekTo((int) ((long) mPlayer.getDuration() * progress / SEEK_MAX));
                    setProgress();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the timed updates while dragging, so they do not pull the thumb away from
                // the finger.
                removeCallbacks(mTick);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                post(mTick);
            }
        });
        // Zero width with weight 1 gives the seek bar all the width left over by the button and
        // the time label.
        addView(mProgress, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        mTime = new TextView(context);
        addView(mTime, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setProgress();
    }

    /**
     * The bar is part of the layout, so it needs no anchor to position itself.
     */
    public void setAnchorView(ViewGroup view) {
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
        if (player == null) {
            // With no player there is nothing to follow, so the pending tick is dropped.
            removeCallbacks(mTick);
        }
    }

    public void setOnPlayingListener(OnPlayingListener listener) {
        mOnPlayingListener = listener;
    }

    public void show() {
        setVisibility(VISIBLE);
        updatePausePlay();
    }

    public void setBufferPercentage(int percent) {
        // Puts the buffer percentage on the same scale; for example, 40 percent becomes 400.
        mProgress.setSecondaryProgress(percent * SEEK_MAX / 100);
    }

    /**
     * Refreshes the button from the player and follows its position while it plays.
     */
    public void updatePausePlay() {
        boolean playing = mPlayer != null && mPlayer.isPlaying();
        mPauseButton.setImageResource(playing ? R.drawable.ic_pause_selected : R.drawable.ic_play_selected);
        // Removing first keeps a single tick chain running however often this is called; the post
        // gives at least one refresh even when paused.
        removeCallbacks(mTick);
        post(mTick);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mPauseButton.setEnabled(enabled);
        mProgress.setEnabled(enabled);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending tick so it does not keep running for a bar that is no longer shown.
        removeCallbacks(mTick);
        super.onDetachedFromWindow();
    }

    private void setProgress() {
        int position = 0;
        int duration = 0;
        if (mPlayer != null && mPlayer.isActive()) {
            position = mPlayer.getCurrentPosition();
            duration = mPlayer.getDuration();
        }
        // A zero duration shows an empty bar instead of dividing by zero; otherwise, for example,
        // 45000 of 90000 ms gives 500.
        mProgress.setProgress(duration > 0 ? (int) ((long) position * SEEK_MAX / duration) : 0);
        mTime.setText(formatTime(position) + " / " + formatTime(duration));
    }

    private static String formatTime(int millis) {
        // Whole seconds, with minutes not wrapped into hours: 125400 ms shows as 2:05 and 3725000
        // ms as 62:05.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
