/*
 * Plays a Uri or an IMediaDataSource through an AndroidMediaPlayer drawn on a full-size
 * SurfaceView child. It tracks mCurrentState, what the player has reached, apart from
 * mTargetState, what the caller last asked for. Each source change releases the old player and
 * prepares a new one asynchronously, and the prepared callback starts playback if start() came
 * earlier. Both the surface callback and openVideo pass mSurfaceHolder to the player, so whichever
 * happens second attaches the display. Completion and errors both end in the caller's completion
 * listener, and suspend or release drop the player until resume or a new source reopens it.
 */
package com.solnevik.lib_ijkplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

/**
 * Shows a video on a SurfaceView and drives an IMediaPlayer, like a VideoView. The player is
 * opened as soon as a source is set; the surface is attached whenever it exists.
 */
public class IjkVideoView extends FrameLayout {
    /**
     * Only ERROR, IDLE and PREPARING count as unplayable in isInPlaybackState; the other states
     * let start, pause and isPlaying reach the player.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Uri mUri;
    private IMediaDataSource mDataSource;
    private IMediaPlayer mMediaPlayer;
    private SurfaceHolder mSurfaceHolder;
    private int mCurrentState = STATE_IDLE;
    /**
     * Survives release(false), so suspending while playing and then calling resume reopens the
     * source, and the prepared callback starts it again.
     */
    private int mTargetState = STATE_IDLE;

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;

    public IjkVideoView(Context context) {
        super(context);
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mSurfaceHolder = holder;
                if (mMediaPlayer != null) mMediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mSurfaceHolder = null;
                // The holder is unusable once this callback returns, so the player is detached
                // from it first.
                if (mMediaPlayer != null) mMediaPlayer.setDisplay(null);
            }
        });
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    public void setVideoURI(Uri uri) {
        mUri = uri;
        // openVideo prefers mDataSource whenever it is set, so the other source is cleared here.
        mDataSource = null;
        openVideo();
    }

    public void setDataSource(IMediaDataSource dataSource) {
        mDataSource = dataSource;
        mUri = null;
        openVideo();
    }

    public IMediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    private void openVideo() {
        // Also covers setVideoURI(null), which leaves both fields null; the current player then
        // stays as it is.
        if (mUri == null && mDataSource == null) return;
        release(false);
        mMediaPlayer = new AndroidMediaPlayer();
        // The caller's listeners are read when each callback fires, so listeners set after the
        // source still take effect.
        mMediaPlayer.setOnPreparedListener(mp -> {
            mCurrentState = STATE_PREPARED;
            if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(mp);
            // Example: setVideoPath followed by start() finds the player PREPARING, so start only
            // records PLAYING as the target, and this line does the actual start.
            if (mTargetState == STATE_PLAYING) start();
        });
        mMediaPlayer.setOnCompletionListener(mp -> {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mOnCompletionListener != null) mOnCompletionListener.onCompletion(mp);
        });
        mMediaPlayer.setOnInfoListener((mp, what, extra) ->
                mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra));
        mMediaPlayer.setOnErrorListener(this::onError);
        try {
            if (mDataSource != null) {
                mMediaPlayer.setDataSource(mDataSource);
            } else {
                mMediaPlayer.setDataSource(getContext(), mUri);
            }
            if (mSurfaceHolder != null) mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
        } catch (Exception e) {
            e.printStackTrace();
            // mCurrentState stays IDLE from release, so isInPlaybackState refuses start and pause
            // until the posted error sets ERROR.
            IMediaPlayer player = mMediaPlayer;
            // Reported later, like the player's own errors, so listeners set after the source hear it.
            mHandler.post(() -> onError(player, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        }
    }

    // As a VideoView does once its error dialog is closed, an error ends playback through the
    // completion listener.
    private boolean onError(IMediaPlayer mp, int what, int extra) {
        mCurrentState = STATE_ERROR;
        mTargetState = STATE_ERROR;
        if (mOnCompletionListener != null) mOnCompletionListener.onCompletion(mp);
        return true;
    }

    private boolean isInPlaybackState() {
        return mMediaPlayer != null && mCurrentState != STATE_ERROR
                && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING;
    }

    public void start() {
        if (isInPlaybackState()) {
            if (!mMediaPlayer.isPlaying()) mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    public void pause() {
        // When nothing is playing yet, only the target changes, which keeps the prepared callback
        // from starting playback.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    // Continues after pause; after suspend or release the source is opened again.
    public void resume() {
        // mMediaPlayer is null only after release or suspend, or before any source, so the source
        // is reopened; a completed or merely prepared player is left alone.
        if (mMediaPlayer == null) {
            openVideo();
        } else if (mCurrentState == STATE_PAUSED) {
            start();
        }
    }

    public void suspend() {
        release(false);
    }

    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            // release(true) also forgets a pending start, so a later reopen only prepares; nothing
            // changes when no player exists.
            if (clearTargetState) mTargetState = STATE_IDLE;
        }
    }
}
