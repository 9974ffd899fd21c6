/*
 * Each load resets the MediaPlayer, or makes one on first use, and prepares the source
 * asynchronously. onPrepared then sets prepared and, if asked, calls play, which starts a
 * self-reposting one-second tick on the main thread. The flags prepared, seeking and
 * playWhenPrepared and the bufferLength field are shared between the public commands and the
 * MediaPlayer listeners, and the getters read 0 until preparation ends. callbacks is read on every
 * event without a check, so it has to be set before load or play.
 */
package com.cylatra.tubemusic.jeeto_tube_audioplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.cylatra.tubemusic.jeeto_tube_android_util.Util;

/**
 * Wraps a MediaPlayer and reports each of its events, and a progress tick each second while
 * playing, to the service's callbacks. Times are in milliseconds.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener {
    private final Context context;
    /**
     * Bound to the main looper, so the progress tick runs on the main thread alongside the UI
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    AudioPlayerService.Callbacks callbacks;

    private MediaPlayer mediaPlayer;
    private PlaySource currentSource;
    /**
     * prepared gates every MediaPlayer query below; seeking stays true from seekTo until
     * onSeekComplete; playWhenPrepared carries load's play flag over to onPrepared.
     */
    private boolean prepared, seeking, playWhenPrepared;
    private long bufferLength;

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            long progress = getProgress();
            // Percent of the whole, e.g. 50_000 of 200_000 ms gives 25; Math.max(1, ...) keeps a
            // zero duration from dividing by zero.
            callbacks.onProgressUpdate(AudioPlayer.this, progress, (int) (progress * 100 / Math.max(1, getDuration())));
            // Reposts itself each second until removeCallbacks stops it on pause, completion,
            // error, release or a new load.
            handler.postDelayed(this, 1000);
        }
    };

    public AudioPlayer(Context context) {
        this.context = context;
    }

    /**
     * Loads the source anew; once prepared, playback starts if play is set.
     */
    public void load(PlaySource source, boolean play) {
        // Stops the old source's tick so it cannot read the player while it is being reset.
        handler.removeCallbacks(progressTick);
        currentSource = source;
        playWhenPrepared = play;
        prepared = seeking = false;
        bufferLength = 0;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
        } else {
            // Returns the existing player to the idle state, the only state in which MediaPlayer
            // accepts a new data source.
            mediaPlayer.reset();
        }
        try {
            mediaPlayer.setDataSource(context, Uri.parse(source.getUrl()));
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A bad or unreadable source is reported here instead of thrown; prepared stays false,
            // so the getters keep returning 0.
            callbacks.onError(e);
        }
    }

    public void play() {
        mediaPlayer.start();
        callbacks.onStart(this);
        // The first tick comes one second after start, not at once.
        handler.postDelayed(progressTick, 1000);
    }

    public void pause() {
        mediaPlayer.pause();
        handler.removeCallbacks(progressTick);
        callbacks.onPause(this);
    }

    public void seekTo(long target) {
        seeking = true;
        // seekTo takes int milliseconds; the flag lets callers see a seek in flight until
        // onSeekComplete clears it.
        mediaPlayer.seekTo((int) target);
    }

    /**
     * Frees the MediaPlayer and forgets the source; a later load makes a new one.
     */
    public void release() {
        handler.removeCallbacks(progressTick);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        currentSource = null;
        prepared = seeking = false;
        bufferLength = 0;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        callbacks.onPrepared(this);
        if (playWhenPrepared) play();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progressTick);
        callbacks.onCompletion(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        handler.removeCallbacks(progressTick);
        prepared = seeking = false;
        callbacks.onError(new Exception("MediaPlayer error " + what + ", " + extra));
        // Returning true marks the error handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        seeking = false;
        callbacks.onSeek(this);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Example: 200_000 ms at 50 percent gives 100_000; before preparation getDuration is 0, so
        // the length is 0.
        bufferLength = getDuration() * percent / 100;
        callbacks.onBufferingUpdate(this, bufferLength, percent);
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isSeeking() {
        return seeking;
    }

    public boolean isPlaying() {
        // Checking prepared first keeps the player untouched after release, which sets prepared
        // false and the player null.
        return prepared && mediaPlayer.isPlaying();
    }

    public PlaySource getCurrentSource() {
        return currentSource;
    }

    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public long getProgress() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public long getBufferLength() {
        return bufferLength;
    }

    public String getFormattedDuration() {
        return Util.secondsToTimeString(getDuration() / 1000);
    }

    public String getFormattedProgress() {
        return Util.secondsToTimeString(getProgress() / 1000);
    }
}
