/*
 * Mirrors and controls audio playback that runs in AudioPlayerService for a PlayerActivity. User
 * actions (play, pause, seek, release, new source) are not applied to the player here: each one is
 * sent to the service as an Intent with a "command" extra through startService. The screen is
 * updated later, when the service reports events through the Callbacks object returned by
 * getCallbacks. applyAudioPlayer repaints the dialog from the player's current state when it is
 * shown again. Views are bound only in onCreate, so every UI method null-checks them and can run
 * before the dialog is built.
 */
package com.cylatra.tubemusic.jeeto_tube_audioplayer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylatra.tubemusic.R;
import com.cylatra.tubemusic.jeeto_tube_android_util.Util;
import com.cylatra.tubemusic.jeeto_tube_android_util.classes.DialogCompat;
import com.cylatra.tubemusic.view.PlayerActivity;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.util.Calendar;

public class AudioPlayerDialog extends DialogCompat {
    private ImageView
            btn_audio_close,
            btn_audio_dismiss,
            btn_audio_pause,
            img_audio_play;
    private TextView
            txtTimeElapse,
            txtTimeTotal;
    private IndicatorSeekBar
            skbAudioProgress,
            skbBufferProgress;
    private TextView txt_audio_filename;
    private ProgressBar pbLoad;
    private LinearLayout layControls;
    private FrameLayout laySeekBar;

    private PlaySource playSource;
    /**
     * True from onStartTrackingTouch until onStopTrackingTouch; while it is set, onProgressUpdate
     * and onCompletion leave the progress bar and elapsed label alone, so the user's drag is not
     * overwritten.
     */
    private boolean barTouch = false;
    /**
     * Bar position in milliseconds when a drag began; the bar is restored to it if the seek cannot
     * be sent to the service.
     */
    private long currentSeek;
    /**
     * Time in milliseconds of the last accepted play press, used by both buttons for a one-second
     * debounce. Only the play listener writes it, so a pause press within one second after a play
     * press is ignored.
     */
    private long playPauseButtonPressedTime;

    private PlayerActivity activity;

    public AudioPlayerDialog(PlayerActivity activity)
    {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(true);

        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.audio_dialog);

        img_audio_play = findViewById(R.id.img_audio_play);
        btn_audio_pause = findViewById(R.id.btn_audio_pause);

        txtTimeElapse = findViewById(R.id.txt_time_elap);
        txtTimeTotal = findViewById(R.id.txt_time_total);

        skbAudioProgress = findViewById(R.id.skb_audio_progress);
        skbBufferProgress = findViewById(R.id.skb_buffer_progress);

        txt_audio_filename = findViewById(R.id.txt_audio_filename);
        pbLoad = findViewById(R.id.pb_load);
        layControls = findViewById(R.id.layControls);
        laySeekBar = findViewById(R.id.layout_seek_bar);

        btn_audio_close = findViewById(R.id.btn_audio_close);

