/*
 * Picks context menu items of the sound list: groups 1, 2 and 3 set a row's sound as ringtone,
 * notification or alarm sound. The tests check Settings.System, the copy in the matching public
 * folder, the toasts, the error broadcast and the permission dialogs. MediaStoreProvider answers
 * the inserts under the media authority. open puts the write-settings app op back to its default,
 * so permission dialogs come up unless a test grants both permissions first. Some tests relaunch
 * the screen after saving a one-track playlist.
 */
package com.garvevik.construction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Setting a sound as ringtone, notification or alarm sound from its context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** The device's media store, as far as a sound set as default needs it. */
    public static class MediaStoreProvider extends ContentProvider {
        private int inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(++inserted));
        }

        @Override
        public String getType(Uri uri) {
            return "audio/x-wav";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Queries answer nothing, and updates and deletes change no rows; the tests check only
            // the uri that insert returns, as stored in the setting.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private Host host;
    private Audio75006 screen;

    @Before
    public void open() throws Exception {
        host = new Host();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // as on a device, writing settings takes the user's leave
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        screen = host.launch().get();
    }

    private ContextMenuBuilder longPress(int index) {
        // Fills a fresh menu from the row at that child position, as a long press would; the row
        // must already be laid out.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index).createContextMenu(menu);
        return menu;
    }

    private void choose(int group, int index) {
        // The index becomes the item id, and settling lets the work the choice starts finish
        // before the checks.
        screen.onContextItemSelected(Host.contextItem(group, index));
        host.settle();
    }

    private void grantAll() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, WRITE);
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longPressMenuHasTheTitleAndTheThreeSounds() {
        ContextMenuBuilder menu = longPress(1);
        // Row 1 is Drill. The three items come in group 1 to 3 order, and the item id carries the
        // row, 1 here.
        assertEquals("Drill", menu.getHeaderTitle().toString());
        assertEquals(3, menu.size());
        assertEquals("Set as ringtone", menu.getItem(0).getTitle().toString());
        assertEquals(2, menu.getItem(1).getGroupId());
        assertEquals(3, menu.getItem(2).getGroupId());
        assertEquals(1, menu.getItem(2).getItemId());

        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // Without phone service the ringtone item is left out.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(2, longPress(1).size());
    }

    @Test
    public void eachTypeBecomesTheDefaultSoundOfItsKind() {
        grantAll();
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int type = 1; type <= 3; type++) {
            // Type 1 goes on row 0 (Hammer), type 2 on row 1 (Drill) and type 3 on row 2 (Saw).
            // Each stores a media uri in its setting and copies the wav into its public folder.
            choose(type, type - 1);
            String uri = Settings.System.getString(host.app.getContentResolver(), settings[type - 1]);
            assertNotNull(uri);
            assertTrue(uri.startsWith("content://media/"));
            String file = new String[] {"hammer.wav", "drill.wav", "saw.wav"}[type - 1];
            assertTrue(new File(Environment.getExternalStoragePublicDirectory(folders[type - 1]), file).exists());
        }
    }

    @Test
    public void aSoundThatCannotBeCopiedSendsAnError() throws Exception {
        grantAll();
        List<Intent> errors = host.record("com.garvevik.construction.SetRingtoneService.", "ERROR");
        // The only asset in this playlist does not exist, so the copy fails, an ERROR broadcast
        // carries the message and no setting is written.
        host.savePlaylist(new String[] {"sounds/missing.wav", "Missing", "", "ASSET"});
        screen = host.launch().get();
        choose(2, 0);
        assertEquals(1, errors.size());
        assertEquals("Unable to set the sound: sounds/missing.wav",
                errors.get(0).getStringExtra("com.garvevik.construction.SetRingtoneService.ERROR_MESSAGE"));
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void permissionsAreAskedForFirst() {
        choose(2, 0);
        // Nothing is granted, so a dialog comes first, and its positive button opens the
        // write-settings page for result 50.
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        // Back from that page with write settings granted, storage comes next. With the rationale
        // flag set, another dialog comes before the request with code 2.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        screen.onActivityResult(50, 0, null);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);

        shadowOf(host.app).grantPermissions(WRITE);
        // The storage grant resumes the pending choice, so the notification sound is set without
        // choosing again.
        screen.onRequestPermissionsResult(2, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertNotNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void refusingTheSettingsDropsTheRequest() {
        choose(3, 0);
        // The negative button opens no page and drops the choice, so a later result for 50 sets no
        // alarm, even with everything granted.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        grantAll();
        screen.onActivityResult(50, 0, null);
        host.settle();
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void refusalsSayWhy() throws Exception {
        grantAll();
        // Removed storage is refused with a toast, before any copy.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(2, 0);
        assertEquals("No external storage to save the notification sound.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With storage back, a device without phone service refuses a ringtone.
        choose(1, 0);
        assertEquals("This device has no phone service for a ringtone.", ShadowToast.getTextOfLatestToast());

        host.savePlaylist(new String[] {"http://127.0.0.1:9/radio", "Radio", "", "LIVE_STREAM"});
        screen = host.launch().get();
        // A LIVE_STREAM track is refused as alarm sound, checked on a relaunch with a one-track
        // playlist.
        choose(3, 0);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }
}
