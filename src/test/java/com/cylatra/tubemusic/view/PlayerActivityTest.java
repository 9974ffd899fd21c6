/*
 * Drives PlayerActivity end to end under Robolectric against one real AudioPlayerService whose
 * player runs on a shadowed MediaPlayer with 200 s of fake audio. setUp registers that media,
 * captures each created MediaPlayer and makes bindService hand back the service's own binder.
 * Helpers open the activity, forward the intents the dialog starts to onStartCommand and advance
 * the main looper clock; the tests then check the dialog's views and the player's state after each
 * step.
 */
package com.cylatra.tubemusic.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cylatra.tubemusic.R;
import com.cylatra.tubemusic.jeeto_tube_audioplayer.AudioPlayer;
import com.cylatra.tubemusic.jeeto_tube_audioplayer.AudioPlayerDialog;
import com.cylatra.tubemusic.jeeto_tube_audioplayer.AudioPlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private static final String URL = "file:///music/song.mp3";

    private final Application application = RuntimeEnvironment.getApplication();
    private AudioPlayerService service;
    private AudioPlayer player;
    private MediaPlayer mediaPlayer;
    private AudioPlayerDialog dialog;

    @Before
    public void setUp() {
        // 200 s of audio, prepared 100 ms after it is asked for
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(200_000, 100));
        // Keeps the latest MediaPlayer so tests can reach its shadow; AudioPlayer makes a new one
        // only after release.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> mediaPlayer = created);
        service = Robolectric.buildService(AudioPlayerService.class).create().get();
        player = service.getAudioPlayer();
        // Any bindService for this component now receives this service's binder, so the activity
        // and the test share one player.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AudioPlayerService.class), service.onBind(null));
    }

    /** Starts PlayerActivity, with a VIEW intent for the url unless it is null. */
    private void open(String url) {
        Intent intent = url == null ? new Intent() : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // The host records the bind among the started services; Android gives it no onStartCommand.
        shadowOf(application).getNextStartedService();
        // Runs onServiceConnected and delivers the commands the dialog sends when shown.
        run(0);
        // The dialog shown in onServiceConnected is the newest one.
        dialog = (AudioPlayerDialog) ShadowDialog.getLatestDialog();
    }

    private void playing() {
        open(URL);
        // 100 ms matches the prepare delay in setUp, so the player comes out prepared and playing.
        run(100);
    }

    /** Hands each started intent to the service, as Android would, then lets the time pass. */
    private void run(long millis) {
        Intent intent;
        // Drains every queued start in order, since the dialog may send several commands at once.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 0);
        }
        // Advancing the clock runs delayed work: preparation, seeks, completion and the one-second
        // progress ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id) {
        dialog.findViewById(id).performClick();
        run(0);
    }

    private int visibility(int id) {
        return dialog.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private SeekBar bar(int id) {
        return dialog.findViewById(id);
    }

    /** A finger that takes the bar and moves it to the given place, not yet letting go. */
    private void drag(SeekBar bar, int to) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(to);
        // fromUser true makes IndicatorSeekBar pass the move on as onSeeking.
        listener.onProgressChanged(bar, to, true);
    }

    @Test
    public void opensAudioUriAndPlays() {
        open(URL);
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, visibility(R.id.pb_load));
        assertEquals(View.INVISIBLE, visibility(R.id.layControls));

        run(100);
        assertEquals(View.GONE, visibility(R.id.pb_load));
        assertEquals("song.mp3", text(R.id.txt_audio_filename));
        // 200_000 ms is 200 s, shown as 03:20.
        assertEquals("03:20", text(R.id.txt_time_total));
        assertEquals(200_000, bar(R.id.skb_audio_progress).getMax());
        assertEquals(200_000, bar(R.id.skb_buffer_progress).getMax());
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.btn_audio_pause));
        assertEquals(View.GONE, visibility(R.id.img_audio_play));
    }

    @Test
    public void pausesAndPlaysIgnoringPressesWithinASecondOfPlay() {
        playing();
        click(R.id.btn_audio_pause);
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.img_audio_play));
        assertEquals(View.GONE, visibility(R.id.btn_audio_pause));

        click(R.id.img_audio_play);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.btn_audio_pause));
        assertEquals(View.GONE, visibility(R.id.img_audio_play));

        click(R.id.btn_audio_pause);
        // This press follows the play at the same clock time, inside the one-second window, so it
        // is ignored and play goes on.
        assertTrue(player.isPlaying());
    }

    @Test
    public void seeksWhereTheDragEndsAndHoldsTheBarUnderTheFinger() {
        playing();
        SeekBar bar = bar(R.id.skb_audio_progress);
        drag(bar, 83_500);
        // 83_500 ms truncates to 83 s, so the time follows the finger before any seek.
        assertEquals("01:23", text(R.id.txt_time_elap));

        // Two ticks pass while the finger holds the bar; neither moves the bar or the time.
        run(2000);
        assertEquals(83_500, bar.getProgress());
        assertEquals("01:23", text(R.id.txt_time_elap));

        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // Delivers the seek command; with no seek delay set it completes at once.
        run(0);
        assertFalse(player.isSeeking());
        assertEquals(83, player.getProgress() / 1000);
        assertEquals("01:23", text(R.id.txt_time_elap));
    }

    @Test
    public void refusesADragWhileSeekingAndPutsTheBarBack() {
        playing();
        // Each seek now takes 500 ms, so the first one is still running when the second drag ends.
        shadowOf(mediaPlayer).setSeekDelay(500);
        SeekBar bar = bar(R.id.skb_audio_progress);
        drag(bar, 50_000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        run(0);
        assertTrue(player.isSeeking());

        drag(bar, 90_000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // The refused drag starts no command and the bar springs back to the pending target.
        assertNull(shadowOf(application).getNextStartedService());
        assertEquals(50_000, bar.getProgress());
    }

    @Test
    public void followsProgressAndBuffering() {
        playing();
        run(3500);
        // After 3.5 s of play the tick at 3 s set the bar to about 3_000, which divides to 3.
        assertEquals(3, bar(R.id.skb_audio_progress).getProgress() / 1000);
        assertEquals("00:03", text(R.id.txt_time_elap));

        MediaPlayer.OnBufferingUpdateListener buffering =
                ReflectionHelpers.getField(mediaPlayer, "mOnBufferingUpdateListener");
        buffering.onBufferingUpdate(mediaPlayer, 50);
        // 200_000 ms at 50 percent is 100_000 ms.
        assertEquals(100_000, player.getBufferLength());
        assertEquals(100_000, bar(R.id.skb_buffer_progress).getProgress());
    }

    @Test
    public void returnsToZeroOnCompletion() {
        playing();
        // Passing the 200 s end fires completion.
        run(201_000);
        assertFalse(player.isPlaying());
        assertEquals(0, bar(R.id.skb_audio_progress).getProgress());
        assertEquals("00:00", text(R.id.txt_time_elap));
    }

    @Test
    public void dismissKeepsPlayingAndReopensOnTheRunningPlayer() {
        playing();
        run(5000);
        click(R.id.btn_audio_dismiss);
        assertFalse(dialog.isShowing());
        assertTrue(player.isPlaying());

        // No VIEW intent, so the dialog re-opens on the player that is still running.
        open(null);
        assertTrue(dialog.isShowing());
        assertEquals("song.mp3", text(R.id.txt_audio_filename));
        assertEquals("03:20", text(R.id.txt_time_total));
        assertEquals("00:05", text(R.id.txt_time_elap));
        assertEquals(5, bar(R.id.skb_audio_progress).getProgress() / 1000);
        assertEquals(View.VISIBLE, visibility(R.id.btn_audio_pause));
        assertEquals(View.VISIBLE, visibility(R.id.layControls));
    }

    @Test
    public void reopeningAnUnpreparedPlayerReloadsItsSourceWithoutPlaying() {
        playing();
        // The error clears prepared; onError returning true means no completion follows.
        shadowOf(mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertFalse(player.isPrepared());

        open(null);
        assertTrue(dialog.haveSource());
        assertEquals(View.VISIBLE, visibility(R.id.pb_load));
        // Preparing again takes 100 ms; the reload was asked with play off, so the play button
        // shows.
        run(100);
        assertTrue(player.isPrepared());
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.img_audio_play));
        assertEquals(View.VISIBLE, visibility(R.id.layControls));
    }

    @Test
    public void closeReleasesThePlayerAndResetsTheDialog() {
        playing();
        click(R.id.btn_audio_close);
        assertFalse(dialog.isShowing());
        assertFalse(dialog.haveSource());
        assertFalse(player.isPrepared());
        assertNull(player.getCurrentSource());
        // END is the state MediaPlayer enters after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
    }

    @Test
    public void aSourceThatCannotBePlayedReportsAnErrorWithoutACrash() {
        String bad = "file:///music/broken.mp3";
        // setDataSource for this source throws, load catches it and reports onError, and nothing
        // is prepared, so the spinner stays.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("unsupported"));
        open(bad);
        run(100);
        assertTrue(dialog.isShowing());
        assertFalse(player.isPrepared());
        assertEquals(View.VISIBLE, visibility(R.id.pb_load));
    }
}
