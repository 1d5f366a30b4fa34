package com.cyreren.mehrab;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cyreren.mehrab.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;

/**
 * Track info (long-press menu group 6) for assets, remote files and live streams. Robolectric's
 * ShadowActivity prepares a managed dialog only when it creates it, so a second lookup in one
 * test is read from the activity's track info fields.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private StreamServer server;

    @Before
    public void setUp() throws Exception {
        Host.install();
        server = StreamServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Asks for the row's track info and waits for the lookup to end. */
    private static void info(Audio626550 activity, int position) {
        assertTrue(Host.select(activity, position, 6));
        assertTrue(Host.runUntil(() -> shadowOf(activity).getDialogById(3) == null, 10000));
    }

    /** The row's item itself, so a test can point it elsewhere. */
    static AudioItem item(Audio626550 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(position);
    }

    /** The shown text of a section of the track info dialog; null when it is hidden. */
    private static String text(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private Audio626550 launchWithLive(String url) {
        Audio626550 activity = Host.launch();
        item(activity, 3).url = url;
        return activity;
    }

    @Test
    public void assetInfoShowsItsMetadataAndHidesEmptySections() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Fajr");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Muezzin");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2019");
        Audio626550 activity = Host.launch();

        info(activity, 0);

        assertEquals("Fajr", text(R.id.title_text));
        assertEquals("Muezzin", text(R.id.artist_text));
        assertEquals("2019", text(R.id.year_text));
        assertNull(text(R.id.album_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_heading).getVisibility());
        assertNull(text(R.id.shoutcast_text));
    }

    @Test
    public void remoteFileInfoShowsItsMetadata() {
        Audio626550 activity = Host.launch();
        String url = "http://127.0.0.1:" + server.port() + "/files/sample.ogg";
        item(activity, 2).url = url;
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_TITLE, "Sample");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "Samples");

        info(activity, 2);

        assertEquals("Sample", text(R.id.title_text));
        assertEquals("Samples", text(R.id.album_text));
        assertNull(text(R.id.artist_text));
    }

    @Test
    public void liveStreamInfoComesFromTheServersStatusPage() throws Exception {
        Audio626550 activity = launchWithLive("http://127.0.0.1:" + server.port() + "/live");
        try (InputStream listener = new URL("http://127.0.0.1:" + server.port() + "/live").openStream()) {
            assertTrue(listener.read(new byte[64]) > 0);

            info(activity, 3);

            String endl = System.getProperty("line.separator");
            assertEquals("Live Stream" + endl + endl + "Stand-in live stream", text(R.id.title_text));
            assertEquals(String.join(endl, "Stream is online", "Listeners: 1 (1 unique)",
                    "Peak listeners: 1", "Max listeners: 32", "Bitrate: 128 kbps"), text(R.id.shoutcast_text));
            assertEquals("The stream server's live channel.", text(R.id.description_text));

            server.status = 0;
            info(activity, 3);
            assertTrue(activity.trackInfoShoutcast.startsWith("Stream is offline" + endl));
        }
    }

    @Test
    public void unreachableStreamIsNotAskedAgainAndShowsThePlainInfo() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/live";
        Audio626550 activity = launchWithLive(url);

        info(activity, 3);
        assertEquals(url, activity.lastBadUrl);
        assertEquals("Live Stream", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));

        StreamServer late = StreamServer.start(port);
        try {
            info(activity, 3);
            assertEquals("Live Stream", activity.trackInfoTitle);
            assertEquals("", activity.trackInfoShoutcast);
        } finally {
            late.stop();
        }
    }

    @Test
    public void assetThatCannotBeOpenedOnlyRemovesTheProgressDialog() {
        Audio626550 activity = Host.launch();
        item(activity, 1).url = "missing.ogg";

        info(activity, 1);

        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
        assertNull(activity.pendingTask);
    }

    /** Recreated during an asset lookup, the screen prepares the lookup again before its playlist is back. */
    @Test
    public void recreatingDuringAnAssetLookupBeforeThePlaylistArrives() {
        ActivityController<Audio626550> controller = Robolectric.buildActivity(Audio626550.class).setup();
        Host.run();
        controller.get().pendingItem = item(controller.get(), 0);

        controller.recreate();
        controller.get().showDialog(3);
        Host.run();

        assertNull(shadowOf(controller.get()).getDialogById(3));
        assertNull(controller.get().pendingTask);
    }

    @Test
    public void recreatingKeepsTheDialogAndItsScroll() {
        ActivityController<Audio626550> controller = Robolectric.buildActivity(Audio626550.class).setup();
        Host.run();
        Audio626550 activity = controller.get();
        item(activity, 3).url = "http://127.0.0.1:" + server.port() + "/live";
        item(activity, 3).description = "A long description.\n".repeat(200);
        info(activity, 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 120);

        controller.recreate();
        Host.run();
        // Robolectric keeps no managed dialog across recreation: showDialog does the framework's
        // restore (create, then prepare from the restored fields)
        assertNotSame(activity, controller.get());
        assertTrue(controller.get().showingTrackInfo);
        controller.get().showDialog(2);
        Host.run();

        assertTrue(text(R.id.title_text).startsWith("Live Stream"));
        assertEquals(120, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
    }
}
