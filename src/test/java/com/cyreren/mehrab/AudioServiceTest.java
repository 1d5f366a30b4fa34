/*
 * Checks playback control from two sides. Some tests launch the Audio626550 screen and use its
 * rows, buttons, menus and seek bar; others give AudioService a playlist built by held and send it
 * action intents with send. elapse advances the main looper's clock and lets Host run whatever
 * fell due, so a ten-second track finishes on demand. The assertions read the service's state,
 * position and playlist, the screen's texts and visibilities, toasts, and local broadcasts.
 */
package com.cyreren.mehrab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback through the screen and the real AudioService; ShadowMediaPlayer stands in for the
 * player, every source lasting ten seconds. Positions are compared within 100 ms, as the host's
 * pumping lets the clock move a little.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String ACTION = "com.cyreren.mehrab.audio.action.";
    private static final String EXTRA = "com.cyreren.mehrab.extra.";
    private Application app;
    /**
     * The AudioService instance each test drives and inspects, fetched after Host.install.
     */
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.install();
        service = Host.service(AudioService.class);
        // Each source reports a 10_000 ms duration and no preparation delay, so a track starts
        // without waiting and ends after elapse(10_000).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
    }

    private static void elapse(long millis) {
        // Advances the main looper clock by millis and runs the callbacks that fall due, such as a
        // track's completion at 10_000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Then lets Host run whatever that work queued.
        Host.run();
    }

    private static void tapRow(Audio626550 activity, int position) {
        // Clicks the row view, then runs the work the click queued.
        Host.row(activity, position).performClick();
        Host.run();
    }

    private static void click(Audio626550 activity, int id) {
        activity.findViewById(id).performClick();
        Host.run();
    }

    private static String text(Audio626550 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Audio626550 activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A list of asset tracks (folder Audio626550) played by the service, not the screen. */
    private Playlist held(Playlist.RepeatMode repeat, String... titles) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // A path under the Audio626550 asset folder.
        expander.playlistPath = "Audio626550/test_list";
        expander.repeatMode = repeat;
        String[] files = new String[titles.length];
        // Files alternate by index: titles A, B, C get track1.ogg, track2.ogg, track1.ogg.
        for (int i = 0; i < titles.length; i++) {
            files[i] = i % 2 == 0 ? "track1.ogg" : "track2.ogg";
        }
        // Description and type arrays are left empty.
        expander.setTracks(files, titles, new String[0], new String[0]);
        Playlist playlist = expander.build();
        // The playlist goes straight to the service; no screen is involved.
        service.setPlaylist(playlist);
        return playlist;
    }

    /**
     * An index of -1 leaves TRACK_INDEX out, as for NEXT, PREVIOUS and PAUSE.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        app.startService(intent);
        Host.run();
    }

    @Test
    public void tappingATrackPlaysItAndShowsItsTitle() {
        Audio626550 activity = Host.launch();

        tapRow(activity, 1);

        assertEquals(AudioService.State.Playing, service.getState());
        // Row 1 is titled Evening Tone.
        assertEquals("Evening Tone", text(activity, R.id.track_title));
        assertTrue(shown(activity, R.id.pause));
        // The 10_000 ms duration shows as 0:10 (0 minutes, 10 seconds).
        assertEquals("0:10", text(activity, R.id.time_total));
        // Only the playing row shows its indicator.
        assertEquals(View.VISIBLE, Host.row(activity, 1).findViewById(R.id.row_indicator).getVisibility());
        assertEquals(View.INVISIBLE, Host.row(activity, 0).findViewById(R.id.row_indicator).getVisibility());
    }

    @Test
    public void pauseShowsPausedAndBlinksTheTime() {
        Audio626550 activity = Host.launch();
        tapRow(activity, 0);
        elapse(3000);

        click(activity, R.id.pause);
        // The time is checked 600 ms into the pause, when it is expected hidden.
        elapse(600);

        assertEquals(AudioService.State.Paused, service.getState());
        // The playlist records the paused state as well as the service.
        assertEquals(AudioService.State.Paused, service.getPlaylist().playerState);
        assertTrue(shown(activity, R.id.play));
        // The text still holds 0:03, where the pause happened.
        assertEquals("0:03", text(activity, R.id.time_current));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void playResumesWhereThePauseLeftOff() {
        Audio626550 activity = Host.launch();
        tapRow(activity, 0);
        elapse(3000);
        click(activity, R.id.pause);
        // A long pause must not move the position.
        elapse(5000);

        click(activity, R.id.play);

        assertEquals(AudioService.State.Playing, service.getState());
        // Within 100 ms of the 3000 ms where the pause happened.
        assertEquals(3000, service.getCurrentPosition(), 100);
        assertTrue(shown(activity, R.id.time_current));
    }

    @Test
    public void stopFromTheMenuStopsAndResetsTheControls() {
        Audio626550 activity = Host.launch();
        tapRow(activity, 0);
        elapse(2000);

        // Stop comes from the options menu, not the row menu.
        shadowOf(activity).clickMenuItem(R.id.stop);
        Host.run();

        assertEquals(AudioService.State.Stopped, service.getState());
        // A stopped player reports position -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("0:00", text(activity, R.id.time_current));
        assertTrue(shown(activity, R.id.play));
        // Stopping saved about 2000 ms as the position of track1.ogg, row 0's file.
        assertEquals(2000, AudioCacheService.getSavedPosition(app, "track1.ogg"), 100);
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        Audio626550 activity = Host.launch();
        tapRow(activity, 0);

        // Next goes from row 0 to row 1, and previous comes back; both keep playing.
        click(activity, R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Evening Tone", text(activity, R.id.track_title));

        click(activity, R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Morning Tone", text(activity, R.id.track_title));
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Audio626550 activity = Host.launch();
        tapRow(activity, 0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);

        // Calls the listener as a user drag to 4000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        Host.run();

        assertEquals(4000, service.getCurrentPosition(), 100);
        assertEquals("0:04", text(activity, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatTapsSetTheModesWithAToast() {
        Audio626550 activity = Host.launch();

        // A single tap turns shuffle on and shows a toast.
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // The first repeat tap selects ONE_TRACK.
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void aFinishedTrackIsFollowedByTheNextOne() {
        Audio626550 activity = Host.launch();
        tapRow(activity, 0);

        // Exactly one track length: completion moves on to index 1.
        elapse(10_000);

        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Evening Tone", text(activity, R.id.track_title));
    }

    @Test
    public void theRowMenuPlaysPausesRewindsAndStops() {
        Audio626550 activity = Host.launch();
        // Before playback, group 16 is not in row 0's menu.
        assertFalse(Host.menuGroups(activity, 0).contains(16));

        // Group 14 plays; groups 16, 17 and 18 are then offered.
        assertTrue(Host.select(activity, 0, 14));
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(Host.menuGroups(activity, 0).containsAll(List.of(16, 17, 18)));
        elapse(3000);

        // Group 18, after 3 s of play, sets the position back to 0.
        assertTrue(Host.select(activity, 0, 18));
        assertEquals(0, service.getCurrentPosition(), 100);

        // Group 16 pauses; play (14) and stop (17) are then offered.
        assertTrue(Host.select(activity, 0, 16));
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(Host.menuGroups(activity, 0).containsAll(List.of(14, 17)));

        // Group 17 stops.
        assertTrue(Host.select(activity, 0, 17));
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void theEndOfTheListFollowsTheRepeatMode() {
        Playlist playlist = held(Playlist.RepeatMode.OFF, "A", "B");
        // Starts on the last track.
        send("PLAY", 1);
        elapse(10_000);
        // With OFF, finishing the last track stops playback and leaves the index at 1.
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 1);
        elapse(10_000);
        // ALL_TRACKS wraps from index 1 to 0.
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays index 0 from position 0 and keeps playing.
        elapse(10_000);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(0, service.getCurrentPosition(), 100);
    }

    @Test
    public void nextAndCompletionFollowTheShuffleOrder() {
        Playlist playlist = held(Playlist.RepeatMode.OFF, "A", "B", "C");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffle order 2, 0, 1: after index 2 comes 0 (A), then 1 (B).
        playlist.shuffleOrder = new ArrayList<>(List.of(2, 0, 1));
        send("PLAY", 2);

        // NEXT follows the shuffle order, not the list order.
        send("NEXT", -1);
        assertEquals("A", service.getNowPlayingText());
        // Completion follows the same order.
        elapse(10_000);
        assertEquals("B", service.getNowPlayingText());
    }

    @Test
    public void previousOnTheFirstTrackStartsItOver() {
        Playlist playlist = held(Playlist.RepeatMode.OFF, "A", "B");
        send("PLAY", 0);
        elapse(3000);

        // Even 3 s in, PREVIOUS on the first track restarts it rather than moving away.
        send("PREVIOUS", -1);

        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(0, service.getCurrentPosition(), 100);
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void aPausedTrackResumesUnlessResumeWasCleared() {
        held(Playlist.RepeatMode.OFF, "A");
        send("PLAY", 0);
        elapse(3000);
        send("PAUSE", -1);
        // A saved position that differs from where the pause left off.
        AudioCacheService.savePosition(app, "track1.ogg", 1000);

        send("PLAY", 0);
        // While resume is pending, the paused 3000 wins over the saved 1000.
        assertEquals(3000, service.getCurrentPosition(), 100);

        send("PAUSE", -1);
        AudioCacheService.savePosition(app, "track1.ogg", 1000);
        // With resume cleared, PLAY starts from the saved 1000.
        service.setResumePending(false);
        send("PLAY", 0);
        assertEquals(1000, service.getCurrentPosition(), 100);
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void aFailingStreamIsRetriedThenReportedAsAnError() {
        // Port 8765 is never contacted: the shadow player throws the registered IOException when
        // this source is set.
        String url = "http://127.0.0.1:8765/files/missing.ogg";
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("refused"));
        Playlist playlist = new Playlist();
        // A one-item REMOTE playlist.
        playlist.items.add(new AudioItem(url, "Missing", "", AudioItem.Type.REMOTE));
        service.setPlaylist(playlist);
        List<String> errors = new ArrayList<>();
        // ERROR broadcasts are collected with their message text.
        IntentFilter filter = new IntentFilter("com.cyreren.mehrab.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);

        send("PLAY", 0);
        // No error right away, because the failure is retried first.
        assertTrue(errors.isEmpty());
        // Within 2000 ms the retries run out and the error is sent.
        elapse(2000);

        assertEquals(List.of("Unable to play Missing"), errors);
        // Two retries before giving up, after which playback is stopped.
        assertEquals(2, service.retryCount);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItAndThenPlays() throws Exception {
        Playlist other = held(Playlist.RepeatMode.OFF, "A", "B");
        other.id = "other_list";
        // The playlist is saved to other.json, then the service is left with none.
        new Playlist.PlaylistStore(other).save(app, "other.json");
        service.setPlaylist(null);
        // The intent that loads other.json, handed over as PLAYLIST_LOAD_INTENT.
        Intent load = Audio626550_PlaylistManager.createLoadIntent(app, "other.json");
        // A PLAY for a playlist id the service lacks; the test expects the load to run and
        // playback to follow.
        Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 0)
                .putExtra(EXTRA + "PLAYLIST_ID", "other_list")
                .putExtra(EXTRA + "TITLE", "B")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));

        app.startService(play);

        // Waits until playback starts after the load.
        assertTrue(Host.runUntil(service::isPlaying, 5000));
        assertEquals("other_list", service.getPlaylist().id);
        // The current item is B although TRACK_INDEX is 0, so the TITLE extra picks the track.
        assertEquals("B", service.getCurrentItem().title);
    }

    @Test
    public void anExpandedPlaylistReplacesTheOneBeingPlayed() {
        Playlist playlist = held(Playlist.RepeatMode.OFF, "Evening Tone");
        // Its one item points at track2.ogg, the file of Evening Tone.
        playlist.items.get(0).url = "track2.ogg";
        send("PLAY", 0);
        // The manager's current playlist is the same object the service plays.
        Audio626550_PlaylistManager.setCurrentPlaylist(playlist);
        // EXPAND builds the full list from the four resource arrays.
        Intent expand = new Intent(Audio626550_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, app, Audio626550_PlaylistManager.class)
                .putExtra("com.cyreren.mehrab.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626550_track_files)
                .putExtra("com.cyreren.mehrab.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626550_track_titles)
                .putExtra("com.cyreren.mehrab.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio626550_track_descriptions)
                .putExtra("com.cyreren.mehrab.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626550_track_types);

        app.startService(expand);

        // Waits until the service holds a new playlist object.
        assertTrue(Host.runUntil(() -> service.getPlaylist() != playlist, 5000));
        // The expanded list has 4 tracks; the playing track is found at index 1 and keeps playing.
        assertEquals(4, service.getPlaylist().size());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getPlaylist().playerState);
    }
}
