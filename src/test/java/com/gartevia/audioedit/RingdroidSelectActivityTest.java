/*
 * Robolectric tests that drive RingdroidSelectActivity and the screens it starts, end to end.
 * setUp prepares the device through stubs.Start, then adds one internal ringtone row, three music
 * files in Music and two rows the list must hide; each test opens the activity with open() and
 * acts through rows, popup menus and dialogs. The helpers read titles from the adapter's cursor
 * rather than from views, and settle() follows every action that reloads the list or posts work,
 * before anything is asserted. The h900dp qualifier gives a screen tall enough for every row to
 * have a child view.
 */
package com.gartevia.audioedit;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.gartevia.audioedit.fast.RingdroidEditActivityFast;
import com.gartevia.audioedit.ffmpeg4android.MergeFileActivity;
import com.gartevia.audioedit.model.SimpleAudioObject;
import com.gartevia.audioedit.soundfile.SoundFile;
import com.google.android.gms.ads.AdView;
import com.ubgwl.waqfu195.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Start.addAudio;
import static stubs.Start.settle;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h900dp")
public class RingdroidSelectActivityTest {
    private ActivityController<RingdroidSelectActivity> mController;
    private RingdroidSelectActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Runs before any file or MediaStore work in this method.
        stubs.Start.device();
        // An internal row first: a path outside external storage goes to the internal table.
        File system = Files.createTempDirectory("system").toFile();
        Files.copy(new File("stubs/samples/sine_b.mp3").toPath(), new File(system, "ring.mp3").toPath());
        ContentValues ringtone = new ContentValues();
        ringtone.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        // The scan result is the row's uri; marking it IS_RINGTONE gives the ring row the ringtone
        // icon checked in the first test.
        resolver().update(stubs.Start.scan(new File(system, "ring.mp3")), ringtone, null, null);
        for (String name : new String[]{"sine_a.mp3", "sine_c.wav", "sine_e.ogg"}) {
            addAudio(new File("stubs/samples/" + name), "Music");
        }
        // A flac file and a file under espeak-data: rows that must stay off the list, as the first
        // test's four titles show.
        stubs.Start.scan(new File(Environment.getExternalStorageDirectory(), "Music/notes.flac"));
        stubs.Start.scan(new File(Environment.getExternalStorageDirectory(), "espeak-data/scratch/s.wav"));
    }

    private static android.content.ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    private void open() {
        // setup runs create, start and resume, so permission checks and the first load happen
        // here.
        mController = Robolectric.buildActivity(RingdroidSelectActivity.class).setup();
        mActivity = mController.get();
        settle();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Iterating moves the adapter's shared cursor; callers use positions from the returned
        // list, never the cursor's current position.
        Cursor c = mActivity.mAdapter.getCursor();
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            titles.add(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
        }
        return titles;
    }

    private View row(String title) {
        ListView list = mActivity.getListView();
        // The child index is the list position minus the first visible one; it is null for a row
        // that has no child view.
        return list.getChildAt(titles().indexOf(title) - list.getFirstVisiblePosition());
    }

    private Intent tapRow(String title) {
        ListView list = mActivity.getListView();
        int position = titles().indexOf(title);
        list.performItemClick(row(title), position, list.getItemIdAtPosition(position));
        // The activity the click started, or null if none was.
        return shadowOf(mActivity).getNextStartedActivity();
    }

    /** Opens the row's popup menu and picks an item of it. */
    private void pick(String title, int itemId) {
        row(title).findViewById(R.id.row_options_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the menu item, as a tap on the popup would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        settle();
    }

    private static String path(String folder, String name) {
        return new File(Environment.getExternalStorageDirectory(), folder + "/" + name).getPath();
    }

    private static String dialogMessage() {
        // Only the latest dialog is read, so each check must follow the action that opened it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void clickDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        settle();
    }

    @Test
    public void listsSupportedInternalThenExternalRowsWithIconAndAd() {
        open();
        // Internal rows come before external ones; sine_a's artist shows as <unknown> and its
        // album as Music, and the banner in ll_ads is the same view as the adView field.
        assertEquals(Arrays.asList("ring", "sine_a", "sine_c", "sine_e"), titles());
        View row = row("sine_a");
        assertEquals("<unknown>", ((TextView) row.findViewById(R.id.row_artist)).getText().toString());
        assertEquals("Music", ((TextView) row.findViewById(R.id.row_album)).getText().toString());
        assertEquals(R.drawable.type_ringtone, shadowOf(((android.widget.ImageView) row("ring")
                .findViewById(R.id.row_icon)).getDrawable()).getCreatedFromResId());
        View ad = ((android.view.ViewGroup) mActivity.findViewById(R.id.ll_ads)).getChildAt(0);
        assertTrue(ad instanceof AdView);
        assertEquals(ad, mActivity.adView);
    }

    @Test
    public void searchFiltersByTitleAndCloseClearsIt() {
        open();
        // An upper-case C still matches sine_c, so the filter ignores case; the hint hides while
        // text is in the box.
        mActivity.mEdtSearch.setText("C");
        settle();
        assertEquals(Arrays.asList("sine_c"), titles());
        assertEquals(View.GONE, mActivity.mLayoutHint.getVisibility());
        // Closing clears the text and the filter, bringing back all four rows and the hint.
        mActivity.mCloseSearch.performClick();
        settle();
        assertEquals("", mActivity.mEdtSearch.getText().toString());
        assertEquals(View.VISIBLE, mActivity.mLayoutHint.getVisibility());
        assertEquals(4, titles().size());
    }

    @Test
    public void tabsListTrimmedAndMergedFolders() throws Exception {
        // One file in each app folder; the All tab shows them with the four other rows, six in
        // all.
        addAudio(new File("stubs/samples/sine_d.wav"), "music_cutter/trimmeds");
        addAudio(new File("stubs/samples/sine_b.mp3"), "music_cutter/merged");
        open();
        mActivity.findViewById(R.id.tab_trimmed).performClick();
        settle();
        assertEquals(Arrays.asList("sine_d"), titles());
        mActivity.findViewById(R.id.tab_merge).performClick();
        settle();
        assertEquals(Arrays.asList("sine_b"), titles());
        mActivity.findViewById(R.id.tab_all).performClick();
        settle();
        assertEquals(6, titles().size());
    }

    @Test
    public void editorSavesRangeOfTappedRowAsNewFile() throws Exception {
        open();
        // The ogg row opens RingdroidEditActivity and the wav row the Fast subclass, whose data is
        // the file's path as a string.
        assertEquals(RingdroidEditActivity.class.getName(), tapRow("sine_e").getComponent().getClassName());
        Intent intent = tapRow("sine_c");
        assertEquals(RingdroidEditActivityFast.class.getName(), intent.getComponent().getClassName());
        assertEquals(path("Music", "sine_c.wav"), intent.getData().toString());

        Activity editor = Robolectric.buildActivity(RingdroidEditActivityFast.class, intent).setup().get();
        ((TextView) editor.findViewById(R.id.start)).setText("2");
        ((TextView) editor.findViewById(R.id.end)).setText("1");
        // Start after end: the editor only toasts, and no file is written.
        editor.findViewById(R.id.save).performClick();
        assertEquals(editor.getString(R.string.invalid_range), ShadowToast.getTextOfLatestToast());
        File out = new File(path("music_cutter/trimmeds", "sine_c_trim.wav"));
        assertFalse(out.exists());

        ((TextView) editor.findViewById(R.id.start)).setText("1");
        ((TextView) editor.findViewById(R.id.end)).setText("2");
        editor.findViewById(R.id.save).performClick();
        // With wav frames of one hundredth of a second, the range 1 to 2 yields a file of 1.0 s
        // within 0.01.
        assertEquals(1.0, SoundFile.create(out.getPath()).getDuration(), 0.01);
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The result's data is the new MediaStore row, holding the output path and the app's
        // artist name.
        try (Cursor c = resolver().query(result.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(out.getPath(), c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
            assertEquals(editor.getString(R.string.artist_name),
                    c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
        }
        // Fed back to the select screen, the editor's result becomes that screen's own result.
        shadowOf(mActivity).receiveResult(intent, Activity.RESULT_OK, result);
        assertEquals(result, shadowOf(mActivity).getResultIntent());
    }

    @Test
    public void editorShowsFileItCannotRead() throws Exception {
        File bad = new File(path("Music", "bad.mp3"));
        // A file with a supported extension but no frames makes SoundFile.create fail.
        Files.write(bad.toPath(), "not audio".getBytes());
        Activity editor = Robolectric.buildActivity(RingdroidEditActivityFast.class,
                new Intent(Intent.ACTION_EDIT, Uri.parse(bad.getPath()))).setup().get();
        // The editor still opens, with its save button off.
        assertFalse(editor.findViewById(R.id.save).isEnabled());
    }

    @Test
    public void deleteRemovesFileAndRowOrAlerts() {
        open();
        // sine_a lies outside the app's own folders, so the confirm_delete_non_ringdroid message
        // is expected.
        pick("sine_a", R.id.delete);
        assertEquals(mActivity.getString(R.string.confirm_delete_non_ringdroid), dialogMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Confirming removes both the file and its row.
        assertFalse(new File(path("Music", "sine_a.mp3")).exists());
        assertEquals(Arrays.asList("ring", "sine_c", "sine_e"), titles());

        // Removing the file first makes the delete fail, which shows delete_failed.
        new File(path("Music", "sine_c.wav")).delete();
        pick("sine_c", R.id.delete);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(mActivity.getString(R.string.delete_failed), dialogMessage());
    }

    @Test
    public void defaultRingtoneAndNotificationNeedWriteSettings() {
        // With the write settings op refused, setting a default ringtone only shows an explanation
        // whose positive button opens the system's write settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        pick("sine_c", R.id.set_ringtone);
        assertEquals(mActivity.getString(R.string.audio_permission_write_settings), dialogMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(mActivity).getNextStartedActivity().getAction());
        // Nothing was set while refused.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(mActivity, RingtoneManager.TYPE_RINGTONE));

        // Once allowed, both defaults point at the rows' external content uris.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        pick("sine_c", R.id.set_ringtone);
        pick("sine_a", R.id.set_notification);
        assertEquals(rowUri("sine_c"), RingtoneManager.getActualDefaultRingtoneUri(mActivity, RingtoneManager.TYPE_RINGTONE));
        assertEquals(rowUri("sine_a"), RingtoneManager.getActualDefaultRingtoneUri(mActivity, RingtoneManager.TYPE_NOTIFICATION));
    }

    private static void writeSettings(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the write settings app op for this app's own uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    private Uri rowUri(String title) {
        Cursor c = mActivity.mAdapter.getCursor();
        c.moveToPosition(titles().indexOf(title));
        // Assumes column 0 of the adapter's cursor is the row id.
        return Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getString(0));
    }

    @Test
    public void alarmLeavesOnlyTheAlarmFlag() {
        open();
        pick("sine_a", R.id.set_alarm);
        try (Cursor c = resolver().query(rowUri("sine_a"), null, null, null, null)) {
            c.moveToFirst();
            // Ringtone, alarm, notification and music flags: setting an alarm leaves only IS_ALARM
            // set, clearing even IS_MUSIC.
            assertEquals(Arrays.asList(0, 1, 0, 0), Arrays.asList(
                    c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)),
                    c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)),
                    c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)),
                    c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC))));
        }
    }

    @Test
    public void contactGetsTappedRowAsRingtone() {
        Uri first = stubs.Start.addContact("Alice");
        Uri second = stubs.Start.addContact("Bob");
        open();
        pick("sine_c", R.id.set_contact);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ChooseContactActivity.class.getName(), intent.getComponent().getClassName());
        ChooseContactActivity chooser = Robolectric.buildActivity(ChooseContactActivity.class, intent).setup().get();
        // The chooser lists contacts by name, so position 1 is Bob, the second contact.
        shadowOf(chooser.getListView()).performItemClick(1);
        assertEquals(rowUri("sine_c").toString(), contactRingtone(second));
        // The other contact keeps no custom ringtone.
        assertNull(contactRingtone(first));

        // Without READ_CONTACTS the same menu item asks for the permission and starts no chooser.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        pick("sine_c", R.id.set_contact);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(mActivity).getNextStartedActivity().getAction());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertTrue(Arrays.asList(shadowOf(mActivity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_CONTACTS));
    }

    private static String contactRingtone(Uri contact) {
        try (Cursor c = resolver().query(contact, null, null, null, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.CUSTOM_RINGTONE));
        }
    }

    @Test
    public void shareSendsTappedFile() {
        open();
        pick("sine_c", R.id.share);
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        // The started intent is a chooser wrapping an ACTION_SEND whose stream is the row's file
        // uri.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(path("Music", "sine_c.wav"))), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void mergeJoinsPanelFilesInOrder() throws Exception {
        addAudio(new File("stubs/samples/sine_b.mp3"), "Music");
        open();
        View panel = mActivity.findViewById(R.id.layout_merge);
        // Adding one row to the merge panel makes the panel visible.
        pick("sine_b", R.id.merge);
        assertEquals(View.VISIBLE, panel.getVisibility());
        mActivity.findViewById(R.id.btn_merge).performClick();
        // One file is too few to merge.
        assertEquals(mActivity.getString(R.string.invalid_file_quantity), ShadowToast.getTextOfLatestToast());
        pick("sine_c", R.id.merge);
        mActivity.findViewById(R.id.btn_merge).performClick();
        // mp3 with wav is refused: all files need one extension.
        assertEquals(mActivity.getString(R.string.invalid_file_extendsion), ShadowToast.getTextOfLatestToast());
        mActivity.findViewById(R.id.btn_cancel).performClick();
        // Cancel hides the panel and empties its list.
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(0, mActivity.mMergeListAdapter.getItemCount());

        pick("sine_b", R.id.merge);
        pick("sine_a", R.id.merge);
        // Moves the second item to the top, as a drag would, so sine_a must come first in the
        // Intent.
        mActivity.mMergeListAdapter.changeItemPosition(1, 0);
        mActivity.findViewById(R.id.btn_merge).performClick();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        // The Intent carries the shared extension and the files in panel order.
        assertEquals("mp3", intent.getStringExtra(RingdroidSelectActivity.KEY_EXTENSION));
        List<?> data = (List<?>) intent.getSerializableExtra(RingdroidSelectActivity.KEY_DATA);
        assertEquals(path("Music", "sine_a.mp3"), ((SimpleAudioObject) data.get(0)).getAudioPath());

        Activity merge = Robolectric.buildActivity(MergeFileActivity.class, intent).setup().get();
        ((TextView) merge.findViewById(R.id.name)).setText("");
        // An empty name toasts and writes nothing.
        merge.findViewById(R.id.save).performClick();
        assertEquals(merge.getString(R.string.empty_name), ShadowToast.getTextOfLatestToast());
        ((TextView) merge.findViewById(R.id.name)).setText("both");
        merge.findViewById(R.id.save).performClick();
        File out = new File(path("music_cutter/merged", "both.mp3"));
        // The joined file lasts as long as both inputs together, within a millisecond.
        assertEquals(SoundFile.create(path("Music", "sine_a.mp3")).getDuration()
                + SoundFile.create(path("Music", "sine_b.mp3")).getDuration(),
                SoundFile.create(out.getPath()).getDuration(), 0.001);

        // Back on the select screen after the merge, the panel is hidden and emptied and the new
        // file is listed.
        mController.pause().resume();
        settle();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(0, mActivity.mMergeListAdapter.getItemCount());
        assertTrue(titles().contains("both"));
    }

    @Test
    public void refusedPermissionsLeadToAppSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        open();
        // Both missing permissions are asked for in one request, storage first.
        String[] asked = shadowOf(mActivity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS),
                Arrays.asList(asked));
        // Request code 124 with both results -1, denied, brings an alert whose positive button
        // opens the app's details settings.
        mActivity.onRequestPermissionsResult(124, asked, new int[]{-1, -1});
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(mActivity).getNextStartedActivity().getAction());
    }

    @Test
    public void unmountedStorageOnlyAlerts() {
        // Shared storage cannot be read: the activity alerts, builds no adapter and stays open.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        open();
        assertEquals(mActivity.getString(R.string.sdcard_shared), dialogMessage());
        assertNull(mActivity.mAdapter);
        assertFalse(mActivity.isFinishing());
        // The search box is still on screen: a tap below it takes its focus away.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        View search = mActivity.findViewById(R.id.search);
        assertTrue(search.requestFocus());
        shadowOf(mActivity).setCurrentFocus(search);
        mActivity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 1000, 0));
        assertFalse(search.hasFocus());
    }

    @Test
    public void popupMenuHasIconsAndFontAndHomeGoesBack() {
        open();
        row("ring").findViewById(R.id.row_options_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Each of the eight menu items has an icon and a title carrying exactly one
        // CustomTypefaceSpan.
        assertEquals(8, popup.getMenu().size());
        for (int i = 0; i < 8; i++) {
            CharSequence title = popup.getMenu().getItem(i).getTitle();
            assertTrue(popup.getMenu().getItem(i).getIcon() != null);
            assertEquals(1, ((android.text.Spanned) title).getSpans(0, title.length(),
                    com.gartevia.audioedit.custom.CustomTypefaceSpan.class).length);
        }
        // The home button finishes the activity.
        shadowOf(mActivity).clickMenuItem(android.R.id.home);
        assertTrue(mActivity.isFinishing());
    }
}
