/*
 * Tests setting a track as a ringtone, notification or alarm sound, picking long-press menu groups
 * 1, 2 and 3 through Host.select. The service answers with a local broadcast, either SET or ERROR,
 * which a receiver records in answers. The tests wait for those answers and then check the media
 * store and the defaults. Refusals show up as toasts, and the permission and write-settings
 * screens are answered by feeding results back to the activity. setUp mounts storage and grants
 * the storage permission, so the default path succeeds; the tests take these away to reach the
 * other paths.
 */
package com.cyreren.mehrab;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_SETTINGS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Set as ringtone, notification or alarm sound (long-press menu groups 1, 2, 3). */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    /**
     * The two actions the service answers with. The receiver's filter takes both.
     */
    private static final String SET = "com.cyreren.mehrab.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.cyreren.mehrab.SetRingtoneService.ERROR";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions in the order they arrived. They are appended on the main looper, so they only show
     * up while Host.run or runUntil drains it.
     */
    private final List<String> answers = new ArrayList<>();
    private Audio626550 activity;

    @Before
    public void setUp() {
        Host.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        // Registered after Host.install has reset the LocalBroadcastManager singleton, so the
        // receiver sits on the same instance the service broadcasts through.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
        activity = Host.launch();
    }

    private boolean answered(int count) {
        // Runs until at least count answers have arrived or 10 seconds pass, then requires exactly
        // count, so an extra answer also fails.
        return Host.runUntil(() -> answers.size() >= count, 10000) && answers.size() == count;
    }

    @Test
    public void eachSoundTypeIsCopiedRegisteredAndMadeTheDefault() throws IOException {
        // Three parallel arrays indexed by i; for example, i = 1 means group 2, the notification
        // type, the notifications folder and IS_NOTIFICATION.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < 3; i++) {
            assertTrue(Host.select(activity, 0, i + 1));
            assertTrue(answered(i + 1));
            assertEquals(SET, answers.get(i));

            // The default for the type must resolve to a media store row with row 0's title,
            // stored under the matching folder.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals("Morning Tone", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))
                        .startsWith(folders[i]));
                for (int j = 0; j < 3; j++) {
                    // Only the flag for this type is set. For example, with i = 1: IS_RINGTONE 0,
                    // IS_NOTIFICATION 1, IS_ALARM 0.
                    assertEquals(i == j ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[j])));
                }
            }
            try (InputStream copy = app.getContentResolver().openInputStream(uri)) {
                // The copy must be as long as the asset file, read through a path relative to the
                // test's working directory.
                assertEquals(new File("src/main/assets/Audio626550/track1.ogg").length(), copy.readAllBytes().length);
            }
        }
    }

    @Test
    public void aRemoteTrackWithoutACachedCopyAnswersError() {
        // Row 2 is the remote sample. Without a cached copy, the service answers ERROR rather than
        // SET.
        assertTrue(Host.select(activity, 2, 2));
        assertTrue(answered(1));
        assertEquals(ERROR, answers.get(0));
    }

    @Test
    public void liveStreamsMissingStorageAndPhonelessRingtonesAreRefused() {
        // Row 3 is the live stream; it is refused with a toast, and no broadcast follows.
        assertTrue(Host.select(activity, 3, 2));
        assertEquals("A live stream can't be used as the notification sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted the alarm sound is refused. Storage is mounted again before the
        // next case.
        assertTrue(Host.select(activity, 0, 3));
        assertEquals("No storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone, the row's menu no longer offers group 1, so select finds nothing and
        // returns false.
        assertFalse(Host.select(activity, 0, 1));
        // A menu opened before the phone went away still offers it
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(1, 0, 0, "Ringtone"));
        Host.run();
        assertEquals("This device has no phone: a ringtone can't be set", ShadowToast.getTextOfLatestToast());
        // None of the refusals reached the service, so no answer came back.
        assertTrue(answers.isEmpty());
    }

    @Test
    public void storagePermissionIsAskedForAndADenialSetsNothing() {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        ShadowActivity shadow = shadowOf(activity);

        // The first round denies and must set nothing. The second grants, and by the end exactly
        // one SET has arrived.
        for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            assertTrue(Host.select(activity, 0, 2));
            // The system's permission screen answers
            Intent request = shadow.getNextStartedActivityForResult().intent;
            // The request has to name exactly the storage permission. The reply echoes those names
            // with the chosen result.
            String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, names);
            shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
            Host.run();
            assertTrue(answers.isEmpty() || result == PackageManager.PERMISSION_GRANTED);
        }
        assertTrue(answered(1));
        assertEquals(SET, answers.get(0));
    }

    @Test
    public void writeSettingsAreAskedForFirst() {
        // The app op left to its default: the WRITE_SETTINGS grant decides
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        shadowOf(app).denyPermissions(WRITE_SETTINGS);
        ShadowActivity shadow = shadowOf(activity);

        for (boolean allowed : new boolean[]{false, true}) {
            assertTrue(Host.select(activity, 0, 3));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.run();
            ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals(50, settings.requestCode);
            if (allowed) {
                shadowOf(app).grantPermissions(WRITE_SETTINGS);
            }
            // Only the WRITE_SETTINGS grant differs between the two rounds. The first round must
            // set nothing, and the second must end in exactly one SET.
            shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
            Host.run();
            assertTrue(answers.isEmpty() || allowed);
        }
        assertTrue(answered(1));
        assertEquals(SET, answers.get(0));
    }
}
