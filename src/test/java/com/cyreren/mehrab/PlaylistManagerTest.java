/*
 * Tests the playlist manager, either through Host.launch or by calling onHandleIntent directly on
 * a service built by Robolectric. Each test checks the titles on screen, the saved JSON file, or
 * the status readStatus reports. saveOldPlaylist writes a one-track playlist and backdates its
 * timestamp. A 60 second old save is loaded as it is, while a 25 hour old save is expanded again
 * from the resource arrays.
 */
package com.cyreren.mehrab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Opening the screen runs the playlist manager's path: load the saved playlist, or expand it from
 * the resource arrays and save it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The file the manager saves to and loads from, in the app's private files directory.
     */
    private static final String FILE = "Audio626550_playlist.json";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.install();
    }

    /**
     * Goes through every adapter position using Host.row, which lays the list out tall enough that
     * each position has a bound holder.
     */
    private static List<String> shownTitles(Audio626550 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) Host.row(activity, i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /**
     * The titles the resource arrays expand into, in row order.
     */
    private static final List<String> SAMPLE =
            List.of("Morning Tone", "Evening Tone", "Remote Sample", "Live Stream");

    /** A saved copy of the sample list, under another title, written ageMillis ago. */
    private void saveOldPlaylist(long ageMillis) throws Exception {
        // A hand-built expander with one asset track, so the loaded list is easy to tell apart
        // from SAMPLE.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistPath = "Audio626550/playlist_1073530_853262_626550";
        expander.setTracks(new String[]{"track1.ogg"}, new String[]{"Saved Tone"},
                new String[]{""}, new String[]{"ASSET"});
        new Playlist.PlaylistStore(expander.build()).save(app, FILE);
        File file = app.getFileStreamPath(FILE);
        String json = new String(Files.readAllBytes(file.toPath()));
        long timestamp = System.currentTimeMillis() - ageMillis;
        // Rewrites only the first timestamp field. For example, with ageMillis = 60000 it becomes
        // the current time minus one minute.
        Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + timestamp).getBytes());
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesThePlaylist() {
        Audio626550 activity = Host.launch();

        assertEquals(SAMPLE, shownTitles(activity));
        assertTrue(app.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audio626550_PlaylistManager.readStatus(app));
        assertEquals("Audio626550", Audio626550_PlaylistManager.getCurrentPlaylist().folder);
    }

    @Test
    public void aFreshSavedPlaylistIsLoaded() throws Exception {
        saveOldPlaylist(60_000);

        Audio626550 activity = Host.launch();

        assertEquals(List.of("Saved Tone"), shownTitles(activity));
    }

    @Test
    public void aStalePlaylistIsExpandedAgain() throws Exception {
        saveOldPlaylist(25 * 3600_000L);

        Audio626550 activity = Host.launch();

        assertEquals(SAMPLE, shownTitles(activity));
    }

    @Test
    public void offlineTheListIsBuiltFromTheArrays() {
        // With no active network the device counts as offline. The list is still built from the
        // arrays, but the status stays UNKNOWN instead of SAVED.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);

        Audio626550 activity = Host.launch();

        assertEquals(SAMPLE, shownTitles(activity));
        assertEquals(PlaylistStatus.UNKNOWN, Audio626550_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsALoad() throws Exception {
        // The saved file is brand new, so the load alone would succeed. Clearing the current
        // playlist shows that the cancel leaves it empty.
        saveOldPlaylist(0);
        Audio626550_PlaylistManager.setCurrentPlaylist(null);
        Audio626550_PlaylistManager manager =
                Robolectric.buildService(Audio626550_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand before the load intent is handled, so the load that
        // follows ends as CANCELLED_LOADING.
        manager.onStartCommand(new Intent(Audio626550_PlaylistManager.getActionPrefix() + "action.CANCEL"), 0, 1);

        manager.onHandleIntent(Audio626550_PlaylistManager.createLoadIntent(app, FILE));

        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio626550_PlaylistManager.readStatus(app));
        assertNull(Audio626550_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aLoadWithoutAFileNameIsAnError() {
        Audio626550_PlaylistManager manager =
                Robolectric.buildService(Audio626550_PlaylistManager.class).create().get();

        // A LOAD intent with no file name extra ends in ERROR_LOADING.
        manager.onHandleIntent(new Intent(Audio626550_PlaylistManager.getActionPrefix() + "action.LOAD"));

        assertEquals(PlaylistStatus.ERROR_LOADING, Audio626550_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandingWithoutAPlaylistIsAnError() {
        // EXPAND works on the current playlist; with none set, it ends in ERROR_EXPANDING.
        Audio626550_PlaylistManager.setCurrentPlaylist(null);
        Audio626550_PlaylistManager manager =
                Robolectric.buildService(Audio626550_PlaylistManager.class).create().get();

        manager.onHandleIntent(new Intent(Audio626550_PlaylistManager.getActionPrefix() + "action.EXPAND"));

        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio626550_PlaylistManager.readStatus(app));
    }
}