        btn_audio_dismiss = findViewById(R.id.btn_audio_dismiss);
        btn_audio_dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btn_audio_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        img_audio_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final long now = Calendar.getInstance().getTimeInMillis();
                // ignore presses within one second of the last accepted one
                if (now > playPauseButtonPressedTime + 1000) {
                    playPauseButtonPressedTime = now;
                    // If the service is not bound yet, the press is dropped, but the timestamp
                    // above is already updated.
                    if (activity.getAudioPlayerService() != null) {
                        AudioPlayer audioPlayer = activity.getAudioPlayerService().getAudioPlayer();
                        // Play is sent only when the player is prepared, not seeking and not
                        // already playing. The buttons are not swapped here; the onStart callback
                        // swaps them once the service actually starts.
                        if (audioPlayer.isPrepared() && !audioPlayer.isSeeking() && !audioPlayer.isPlaying()) {
                            Intent intent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
                            intent.putExtra("command", "command_play_current");
                            activity.startService(intent);
                        }
                    }
                }
            }
        });

        btn_audio_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final long now = Calendar.getInstance().getTimeInMillis();
                // Unlike the play listener, this check does not record the press time.
                if (now > playPauseButtonPressedTime + 1000) {
                    if (activity.getAudioPlayerService() != null) {
                        AudioPlayer audioPlayer = activity.getAudioPlayerService().getAudioPlayer();
                        if (audioPlayer.isPrepared() && !audioPlayer.isSeeking() && audioPlayer.isPlaying()) {
                            Intent intent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
                            intent.putExtra("command", "command_pause");
                            activity.startService(intent);
                        }
                    }
                }
            }
        });

        skbAudioProgress.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Dragging only updates the elapsed label. Progress is in milliseconds and is
                // divided by 1000 for secondsToTimeString, so 125000 shows as 125 seconds.
                if (activity.getAudioPlayerService() != null && activity.getAudioPlayerService().getAudioPlayer().isPrepared()) {
                    if (txtTimeElapse != null) {
                        txtTimeElapse.setText(Util.secondsToTimeString(seekParams.progress / 1000));
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
                barTouch = true;
                // Remember the starting position so a rejected seek can snap the bar back.
                currentSeek = seekBar.getProgress();
            }
            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                barTouch = false;
                if (activity.getAudioPlayerService() != null) {
                    AudioPlayer audioPlayer = activity.getAudioPlayerService().getAudioPlayer();
                    // The seek is sent only when the service exists and the player is prepared and
                    // not already seeking. The target is the bar position in milliseconds; in both
                    // else branches the bar returns to currentSeek.
                    if (audioPlayer.isPrepared() && !audioPlayer.isSeeking()) {
                        long seek = seekBar.getProgress();
                        Intent intent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
                        intent.putExtra("param_seek_target", seek);
                        intent.putExtra("command", "command_seek");
                        activity.startService(intent);
                    }
                    else {
                        skbAudioProgress.setProgress(currentSeek);
                    }
                }
                else {
                    skbAudioProgress.setProgress(currentSeek);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Unlike the dismiss button, which only hides the dialog and leaves playback running, this
     * tells the service to release the player and clears local state.
     */
    public void close() {
        Intent intent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
        intent.putExtra("command", "command_release");
        activity.startService(intent);
        reset();
        dismiss();
    }

    public void reset() {
        resetUI();
        resetSource();
    }

    /**
     * Zeroes both bars and the labels and shows the play button, matching a stopped player; the
     * source field is left untouched.
     */
    private void resetUI() {
        if(skbAudioProgress != null) skbAudioProgress.setMax(0);
        if(skbAudioProgress != null) skbAudioProgress.setProgress(0);
        if (skbBufferProgress != null) skbBufferProgress.setMax(0);
        if (skbBufferProgress != null) skbBufferProgress.setProgress(0);
        if (txtTimeTotal != null) txtTimeTotal.setText(Util.secondsToTimeString(0));
        if (txt_audio_filename != null) txt_audio_filename.setText("");
        if (txtTimeElapse != null) txtTimeElapse.setText(Util.secondsToTimeString(0));
        if (btn_audio_pause != null) btn_audio_pause.setVisibility(View.GONE);
        if (img_audio_play != null) img_audio_play.setVisibility(View.VISIBLE);
    }
    /**
     * Clearing the source makes haveSource return false. Zeroing the press time lets the next play
     * press pass the debounce at once.
     */
    public void resetSource() {
        this.playSource = null;
        this.currentSeek = 0;
        this.playPauseButtonPressedTime = 0;
    }

    @Override
    public void show()
    {
        // Does nothing when the service is not bound. The state is applied after super.show
        // because the first show runs onCreate, which binds the views that applyAudioPlayer fills.
        if (activity.getAudioPlayerService() != null)
        {
            super.show();
            applyAudioPlayer(activity.getAudioPlayerService().getAudioPlayer());
        }
    }
    public boolean haveSource() {
        return playSource != null;
    }
    /**
     * Asks the service to start playing the given source, then shows the dialog blank with the
     * spinner until onPrepared calls setReady.
     */
    public void show(final PlaySource source) {
        playSource = source;

        Intent intent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
        intent.putExtra("param_play_source", source);
        intent.putExtra("command", "command_play_source");
        activity.startService(intent);

        super.show();
        resetUI();
        setLoading();
    }

    /**
     * INVISIBLE rather than GONE keeps the controls' space, so the layout does not jump when
     * setReady shows them again.
     */
    public void setLoading() {
        if (pbLoad != null) pbLoad.setVisibility(View.VISIBLE);
        if (layControls != null) layControls.setVisibility(View.INVISIBLE);
        if (laySeekBar != null) laySeekBar.setVisibility(View.INVISIBLE);
    }
    public void setReady() {
        if (pbLoad != null) pbLoad.setVisibility(View.GONE);
        if (layControls != null) layControls.setVisibility(View.VISIBLE);
        if (laySeekBar != null) laySeekBar.setVisibility(View.VISIBLE);
    }

    /**
     * Sends "command_set_source" instead of "command_play_source" and leaves the dialog in loading
     * state until the service reports back.
     */
    public void setSource(PlaySource source) {
        try {
            setLoading();
            this.playSource = source;

            Intent intent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
            intent.putExtra("param_play_source", source);
            intent.putExtra("command", "command_set_source");
            activity.startService(intent);
        }
        catch (IllegalStateException e) {
            Log.e(AudioPlayerDialog.class.getName(), Log.getStackTraceString(e));
        }
    }

    /**
     * Takes the source from the player. If the player is prepared, every view is filled from its
     * millisecond times and the play or pause button is chosen from isPlaying. If it is not
     * prepared but a source exists, the source is sent again through setSource, which shows the
     * spinner. A null player changes nothing.
     */
    public void applyAudioPlayer(AudioPlayer player) {
        if(player != null) {
            playSource = player.getCurrentSource();
            if (player.isPrepared()) {
                if (txt_audio_filename != null) {
                    txt_audio_filename.setText(playSource.getName());
                }
                if (txtTimeTotal != null) {
                    txtTimeTotal.setText(Util.secondsToTimeString(player.getDuration() / 1000));
                }
                if (txtTimeElapse != null) {
                    txtTimeElapse.setText(Util.secondsToTimeString(player.getProgress() / 1000));
                }
                // Both bars use raw milliseconds as max and progress; the buffer bar shows the
                // buffered length against the same duration.
                if (skbAudioProgress != null) {
                    skbAudioProgress.setMax(player.getDuration());
                }
                if (skbAudioProgress != null) {
                    skbAudioProgress.setProgress(player.getProgress());
                }
                if (skbBufferProgress != null) {
                    skbBufferProgress.setMax(player.getDuration());
                }
                if (skbBufferProgress != null) {
                    skbBufferProgress.setProgress(player.getBufferLength());
                }
                if (player.isPlaying()) {
                    if (btn_audio_pause != null) btn_audio_pause.setVisibility(View.VISIBLE);
                    if (img_audio_play != null) img_audio_play.setVisibility(View.GONE);
                } else {
                    if (btn_audio_pause != null) btn_audio_pause.setVisibility(View.GONE);
                    if (img_audio_play != null) img_audio_play.setVisibility(View.VISIBLE);
                }
                setReady();
            } else if (playSource != null) {
                setSource(playSource);
            }
        }
    }

    public PlaySource getPlaySource() {
        return playSource;
    }

    /**
     * Service events that update the views: every handler null-checks the widgets, so events
     * arriving before onCreate are mostly ignored.
     */
    private AudioPlayerService.Callbacks callbacks = new AudioPlayerService.Callbacks() {
        @Override
        public void onCompletion(AudioPlayer player) {
            // Rewinds the bar and label to zero on completion unless the user is dragging the bar.
            if (!barTouch) {
                if(skbAudioProgress != null) skbAudioProgress.setProgress(0);
                if (txtTimeElapse != null) txtTimeElapse.setText(Util.secondsToTimeString(0));
            }
        }

        @Override
        public void onError(Exception e) {
            // do nothing
        }

        @Override
        public void onPrepared(AudioPlayer player) {
            // Sets both bar maxima to the duration and zeroes positions. The play button stays
            // visible, because playback is shown as started only when onStart arrives.
            long duration = player.getDuration();
            if (btn_audio_pause != null) btn_audio_pause.setVisibility(View.GONE);
            if (img_audio_play != null) img_audio_play.setVisibility(View.VISIBLE);
            if(skbAudioProgress != null) skbAudioProgress.setMax(duration);
            if(skbAudioProgress != null) skbAudioProgress.setProgress(0);
            if(skbBufferProgress != null) skbBufferProgress.setMax(duration);
            if(skbBufferProgress != null) skbBufferProgress.setProgress(0); 
            if (txtTimeTotal != null) txtTimeTotal.setText(player.getFormattedDuration());
            if (txt_audio_filename != null && playSource != null) txt_audio_filename.setText(playSource.getName());
            if (txtTimeElapse != null) txtTimeElapse.setText(Util.secondsToTimeString(0));
            if (btn_audio_pause != null) btn_audio_pause.setVisibility(View.GONE);
            if (img_audio_play != null) img_audio_play.setVisibility(View.VISIBLE);
            setReady();
        }

        @Override
        public void onStart(AudioPlayer player) {
            if (btn_audio_pause != null) btn_audio_pause.setVisibility(View.VISIBLE);
            if (img_audio_play != null) img_audio_play.setVisibility(View.GONE);
        }

        @Override
        public void onPause(AudioPlayer player) {
            if (btn_audio_pause != null) btn_audio_pause.setVisibility(View.GONE);
            if (img_audio_play != null) img_audio_play.setVisibility(View.VISIBLE);
        }
        @Override
        public void onSeek(AudioPlayer player) {
            // Only the label follows a finished seek; the bar itself is moved by later progress
            // updates.
            if (txtTimeElapse != null) txtTimeElapse.setText(Util.secondsToTimeString(player.getProgress() / 1000));
        }
        @Override
        public void onProgressUpdate(AudioPlayer player, long progress, int percent) {
            // Each tick refreshes the maxima, total time and file name and shows the pause button.
            // The bar position and elapsed label are skipped while barTouch is set, so the thumb
            // stays where the user holds it.
            long duration = player.getDuration();
            if (!barTouch) {
                if(skbAudioProgress != null) skbAudioProgress.setProgress(progress);
                if (txtTimeElapse != null) txtTimeElapse.setText(player.getFormattedProgress());
            }
            if(skbAudioProgress != null) skbAudioProgress.setMax(duration);
            if(skbBufferProgress != null) skbBufferProgress.setMax(duration);
            if (txtTimeTotal != null) txtTimeTotal.setText(player.getFormattedDuration());
            if (txt_audio_filename != null && playSource != null) txt_audio_filename.setText(playSource.getName());
            if (btn_audio_pause != null) btn_audio_pause.setVisibility(View.VISIBLE);
            if (img_audio_play != null) img_audio_play.setVisibility(View.GONE);
        }

        @Override
        public void onBufferingUpdate( AudioPlayer player, long total, int percent) {
            // The buffered amount goes straight onto the buffer bar, whose max is the duration, so
            // total must be in the same millisecond units.
            if(skbBufferProgress != null) skbBufferProgress.setProgress(total);
        }
    };

    /**
     * Returns the same single instance on every call, so whatever holds it receives events for
     * this dialog's views.
     */
    public AudioPlayerService.Callbacks getCallbacks() {
        return callbacks;
    }

}
