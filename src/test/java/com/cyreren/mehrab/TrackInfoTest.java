package com.cyreren.mehrab;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.*;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.cyreren.mehrab.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;

/** Track info (long-press menu group 6) for assets, remote files and live streams. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.FrameworkDialogs.class)
public class TrackInfoTest {

    /**
     * Robolectric's ShadowActivity keeps managed dialogs its own way (removeDialog does not
     * dismiss, a dialog shown again is not prepared again, none is kept across recreation): here
     * the framework's own code runs instead.
     */
    @Implements(Activity.class)
    public static class FrameworkDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Framework {
            @Direct boolean showDialog(int id, Bundle args);

            @Direct void dismissDialog(int id);

            @Direct void removeDialog(int id);
        }

        private Framework framework() {
            return reflector(Framework.class, realActivity);
        }

        @Implementation
        protected void showDialog(int id) {
            framework().showDialog(id, null);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return framework().showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            framework().dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            framework().removeDialog(id);
        }
    }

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

    /** Long-presses the row and picks its menu entry of the group; false when there is none. */
    static boolean select(Audio626550 activity, int position, int group) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Tall enough for every row to be bound
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                Host.run();
                return true;
            }
        }
        return false;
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

        assertTrue(select(activity, 0, 6));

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

        assertTrue(select(activity, 2, 6));

        assertEquals("Sample", text(R.id.title_text));
        assertEquals("Samples", text(R.id.album_text));
        assertNull(text(R.id.artist_text));
    }

    @Test
    public void liveStreamInfoComesFromTheServersStatusPage() throws Exception {
        Audio626550 activity = launchWithLive("http://127.0.0.1:" + server.port() + "/live");
        try (InputStream listener = new URL("http://127.0.0.1:" + server.port() + "/live").openStream()) {
            assertTrue(listener.read(new byte[64]) > 0);

            assertTrue(select(activity, 3, 6));

            String endl = System.getProperty("line.separator");
            assertEquals("Live Stream" + endl + endl + "Stand-in live stream", text(R.id.title_text));
            assertEquals(String.join(endl, "Stream is online", "Listeners: 1 (1 unique)",
                    "Peak listeners: 1", "Max listeners: 32", "Bitrate: 128 kbps"), text(R.id.shoutcast_text));
            assertEquals("The stream server's live channel.", text(R.id.description_text));

            server.status = 0;
            assertTrue(select(activity, 3, 6));
            assertTrue(text(R.id.shoutcast_text).startsWith("Stream is offline" + endl));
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

        assertTrue(select(activity, 3, 6));
        assertEquals(url, activity.lastBadUrl);
        assertEquals("Live Stream", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));

        StreamServer late = StreamServer.start(port);
        try {
            assertTrue(select(activity, 3, 6));
            assertEquals("Live Stream", text(R.id.title_text));
            assertNull(text(R.id.shoutcast_text));
        } finally {
            late.stop();
        }
    }

    @Test
    public void assetThatCannotBeOpenedOnlyRemovesTheProgressDialog() {
        Audio626550 activity = Host.launch();
        item(activity, 1).url = "missing.ogg";

        assertTrue(select(activity, 1, 6));

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.showingTrackInfo);
        assertNull(activity.pendingTask);
    }

    @Test
    public void recreatingKeepsTheDialogAndItsScroll() {
        ActivityController<Audio626550> controller = Robolectric.buildActivity(Audio626550.class).setup();
        Host.run();
        Audio626550 activity = controller.get();
        item(activity, 3).url = "http://127.0.0.1:" + server.port() + "/live";
        item(activity, 3).description = "A long description.\n".repeat(200);
        assertTrue(select(activity, 3, 6));
        ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 120);

        controller.recreate();
        Host.run();

        assertNotSame(activity, controller.get());
        assertTrue(text(R.id.title_text).startsWith("Live Stream"));
        assertEquals(120, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
    }
}
