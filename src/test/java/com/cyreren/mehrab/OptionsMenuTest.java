/*
 * Tests the options menu, the mode indicators, sharing from the row menu, and how
 * AspectRatioImageView measures itself. Before each test, setUp resets the shared state through
 * Host.install, launches the activity with Host.launch, and keeps the toolbar's menu. Host.install
 * has to come first, because launching fills the static playlist and binds the services. Most
 * tests select an item, let Host.run deliver the service intents and drain the main looper, then
 * check the intents, toasts or menu state that result.
 */
package com.cyreren.mehrab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The options menu: share, refresh, the repeat and shuffle modes, and AspectRatioImageView.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {

    private Audio626550 activity;
    private Menu menu;

    @Before
    public void setUp() {
        Host.install();
        activity = Host.launch();
        // The menu comes from the toolbar itself, so its items are the ones setup inflated and the
        // tests can find them by id.
        menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Selects the item, takes the next activity the activity started, requires it to be an
     * ACTION_SEND, and returns its text extra.
     */
    private String sharedText(MenuItem item) {
        activity.onOptionsItemSelected(item);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareNamesTheScreenWhenNoTrackIsCurrent() {
        assertEquals("Listening to Mehrab Audio", sharedText(menu.findItem(R.id.share)));
    }

    @Test
    public void shareNamesTheCurrentTrack() {
        // Only the playlist's current index is moved; no playback starts, yet share then names row
        // 0's title.
        Audio626550_PlaylistManager.getCurrentPlaylist().setCurrentIndex(0);

        assertEquals("Listening to Morning Tone", sharedText(menu.findItem(R.id.share)));
    }

    @Test
    public void shareNamesThePlayingTrack() {
        // Every data source reports a 10 second duration and no preparation delay, so the clicked
        // row's player can prepare inside the shadow media player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
        Host.row(activity, 1).performClick();
        // Delivers AudioService's start intent and drains the looper, so the playing track is
        // known before the menu is used.
        Host.run();

        assertEquals("Listening to Evening Tone", sharedText(menu.findItem(R.id.share)));
    }

    @Test
    public void sharingARemoteRowAddsItsDetailsAndUrl() {
        AudioItem remote = activityPlaylistItem(2);
        remote.album = "Album";
        remote.year = "2020";
        // The context item is built by hand, with id 2 and group 4, and handed straight to the
        // activity. The expected text is row 2's title, then the album and year set just above,
        // then the file URL.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(4);

        activity.onContextItemSelected(item);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Remote Sample (Album, 2020) http://127.0.0.1:8765/files/sample.ogg",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private AudioItem activityPlaylistItem(int index) {
        return Audio626550_PlaylistManager.getCurrentPlaylist().getItem(index);
    }

    @Test
    public void refreshShowsProgressUntilThePlaylistIsExpanded() {
        MenuItem refresh = menu.findItem(R.id.refresh);

        // The action view expands as soon as the item is selected. It collapses only after
        // Host.run has delivered the playlist work and drained its result on the looper.
        activity.onOptionsItemSelected(refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));

        Host.run();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
    }

    @Test
    public void modeTapsAreStoredAndCheckedInTheMenu() {
        // Each tap shows a toast naming the new mode. onPrepareOptionsMenu then shows the stored
        // modes as checked radio items.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        activity.onPrepareOptionsMenu(menu);

        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    /**
     * The drawable always reports 200 by 100, a 2:1 ratio, and every view is measured with at most
     * 400 each way. When a parent is given, the view also gets parentId pointing at the recycler
     * id, plus widthRatio.
     */
    private AspectRatioImageView image(String adjust, FrameLayout parent, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust);
        if (parent != null) {
            attrs.addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ColorDrawable drawable = new ColorDrawable() {
            @Override
            public int getIntrinsicWidth() {
                return 200;
            }

            @Override
            public int getIntrinsicHeight() {
                return 100;
            }
        };
        view.setImageDrawable(drawable);
        if (parent != null) {
            parent.addView(view);
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void aspectRatioImageViewFollowsItsAdjustAttribute() {
        // Both sides adjust: the width takes the full 400, and the height follows as 400 / 2 =
        // 200.
        AspectRatioImageView both = image("width|height", null, null);
        assertEquals(400, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());

        assertEquals(200, image("width", null, null).getMeasuredHeight());
        // With only the height adjusted, the width is derived as 400 * 2 = 800, which goes past
        // the 400 limit.
        assertEquals(800, image("height", null, null).getMeasuredWidth());

        // The ancestor carries the recycler id and a width of 300, so widthRatio 0.5 caps the
        // width at 150 and the height follows at 150 / 2 = 75.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(300, 1000));
        AspectRatioImageView capped = image("width|height", ancestor, "0.5");
        assertEquals(150, capped.getMeasuredWidth());
        assertEquals(75, capped.getMeasuredHeight());
    }
}
