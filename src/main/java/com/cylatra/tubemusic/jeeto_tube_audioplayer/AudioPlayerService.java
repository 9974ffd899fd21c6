/*
 * onCreate makes the single AudioPlayer, onStartCommand maps each intent's "command" extra onto
 * one of its methods, and onDestroy releases it. Bound clients in the same process reach the
 * service through LocalBinder and must set the callbacks before any command that makes the player
 * report.
 */
package com.cylatra.tubemusic.jeeto_tube_audioplayer;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Holds the one AudioPlayer, takes the dialog's commands as intents and hands the player's events
 * to the callbacks that the bound activity sets.
 */
public class AudioPlayerService extends Service {
    public interface Callbacks {
        void onCompletion(AudioPlayer player);
        void onError(Exception e);
        void onPrepared(AudioPlayer player);
        void onStart(AudioPlayer player);
        void onPause(AudioPlayer player);
        void onSeek(AudioPlayer player);
        void onProgressUpdate(AudioPlayer player, long progress, int percent);
        void onBufferingUpdate(AudioPlayer player, long total, int percent);
    }

    /**
     * Returns the service object itself, which works only for clients in the same process.
     */
    public class LocalBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    private AudioPlayer audioPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        audioPlayer = new AudioPlayer(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each intent must carry a "command" extra, as switching on a null String throws; an
        // unknown command matches no case and does nothing.
        switch (intent.getStringExtra("command")) {
            case "command_play_source":
                audioPlayer.load((PlaySource) intent.getSerializableExtra("param_play_source"), true);
                break;
            case "command_set_source":
                // Same load as above but with play false, so the source is only prepared.
                audioPlayer.load((PlaySource) intent.getSerializableExtra("param_play_source"), false);
                break;
            case "command_play_current":
                audioPlayer.play();
                break;
            case "command_pause":
                audioPlayer.pause();
                break;
            case "command_seek":
                // The target is in milliseconds; a missing extra seeks to 0.
                audioPlayer.seekTo(intent.getLongExtra("param_seek_target", 0));
                break;
            case "command_release":
                audioPlayer.release();
                break;
        }
        // Not restarted with a null intent: the commands only make sense from a live dialog.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the MediaPlayer when the service ends.
        audioPlayer.release();
        super.onDestroy();
    }

    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    public void setCallbacks(Callbacks callbacks) {
        audioPlayer.callbacks = callbacks;
    }
}
