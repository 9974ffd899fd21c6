/*
 * onCreate makes the dialog and binds the service; all further work waits for onServiceConnected,
 * which wires the dialog's callbacks into the player and only then shows the dialog. onDestroy
 * dismisses the dialog and unbinds, leaving the player itself to the service.
 */
package com.cylatra.tubemusic.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.cylatra.tubemusic.jeeto_tube_audioplayer.AudioPlayerDialog;
import com.cylatra.tubemusic.jeeto_tube_audioplayer.AudioPlayerService;
import com.cylatra.tubemusic.jeeto_tube_audioplayer.PlaySource;

/**
 * The start: binds the player service, hands it the dialog's callbacks and shows the dialog,
 * playing the audio URI that a VIEW intent carries or re-opening on the running player.
 */
public class PlayerActivity extends Activity {
    private AudioPlayerDialog dialog;
    private AudioPlayerService audioPlayerService;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioPlayerService = ((AudioPlayerService.LocalBinder) binder).getService();
            // Callbacks go in before show, since showing may start commands whose events reach
            // them.
            audioPlayerService.setCallbacks(dialog.getCallbacks());
            Uri uri = getIntent().getData();
            if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && uri != null) {
                dialog.show(new PlaySource(uri.getLastPathSegment(), uri.toString()));
            } else {
                dialog.show();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared when the connection drops; getAudioPlayerService then returns null.
            audioPlayerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made before binding because onServiceConnected uses it.
        dialog = new AudioPlayerDialog(this);
        bindService(new Intent(this, AudioPlayerService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        dialog.dismiss();
        unbindService(connection);
        super.onDestroy();
    }

    public AudioPlayerService getAudioPlayerService() {
        return audioPlayerService;
    }
}
