/*
 * Lists audio files from the device's internal and external media stores in one list, with tabs
 * that narrow rows by path and a search box that narrows them by title, and offers per-row
 * actions: edit, queue for merging, delete, share, and set as ringtone, notification, alarm or
 * contact ringtone. Two loaders query the two stores with the same arguments, and their cursors
 * are joined into one MergeCursor once both have arrived. Every row action reads whichever row the
 * adapter's cursor points at, so the row tap and the options button move that cursor first. Files
 * queued for merging collect in a draggable panel and go to MergeFileActivity when two or more
 * share one extension. Runtime permission checks gate loading, the contact chooser and changing
 * system sounds.
 */
package com.gartevia.audioedit;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.gartevia.audioedit.adapter.ItemAdapter;
import com.gartevia.audioedit.custom.CustomTypefaceSpan;
import com.gartevia.audioedit.customview.TextViewFontMinionPro;
import com.gartevia.audioedit.fast.RingdroidEditActivityFast;
import com.gartevia.audioedit.ffmpeg4android.MergeFileActivity;
import com.gartevia.audioedit.model.SimpleAudioObject;
import com.gartevia.audioedit.soundfile.SoundFile;
import com.ubgwl.waqfu195.MyApplication;
import com.ubgwl.waqfu195.R;
import com.ubgwl.waqfu195.configChanger;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the loader callback for both media queries; the loader id tells onCreateLoader which
 * store to query and tells onLoadFinished which cursor field to fill.
 */
public class RingdroidSelectActivity extends ListActivity
    implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * True when the activity was started with ACTION_GET_CONTENT; it is passed to each editor this
     * activity starts as the was_get_content_intent extra. An intent with no action leaves it
     * false.
     */
    private boolean mWasGetContentIntent;
    /**
     * When true the loaders match every path; init sets it false, so rows are limited to supported
     * extensions and paths containing espeak-data/scratch are left out.
     */
    private boolean mShowAll;
    /**
     * Its cursor doubles as the selection: every row action reads the row this cursor is currently
     * positioned on.
     */
    public SimpleCursorAdapter mAdapter;
    /**
     * Latest result of each loader. onLoadFinished joins them only when both are non-null, so each
     * reload nulls both first and the list keeps its old rows until both new results arrive.
     */
    public Cursor mInternalCursor;
    public Cursor mExternalCursor;
    private TextViewFontMinionPro mTabAlls;
    private TextViewFontMinionPro mTabTrimmeds;
    private TextViewFontMinionPro mTabMerged;

    /**
     * Which tab is active; refreshListView uses it to choose the path filter for the next query.
     */
    public int mCurrentTab = TAB_ALLS;
    private DragListView mDragListView;
    /**
     * Merge queue shown in the drag list; each entry pairs a numeric id with a title and path. It
     * is changed directly here and the merge adapter is notified afterwards.
     */
    public ArrayList<Pair<Long, SimpleAudioObject>> mItemArray;
    public ItemAdapter mMergeListAdapter;

    private LinearLayout mLayoutMerge;
    private Button mBtnStartMerge;
    private Button mBtnCancelMerge;
    public EditText mEdtSearch;
    public ImageView mCloseSearch;
    public LinearLayout mLayoutHint;
    /**
     * Request code for the combined storage and contacts permission request;
     * onRequestPermissionsResult matches on it.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;


    /**
     * Projection for the external store. Both projections must keep the same column order, because
     * the adapter resolves column indexes once on the merged cursor and reuses them for rows of
     * both stores. The last entry is a quoted string literal, so each row carries its store's
     * content URI as a constant column, which getUri joins with the row id.
     */
    private static final String[] EXTERNAL_COLUMNS = new String[] {
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.IS_RINGTONE,
        MediaStore.Audio.Media.IS_ALARM,
        MediaStore.Audio.Media.IS_NOTIFICATION,
        MediaStore.Audio.Media.IS_MUSIC,
        "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"",
    };

    /**
     * Same columns as EXTERNAL_COLUMNS except that the literal column holds the internal store's
     * URI, which is why getUriIndex looks for both names.
     */
    private static final String[] INTERNAL_COLUMNS = new String[] {
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.IS_RINGTONE,
        MediaStore.Audio.Media.IS_ALARM,
        MediaStore.Audio.Media.IS_NOTIFICATION,
        MediaStore.Audio.Media.IS_MUSIC,
        "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\"",
    };

    /**
     * Loader ids; the internal store's rows come first in the merged list.
     */
    private static final int INTERNAL_CURSOR_ID = 0;
    private static final int EXTERNAL_CURSOR_ID = 1;

    /**
     * Only editor results with this request code are passed on in onActivityResult.
     */
    private static final int REQUEST_CODE_EDIT = 1;
    private static final int REQUEST_CODE_CHOOSE_CONTACT = 2;

    /**
     * Context menu command ids dispatched in onContextItemSelected.
     */
    private static final int CMD_EDIT = 4;
    private static final int CMD_DELETE = 5;
    private static final int CMD_SET_AS_DEFAULT = 6;
    private static final int CMD_SET_AS_CONTACT = 7;

    private static final int CMD_MERGE = 8;
    private static final int CMD_SET_AS_ALARM = 9;
    private static final int CMD_SHARE = 10;

    /**
     * Tab values stored in mCurrentTab and read by setCurrentTabBackground and refreshListView.
     */
    public static final int TAB_ALLS = 0;
    public static final int TAB_TRIMMED = 1;
    public static final int TAB_MERGED = 2;
    /**
     * Static flag read and reset in onResume; when it is set, the merge queue and panel are
     * cleared on the next resume.
     */
    public static boolean IS_MERGED = false;
    private static final int REQUEST_WRITE_APP_DETAIL = 1234;
    /**
     * Set in onCreate to the most recently created activity and returned by getInstance; nothing
     * in this class resets it.
     */
    public static RingdroidSelectActivity instance;
    /**
     * Only paths ending with exactly this text open the older editor; see startRingdroidEditor.
     */
    public static final String EXTENSION_OGG = ".ogg";
    /**
     * Intent extra keys for MergeFileActivity: the queued audio list and the extension they all
     * share.
     */
    public static final String KEY_DATA = "data";
    public static final String KEY_EXTENSION = "extension";

    /**
     * Banner created in callAds; it stays null if that call failed before assigning it, which is
     * why the lifecycle methods check for null.
     */
    AdView adView;

    /**
     * The action bar feature must be requested before setContentView, or the window rejects it. On
     * Android 6 and later the missing storage and contacts permissions are requested, but init
     * runs straight away; loaders then start only if storage access is already granted, and
     * onResume reloads once it is. Ad setup errors are caught so they cannot stop the activity
     * from starting.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.media_select);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissionGranted();
        }
        init();
        instance = this;
        try {
            callAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the row icon from the media flags in a fixed order: ringtone, then alarm, then
     * notification, then music; a row with none of these set keeps whatever image the view already
     * had. Rows whose file SoundFile does not accept also get the unsupported background on the
     * icon's parent view.
     */
    public void setSoundIconFromCursor(ImageView v, Cursor c) {
        if (c.getInt(c.getColumnIndexOrThrow(
                MediaStore.Audio.Media.IS_RINGTONE)) != 0) {
            v.setImageResource(R.drawable.type_ringtone);
        } else if (c.getInt(c.getColumnIndexOrThrow(
                MediaStore.Audio.Media.IS_ALARM)) != 0) {
            v.setImageResource(R.drawable.type_alarm);
        } else if (c.getInt(c.getColumnIndexOrThrow(
                MediaStore.Audio.Media.IS_NOTIFICATION)) != 0) {
            v.setImageResource(R.drawable.type_notification);
        } else if (c.getInt(c.getColumnIndexOrThrow(
                MediaStore.Audio.Media.IS_MUSIC)) != 0) {
            v.setImageResource(R.drawable.ic_mp3);
        }

        String filename = c.getString(
                c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        if (!SoundFile.isFilenameSupported(filename)) {
            View parent = (View)v.getParent();
            parent.setBackgroundColor(
                    getResources().getColor(R.color.type_bkgnd_unsupported));
        }
    }

    /**
     * Records the editor's result as this activity's own result. Non-OK results and other request
     * codes, such as the contact chooser and the settings page, change nothing.
     */
    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent dataIntent) {
        if (requestCode != REQUEST_CODE_EDIT || resultCode != RESULT_OK) {
            return;
        }
        setResult(RESULT_OK, dataIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.select_options, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * Handles only the home button, which acts as back; every item is reported as handled.
     */
    @SuppressWarnings("ResourceType")
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * Reads the adapter cursor's current row, so the header shows the title of the row the cursor
     * was last moved to.
     */
    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        Cursor c = mAdapter.getCursor();

        String title = c.getString(
                c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));

        menu.setHeaderTitle(title);
    }

    /**
     * Set-as-default sets the ringtone directly only when system write access is already granted.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CMD_EDIT:
                startRingdroidEditor();
                return true;
            case CMD_DELETE:
                confirmDelete();
                return true;
            case CMD_SET_AS_DEFAULT:
                if (checkSystemWritePermission(RingdroidSelectActivity.this)) {
                    setAsDefaultRingtoneOrNotification(true);
                    return true;
                }
                break;
            case CMD_SET_AS_CONTACT:
                break;

            case CMD_MERGE:
                addFileToMerge();
                return true;
            case CMD_SET_AS_ALARM:
                setAsAlarm();
                return true;

            case CMD_SHARE:
                share();
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // CMD_SET_AS_CONTACT, and CMD_SET_AS_DEFAULT without write permission, open the contact chooser.
        return chooseContactForRingtone(item);
    }

    /**
     * Sets the current row as the default ringtone (true) or notification sound (false) through
     * the content URI from getUri, then asks the media scanner to rescan the file. Callers check
     * write-settings access first.
     */
    public void setAsDefaultRingtoneOrNotification(boolean setRingtone) {
        Cursor c = mAdapter.getCursor();
        String filename = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        if (setRingtone == true) {
            RingtoneManager.setActualDefaultRingtoneUri(
                    RingdroidSelectActivity.this, RingtoneManager.TYPE_RINGTONE, getUri());
            Toast.makeText(RingdroidSelectActivity.this, R.string.default_ringtone_success_message,
                    Toast.LENGTH_SHORT).show();
        } else {
            // Set it as notification.
            RingtoneManager.setActualDefaultRingtoneUri(
                    RingdroidSelectActivity.this, RingtoneManager.TYPE_NOTIFICATION, getUri());
            Toast.makeText(RingdroidSelectActivity.this, R.string.default_notification_success_message,
                    Toast.LENGTH_SHORT).show();
        }
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(new File(filename))));
    }

    /**
     * Finds the column that holds the row's store URI. The literal column's name can appear with
     * or without its quotes, so both spellings are tried, internal before external. On a
     * MergeCursor the lookup uses the names of the part the cursor is in, so internal rows match
     * the internal name and external rows the external one. Returns -1 when neither is present.
     */
    private int getUriIndex(Cursor c) {
        for (String testUri : Arrays.asList(
                MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString(),
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
            int index = c.getColumnIndex(testUri);
            if (index >= 0) {
                return index;
            }
            index = c.getColumnIndex("\"" + testUri + "\"");
            if (index >= 0) {
                return index;
            }
        }
        return -1;
    }

    private Uri getUri() {
        Cursor c = mAdapter.getCursor();
        int uriColumnIndex = getUriIndex(c);
        if (uriColumnIndex == -1) {
            return null;
        }
        String uri = c.getString(uriColumnIndex);
        String id = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
        return Uri.parse(uri + "/" + id);

    }

    /**
     * Opens ChooseContactActivity to edit the current row's URI. On Android 6 and later it needs
     * READ_CONTACTS: without it the permission prompt is shown instead and the chooser does not
     * open, so the user has to pick the action again. Start failures are only logged, and the
     * result is always true.
     */
    @SuppressLint("NewApi")
    public boolean chooseContactForRingtone(MenuItem item) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                Intent intent = new Intent(
                        Intent.ACTION_EDIT, getUri());
                intent.setClass(RingdroidSelectActivity.this, ChooseContactActivity.class);
                startActivityForResult(intent, REQUEST_CODE_CHOOSE_CONTACT);
            } catch (Exception e) {
                Log.e("Ringdroid", "Couldn't open Choose Contact window");
            }
        } else {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                checkPermissionGranted();
            } else {
                try {
                    Intent intent = new Intent(
                            Intent.ACTION_EDIT, getUri());
                    intent.setClass(RingdroidSelectActivity.this, ChooseContactActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_CHOOSE_CONTACT);
                } catch (Exception e) {
                    Log.e("Ringdroid", "Couldn't open Choose Contact window");
                }
            }

        }
        return true;
    }

    /**
     * Asks before deleting. The message depends on whether the artist equals the app's own
     * artist_name string. The title follows the same flag order as the row icon and falls back to
     * a generic audio title. Only the OK button goes on to onDelete.
     */
    public void confirmDelete() {
        Cursor c = mAdapter.getCursor();
        CharSequence message;
        String artist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
        if (artist.equals(getResources().getText(R.string.artist_name))) {
            message = getResources().getText(R.string.confirm_delete_ringdroid);
        } else {
            message = getResources().getText(R.string.confirm_delete_non_ringdroid);
        }
        CharSequence title;
        if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) != 0) {
            title = getResources().getText(R.string.delete_ringtone);
        } else if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) != 0) {
            title = getResources().getText(R.string.delete_alarm);
        } else if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) != 0) {
            title = getResources().getText(R.string.delete_notification);
        } else if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)) != 0) {
            title = getResources().getText(R.string.delete_music);
        } else {
            title = getResources().getText(R.string.delete_audio);
        }

        new AlertDialog.Builder(RingdroidSelectActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(
                        R.string.delete_ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onDelete();
                            }
                        }
                )
                .setNegativeButton(
                        R.string.delete_cancel_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                /* nothing */
                            }
                        })
                .setCancelable(true)
                .show();
    }

    /**
     * Deletes the current row's file, then its MediaStore entry through the store URI plus id. A
     * row without a store URI column is left untouched apart from the failure alert.
     */
    public void onDelete() {
        Cursor c = mAdapter.getCursor();
        String filename = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

        int uriColumnIndex = getUriIndex(c);
        if (uriColumnIndex == -1) {
            showFinalAlert(getResources().getText(R.string.delete_failed));
            return;
        }

        File f = new File(filename);
        boolean canDelete = f.delete();
        if (!canDelete) {
            showFinalAlert(getResources().getText(R.string.delete_failed));
        }
        // The entry is removed from the MediaStore whether or not the file itself was deleted.
        String uri = c.getString(uriColumnIndex);
        String id = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
        getContentResolver().delete(Uri.parse(uri + "/" + id), null, null);
    }

    /**
     * Failure alert that back and outside taps cannot cancel; only its OK button dismisses it.
     */
    private void showFinalAlert(CharSequence message) {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getText(R.string.alert_title_failure))
                .setMessage(message)
                .setPositiveButton(
                        R.string.alert_ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }
                )
                .setCancelable(false)
                .show();
    }

    /**
     * Opens RingdroidEditActivity with the URI text record in place of a file path, under the same
     * request code as file edits.
     */
    private void onRecord() {
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse("record"));
            intent.putExtra("was_get_content_intent", mWasGetContentIntent);
            intent.setClass(this, RingdroidEditActivity.class);
            startActivityForResult(intent, REQUEST_CODE_EDIT);
        } catch (Exception e) {
            Log.e("Ringdroid", "Couldn't start editor");
            e.printStackTrace();
        }
    }

    /**
     * Like the other row actions, this reads the adapter's cursor, which the row tap and the
     * options button move to the tapped row; no position is passed in. Files ending in exactly
     * ".ogg" (case-sensitive) open RingdroidEditActivity, and every other file opens
     * RingdroidEditActivityFast.
     */
    public void startRingdroidEditor() {
        Cursor c = mAdapter.getCursor();
        String filename = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(filename));
            intent.putExtra("was_get_content_intent", mWasGetContentIntent);
            if (filename.endsWith(RingdroidSelectActivity.EXTENSION_OGG)) {
                intent.setClass(this, RingdroidEditActivity.class);
            } else {
                intent.setClass(this, RingdroidEditActivityFast.class);
            }

            startActivityForResult(intent, REQUEST_CODE_EDIT);
        } catch (Exception e) {
            Log.e("Ringdroid 2", "Couldn't start editor");
            e.printStackTrace();
        }

        // The media scan broadcast is sent after the editor start, even when starting the editor
        // failed.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(new File(filename))));
    }

    /**
     * Appends the current row to the merge queue with id equal to the queue size plus one, so with
     * two entries queued the new one gets id 3. Nothing checks for repeats, so the same file can
     * be queued more than once. The panel is shown as soon as the queue is non-empty.
     */
    public void addFileToMerge() {
        Cursor c = mAdapter.getCursor();
        String filename = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        mItemArray.add(new Pair<>((long) (mItemArray.size() + 1), new SimpleAudioObject(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)), filename)));
        mMergeListAdapter.notifyDataSetChanged();
        if (mMergeListAdapter.getItemList().size() > 0) {
            showMergeListLayout();
        }
    }

    /**
     * Reloads both stores for the current tab with the given title filter. Both cursor fields are
     * cleared so onLoadFinished waits for the two new results before swapping the list. The
     * trimmed and merged tabs also pass a path substring as tab_type; an unknown tab value reloads
     * nothing.
     */
    public void refreshListView(String filter) {

        if (mCurrentTab == TAB_ALLS) {
            mInternalCursor = null;
            mExternalCursor = null;
            Bundle bundle = new Bundle();
            bundle.putString("filter", filter);
            restartCursorLoader(bundle);

        } else if (mCurrentTab == TAB_TRIMMED) {
            mInternalCursor = null;
            mExternalCursor = null;
            Bundle bundle = new Bundle();
            bundle.putString("filter", filter);
            bundle.putString("tab_type", "music_cutter/trimmeds");
            restartCursorLoader(bundle);
        } else if (mCurrentTab == TAB_MERGED) {
            mInternalCursor = null;
            mExternalCursor = null;
            Bundle bundle = new Bundle();
            bundle.putString("filter", filter);
            bundle.putString("tab_type", "music_cutter/merged");
            restartCursorLoader(bundle);
        }
    }


    /**
     * Builds the query for one store from the loader id and the args bundle. Placeholders are
     * appended in the same order as their arguments: extensions, then the scratch exclusion, then
     * the title filter, then the tab path. Rows are sorted by TITLE_KEY, and any other id gets
     * null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == INTERNAL_CURSOR_ID) {
            String where;
            List<String> selectionArgs = new ArrayList<String>();
            String[] columns = INTERNAL_COLUMNS;
            Uri baseUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
            if (mShowAll) {
                where = "(_DATA LIKE ?)";
                selectionArgs.add("%");
            } else {
                where = "(";
                // Each supported extension adds one OR-ed LIKE, and the length check skips the OR
                // before the first term. If getSupportedExtensions returned mp3 and wav, the
                // clause becomes (((_DATA LIKE ?) OR (_DATA LIKE ?))) AND (_DATA NOT LIKE ?) with
                // arguments %.mp3, %.wav and %espeak-data/scratch%.
                String[] extensions = SoundFile.getSupportedExtensions();
                for (String extension : extensions) {
                    selectionArgs.add("%." + extension);
                    if (where.length() > 1) {
                        where += " OR ";
                    }
                    where += "(_DATA LIKE ?)";
                }
                where += ")";
                where = "(" + where + ") AND (_DATA NOT LIKE ?)";
                selectionArgs.add("%espeak-data/scratch%");
            }
            String filter = null;
            if (args != null) {
                filter = args.getString("filter");
            }
            // A missing or empty filter adds nothing. Otherwise the text is wrapped in % for a
            // substring match on TITLE, so rock becomes %rock% and the clause becomes (base AND
            // ((TITLE LIKE ?))). Any % or _ the user types also acts as a LIKE wildcard.
            if (filter != null && filter.length() > 0) {
                filter = "%" + filter + "%";
                where = "(" + where + " AND "
                        + "((TITLE LIKE ?)))";
                selectionArgs.add(filter);
            }
            String tabType = null;
            if (args != null) {
                tabType = args.getString("tab_type");
            }
            // The tab path is matched anywhere in _DATA, so the trimmed tab keeps only files whose
            // path contains music_cutter/trimmeds.
            if (tabType != null && tabType.length() > 0) {
                tabType = "%" + tabType + "%";
                where = "(" + where + " AND "
                        + "((_DATA LIKE ?)))";
                selectionArgs.add(tabType);
            }
            return new CursorLoader(this,
                    baseUri,
                    columns,
                    where,
                    selectionArgs.toArray(new String[selectionArgs.size()]),
                    MediaStore.Audio.Media.TITLE_KEY);
        } else if (id == EXTERNAL_CURSOR_ID) {
            // Same query as the internal branch, only against the external store and its
            // projection; the two branches must stay in step so the merged cursor's rows line up
            // with one set of column indexes.
            String where;
            List<String> selectionArgs = new ArrayList<String>();
            String[] columns = EXTERNAL_COLUMNS;
            Uri baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            if (mShowAll) {
                where = "(_DATA LIKE ?)";
                selectionArgs.add("%");
            } else {
                where = "(";
                String[] extensions = SoundFile.getSupportedExtensions();
                for (String extension : extensions) {
                    selectionArgs.add("%." + extension);
                    if (where.length() > 1) {
                        where += " OR ";
                    }
                    where += "(_DATA LIKE ?)";
                }
                where += ")";
                where = "(" + where + ") AND (_DATA NOT LIKE ?)";
                selectionArgs.add("%espeak-data/scratch%");
            }

            String filter = null;
            if (args != null) {
                filter = args.getString("filter");
            }
            if (filter != null && filter.length() > 0) {
                filter = "%" + filter + "%";
                where = "(" + where + " AND "
                        + "((TITLE LIKE ?)))";
                selectionArgs.add(filter);
            }
            String tabType = null;
            if (args != null) {
                tabType = args.getString("tab_type");
            }
            if (tabType != null && tabType.length() > 0) {
                tabType = "%" + tabType + "%";
                where = "(" + where + " AND "
                        + "((_DATA LIKE ?)))";
                selectionArgs.add(tabType);
            }
            return new CursorLoader(this,
                    baseUri,
                    columns,
                    where,
                    selectionArgs.toArray(new String[selectionArgs.size()]),
                    MediaStore.Audio.Media.TITLE_KEY);
        }
        return null;
    }

    /**
     * Stores each result by loader id and swaps in the list only after both stores have delivered,
     * with internal rows first in the MergeCursor. Results from any other loader are ignored.
     * After a reload nulls both fields, an answer from only one store leaves the previous list on
     * screen.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == INTERNAL_CURSOR_ID) {
            mInternalCursor = cursor;
        } else if (loader.getId() == EXTERNAL_CURSOR_ID) {
            mExternalCursor = cursor;
        } else {
            return;
        }


        if (mInternalCursor != null && mExternalCursor != null) {
            mAdapter.swapCursor(new MergeCursor(new Cursor[]{mInternalCursor, mExternalCursor}));
        }
    }


    /**
     * Clears the adapter's cursor when a loader resets; the two cursor fields keep their
     * references until the next reload nulls them.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    /**
     * Any value other than TAB_ALLS, TAB_TRIMMED and TAB_MERGED changes nothing.
     */
    public void setCurrentTabBackground(int tab) {
        // The chosen tab gets a cyan background with black text, and the other two get black with
        // white text.
        switch (tab) {
            case TAB_ALLS:
                mTabAlls.setBackgroundColor(getResources().getColor(R.color.m_cyan));
                mTabAlls.setTextColor(Color.BLACK);
                mTabTrimmeds.setBackgroundColor(getResources().getColor(R.color.m_black));
                mTabTrimmeds.setTextColor(Color.WHITE);
                mTabMerged.setBackgroundColor(getResources().getColor(R.color.m_black));
                mTabMerged.setTextColor(Color.WHITE);
                break;
            case TAB_TRIMMED:
                mTabAlls.setBackgroundColor(getResources().getColor(R.color.m_black));
                mTabAlls.setTextColor(Color.WHITE);
                mTabTrimmeds.setBackgroundColor(getResources().getColor(R.color.m_cyan));
                mTabTrimmeds.setTextColor(Color.BLACK);
                mTabMerged.setBackgroundColor(getResources().getColor(R.color.m_black));
                mTabMerged.setTextColor(Color.WHITE);
                break;
            case TAB_MERGED:
                mTabAlls.setBackgroundColor(getResources().getColor(R.color.m_black));
                mTabAlls.setTextColor(Color.WHITE);
                mTabTrimmeds.setBackgroundColor(getResources().getColor(R.color.m_black));
                mTabTrimmeds.setTextColor(Color.WHITE);
                mTabMerged.setBackgroundColor(getResources().getColor(R.color.m_cyan));
                mTabMerged.setTextColor(Color.BLACK);
                break;
        }
    }

    /**
     * Plays the slide-down animation and hides the merge panel, even when it is already hidden.
     */
    public void hideMergeListLayout() {
        mLayoutMerge.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_down));
        mLayoutMerge.setVisibility(View.GONE);
    }

    /**
     * Animates only when the panel is not yet visible, so queuing more files does not replay the
     * slide-up.
     */
    public void showMergeListLayout() {
        if (mLayoutMerge.getVisibility() != View.VISIBLE) {
            mLayoutMerge.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_up));
            mLayoutMerge.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Floating view used while a merge row is dragged: it copies the row's audio name and is drawn
     * in cyan.
     */
    private static class MyDragItem extends DragItem {

        public MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            CharSequence text = ((TextView) clickedView.findViewById(R.id.audio_name)).getText();
            ((TextView) dragView.findViewById(R.id.audio_name)).setText(text);
            dragView.setBackgroundColor(Color.CYAN);
        }
    }

    /**
     * Compares each entry's extension with the first entry's as exact text, so song.MP3 and
     * tune.mp3 count as different. The list must not be empty, because the first entry is read
     * unconditionally.
     */
    public boolean checkValidFileExtension(ArrayList<SimpleAudioObject> dataList) {
        String extension = getFileExt(dataList.get(0).getAudioPath());
        for (SimpleAudioObject object : dataList) {
            Log.d("(object.getAudioPath()", object.getAudioPath());
            Log.d("extension", extension);
            if (!getFileExt(object.getAudioPath()).equals(extension)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the extension the whole list shares, or null when the entries differ.
     */
    public String getListExtension(ArrayList<SimpleAudioObject> dataList) {
        if (checkValidFileExtension(dataList)) {
            return getFileExt(dataList.get(0).getAudioPath());
        } else {
            return null;
        }
    }

    /**
     * Returns the text after the last dot anywhere in the path: /music/song.mp3 gives mp3, a path
     * with no dot comes back whole since lastIndexOf gives -1 and the substring starts at 0, and
     * /a.b/song gives b/song because the dot can lie in a folder name.
     */
    public static String getFileExt(String path) {
        return path.substring(path.lastIndexOf(".") + 1, path.length());

    }

    /**
     * Pauses the banner before the activity itself pauses.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Returns the static instance set in onCreate, which is null until an activity has been
     * created.
     */
    public static RingdroidSelectActivity getInstance() {
        return instance;
    }

    @Override
    public void onResume() {
        // IS_MERGED is a static flag. When it is set, the merge panel and its list are cleared
        // once and the flag is reset. The list is reloaded on every resume with the current search
        // text, which also picks up a storage permission granted while the activity was paused.
        // Without mounted storage init set up no views, and only the ad is resumed.
        if (mEdtSearch != null) {
            if (IS_MERGED) {
                hideMergeListLayout();
                mItemArray.clear();
                mMergeListAdapter.notifyDataSetChanged();
            }
            IS_MERGED = false;
            refreshListView(mEdtSearch.getText().toString());
        }
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    /**
     * The banner is destroyed after the activity's own teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * A touch that starts outside the focused text field clears its focus and hides the keyboard,
     * and the hint comes back when the search field is empty. The event is always passed on
     * afterwards, so the touch still reaches its target.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Without mounted storage init set up no search views.
                    if (mEdtSearch != null && (mEdtSearch.getText() == null || mEdtSearch.getText().equals("") || mEdtSearch.getText().toString().isEmpty())) {
                        mLayoutHint.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Builds the row popup; the cursor must already be on the row, as the options button ensures
     * before calling this. Each title goes through wrapInSpan for the custom font, and
     * setForceShowIcon asks the popup to draw the icons.
     */
    public void showPopupMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        Menu menu = popup.getMenu();
        menu.add(0, R.id.edit, 0, wrapInSpan(getString(R.string.context_menu_edit))).setIcon(R.drawable.ic_trim);
        menu.add(0, R.id.merge, 0, wrapInSpan(getString(R.string.context_menu_merge))).setIcon(R.drawable.ic_merge);
        menu.add(0, R.id.delete, 0, wrapInSpan(getString(R.string.context_menu_delete))).setIcon(R.drawable.ic_delete);
        menu.add(0, R.id.set_alarm, 0, wrapInSpan(getString(R.string.context_menu_alarm))).setIcon(R.drawable.ic_alarm);
        menu.add(0, R.id.set_ringtone, 0, wrapInSpan(getString(R.string.context_menu_default_ringtone))).setIcon(R.drawable.ic_ringtone);
        menu.add(0, R.id.set_contact, 0, wrapInSpan(getString(R.string.context_menu_contact))).setIcon(R.drawable.ic_ringtone_personal);
        menu.add(0, R.id.set_notification, 0, wrapInSpan(getString(R.string.context_menu_default_notification))).setIcon(R.drawable.ic_notification);
        menu.add(0, R.id.share, 0, wrapInSpan(getString(R.string.context_menu_share))).setIcon(R.drawable.ic_share);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.edit) {
                    startRingdroidEditor();
                } else if (id == R.id.merge) {
                    addFileToMerge();
                } else if (id == R.id.delete) {
                    confirmDelete();
                } else if (id == R.id.set_alarm) {
                    setAsAlarm();
                } else if (id == R.id.set_ringtone) {
                    // Ringtone and notification are changed only when write-settings access is
                    // granted; otherwise checkSystemWritePermission has shown its dialog and
                    // nothing is set.
                    if (checkSystemWritePermission(RingdroidSelectActivity.this)) {
                        setAsDefaultRingtoneOrNotification(true);
                    }
                } else if (id == R.id.set_contact) {
                    chooseContactForRingtone(item);
                } else if (id == R.id.set_notification) {
                    if (checkSystemWritePermission(RingdroidSelectActivity.this)) {
                        setAsDefaultRingtoneOrNotification(false);
                    }
                } else if (id == R.id.share) {
                    share();
                }
                // Every click is reported as handled, including ids not matched above.
                return true;
            }
        });
        setForceShowIcon(popup);
        popup.show(); //showing popup menu
    }

    /**
     * Marks the current file as an alarm sound only, clearing the ringtone, notification and music
     * flags in the store that getContentUriForPath picks from the path. The row is matched by its
     * DATA path, and the success toast is shown however many rows were updated.
     */
    public void setAsAlarm() {
        Cursor c = mAdapter.getCursor();
        String filename = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        getContentResolver().update(
                MediaStore.Audio.Media.getContentUriForPath(filename),
                values, MediaStore.Audio.Media.DATA + "=?", new String[]{filename});
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(new File(filename))));

        Toast.makeText(RingdroidSelectActivity.this, getString(R.string.add_to_alarm_success_message), Toast.LENGTH_SHORT).show();
    }

    public void share() {
        Cursor c = mAdapter.getCursor();
        String filename = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        Uri uri = Uri.fromFile(new File(filename));
        Log.d("filePath", uri.toString() + "");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, getString(R.string.share_file)));
    }

    /**
     * Reaches PopupMenu's private mPopup helper by reflection and calls its
     * setForceShowIcon(true). Only fields declared on the popup's own class are searched. Any
     * failure, such as a missing field or method, is printed and the menu simply shows without
     * icons.
     */
    public static void setForceShowIcon(PopupMenu popupMenu) {
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the font from the assets folder to the whole title; the typeface is loaded from the
     * file on every call, so once per menu item.
     */
    private CharSequence wrapInSpan(CharSequence title) {
        SpannableStringBuilder newTitle = new SpannableStringBuilder(title);
        CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan("", Typeface.createFromAsset(this.getAssets(), "fonts/myfont.ttf"));
        newTitle.setSpan(typefaceSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return newTitle;
    }

    /**
     * Adds a banner ad to the ll_ads container and starts loading it; onCreate catches any
     * exception thrown here.
     */
    private void callAds() {
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(configChanger.loger(((MyApplication) getApplication()).getnomdinab().toString()));
        LinearLayout lls = findViewById(R.id.ll_ads);
        lls.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Below Android 6 it always returns true. From Android 6 it returns whether the app may change
     * system settings, and when it may not, it also shows a dialog whose OK opens the
     * write-settings screen. The false result comes back at once, so the user must repeat the
     * action after granting access. The context must be able to show a dialog.
     */
    @SuppressLint("NewApi")
    public static boolean checkSystemWritePermission(final Context context) {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(context);
            if (retVal == false) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.audio_permission));
                builder.setMessage(context.getString(R.string.audio_permission_write_settings));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAndroidPermissionsMenu(context);
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
        return retVal;
    }

    /**
     * Opens the system screen for this package's write-settings access; a failure to start it is
     * only printed.
     */
    public static void openAndroidPermissionsMenu(Context context) {
        try {
            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            i.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests, in one prompt, only those of storage read and contacts read that are not yet
     * granted; when both are granted, no prompt is shown.
     */
    @SuppressLint("NewApi")
    private void checkPermissionGranted() {
        List<String> permission = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            permission.add(Manifest.permission.READ_CONTACTS);
        }

        if (permission.size() > 0) {
            requestPermissions(permission.toArray(new String[permission.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        }
    }

    /**
     * Both permissions start as granted in the map and the reported results overwrite them, so a
     * permission left out of the request because it was already granted counts as granted, as do
     * both when the arrays come back empty. With both granted it goes on to the write-settings
     * check. Otherwise the settings dialog appears when the system would not show a storage
     * rationale, which happens after never-ask-again and also when storage is granted but contacts
     * were denied.
     */
    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }

                if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    checkSystemWritePermission(this);
                } else {
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showDialogOpenSettings();
                    }
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Cancel only closes the dialog; OK opens this app's details page in settings.
     */
    private void showDialogOpenSettings() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.audio_open_app_grant_permission))
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppDetailSettings();
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), null)
                .create().show();
    }

    /**
     * Its request code is not REQUEST_CODE_EDIT, so onActivityResult ignores the return; a
     * permission granted there is picked up by the reload in onResume.
     */
    public void openAppDetailSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivityForResult(intent, REQUEST_WRITE_APP_DETAIL);
    }

    /**
     * Sets up the screen only when external storage is mounted read-write. Read-only, shared or
     * missing storage shows an alert and leaves every view field null, which the null checks in
     * onResume and dispatchTouchEvent depend on. Otherwise it wires search, the merge panel and
     * queue, the media list and its row binder, and the three tabs, then starts the two loaders.
     */
    private void init() {
        mShowAll = false;
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            showFinalAlert(getResources().getText(
                    R.string.sdcard_readonly));
        } else if (status.equals(Environment.MEDIA_SHARED)) {
            showFinalAlert(getResources().getText(
                    R.string.sdcard_shared));
        } else if (!status.equals(Environment.MEDIA_MOUNTED)) {
            showFinalAlert(getResources().getText(
                    R.string.no_sdcard));
        } else {
            Intent intent = getIntent();
            if (intent.getAction() != null) {
                mWasGetContentIntent = intent.getAction().equals(Intent.ACTION_GET_CONTENT);
            }
            mTabAlls = findViewById(R.id.tab_all);
            mTabTrimmeds = findViewById(R.id.tab_trimmed);
            mTabMerged = findViewById(R.id.tab_merge);

            mTabAlls.setType(this, Typeface.BOLD);
            mTabTrimmeds.setType(this, Typeface.BOLD);
            mTabMerged.setType(this, Typeface.BOLD);

            mDragListView = findViewById(R.id.drag_list_view);
            mBtnStartMerge = findViewById(R.id.btn_merge);
            mBtnCancelMerge = findViewById(R.id.btn_cancel);
            mLayoutMerge = findViewById(R.id.layout_merge);
            mCloseSearch = findViewById(R.id.close_search);
            mEdtSearch = findViewById(R.id.search);
            mLayoutHint = findViewById(R.id.layout_hint);

            mEdtSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                // Every change of the search text restarts both loaders with the new filter. An
                // empty field hides the clear button and shows the hint, and any other text does
                // the reverse.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.toString().equals("") || s.toString() == null) {
                        mCloseSearch.setVisibility(View.INVISIBLE);
                        mLayoutHint.setVisibility(View.VISIBLE);
                    } else {
                        mCloseSearch.setVisibility(View.VISIBLE);
                        mLayoutHint.setVisibility(View.GONE);
                    }
                    refreshListView(s.toString());

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });


            // Returns false so the field still handles the touch and takes focus; the only extra
            // effect is hiding the hint.
            mEdtSearch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.d("setOnTouchListener", "onTOuch " + v);
                    mLayoutHint.setVisibility(View.GONE);
                    return false;
                }
            });

            // Clearing the text triggers onTextChanged, which reloads the list unfiltered and
            // shows the hint again.
            mCloseSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCloseSearch.setVisibility(View.INVISIBLE);
                    mEdtSearch.setText("");
                }
            });

            mDragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
                @Override
                public void onItemDragStarted(int position) {

                }

                @Override
                public void onItemDragEnded(int fromPosition, int toPosition) {

                }
            });
            // The merge adapter is built over mItemArray, which addFileToMerge, onResume and the
            // cancel button change before notifying it. Horizontal dragging is turned off, so rows
            // move only up and down.
            mItemArray = new ArrayList<>();
            mDragListView.setLayoutManager(new LinearLayoutManager(this));
            mMergeListAdapter = new ItemAdapter(mItemArray, R.layout.list_merge_row, android.support.v4.R.id.icon, false);
            mMergeListAdapter.notifyDataSetChanged();
            mDragListView.setAdapter(mMergeListAdapter, true);
            mDragListView.setCanDragHorizontally(false);
            mDragListView.setCustomDragItem(new MyDragItem(RingdroidSelectActivity.this, R.layout.list_merge_row));
            try {
                // _ID is mapped twice so the view binder is called for both the icon and the
                // options button; it handles those two views itself, and artist, album and title
                // fall through to plain text binding. No cursor is given here, and flag 0
                // registers no content observer, so rows appear only when onLoadFinished swaps in
                // the merged cursor.
                mAdapter = new SimpleCursorAdapter(
                        this,
                        R.layout.media_select_row,
                        null,
                        new String[]{
                                MediaStore.Audio.Media.ARTIST,
                                MediaStore.Audio.Media.ALBUM,
                                MediaStore.Audio.Media.TITLE,
                                MediaStore.Audio.Media._ID,
                                MediaStore.Audio.Media._ID,
                        },
                        new int[]{
                                R.id.row_artist,
                                R.id.row_album,
                                R.id.row_title,
                                R.id.row_icon,
                                R.id.row_options_button,
                        },
                        0);
                setListAdapter(mAdapter);
                getListView().setItemsCanFocus(true);
                // Tapping a row moves the shared cursor to that row before opening the editor on
                // it.
                getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        mAdapter.getCursor().moveToPosition(position);
                        startRingdroidEditor();
                    }
                });

                mBtnStartMerge.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Merging needs at least two files, all with the same extension.
                        if (mMergeListAdapter.getItemList().size() < 2) {
                            Toast.makeText(RingdroidSelectActivity.this, getString(R.string.invalid_file_quantity), Toast.LENGTH_SHORT).show();
                        } else if (!checkValidFileExtension(mMergeListAdapter.getAllAudioData())) {
                            Toast.makeText(RingdroidSelectActivity.this, getString(R.string.invalid_file_extendsion), Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                Intent intent = new Intent(RingdroidSelectActivity.this, MergeFileActivity.class);
                                // The queue and its common extension are passed under KEY_DATA and
                                // KEY_EXTENSION; the extension is known to be shared because the
                                // check above has passed.
                                intent.putExtra(KEY_DATA, mMergeListAdapter.getAllAudioData());
                                intent.putExtra(KEY_EXTENSION, getListExtension(mMergeListAdapter.getAllAudioData()));
                                startActivity(intent);

                            } catch (Exception e) {
                                Log.e("Ringdroid 2", "Couldn't start merge");
                                e.printStackTrace();
                            }
                        }

                    }
                });

                // Empties the queue, refreshes the drag list and hides the panel.
                mBtnCancelMerge.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mItemArray.clear();
                        mMergeListAdapter.notifyDataSetChanged();
                        hideMergeListLayout();
                    }
                });

                // Both fields are cleared so the first swap waits for both stores.
                mInternalCursor = null;
                mExternalCursor = null;
                initCursorLoader(null);

            } catch (SecurityException ex) {
                // These failures are only logged, and setup goes on to the view binder and tabs.
                Log.e("Ringdroid", ex.toString());
            } catch (IllegalArgumentException ex) {
                Log.e("Ringdroid", ex.toString());
            }
            mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    if (view.getId() == R.id.row_options_button) {

                        ImageView btnOptions = (ImageView) view;
                        // Captured when the row is bound; rebinding a recycled view replaces the
                        // listener with the new row's position.
                        final int position = cursor.getPosition();
                        btnOptions.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The row actions read the adapter's cursor, so it is moved to
                                // the row that was bound to this button.
                                mAdapter.getCursor().moveToPosition(position);
                                openContextMenu(v);
                                showPopupMenu(v);
                                Cursor c = mAdapter.getCursor();
                                String title = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));

                                Log.d("title", title);
                            }
                        });
                        return true;
                    }
                    if (view.getId() == R.id.row_icon) {
                        setSoundIconFromCursor((ImageView) view, cursor);
                        return true;
                    }
                    // Returning false lets the adapter bind the remaining views as text.
                    return false;
                }
            });

            // A long press on a row opens the context menu, titled from the cursor's current row.
            registerForContextMenu(getListView());
            setCurrentTabBackground(mCurrentTab);

            // Tab clicks reload with no title filter, so the new tab lists all of its rows even
            // while the search field holds text; refreshListView is the path that keeps the
            // filter.
            mTabAlls.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCurrentTab = TAB_ALLS;
                    setCurrentTabBackground(mCurrentTab);
                    mInternalCursor = null;
                    mExternalCursor = null;
                    restartCursorLoader(null);
                }
            });

            mTabTrimmeds.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCurrentTab = TAB_TRIMMED;
                    setCurrentTabBackground(mCurrentTab);
                    mInternalCursor = null;
                    mExternalCursor = null;
                    Bundle bundle = new Bundle();
                    bundle.putString("tab_type", "music_cutter/trimmeds");
                    restartCursorLoader(bundle);
                }
            });

            mTabMerged.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCurrentTab = TAB_MERGED;
                    setCurrentTabBackground(mCurrentTab);
                    mInternalCursor = null;
                    mExternalCursor = null;
                    Bundle bundle = new Bundle();
                    bundle.putString("tab_type", "music_cutter/merged");
                    restartCursorLoader(bundle);
                }
            });
        }
    }

    /**
     * restartLoader drops any earlier query and runs a new one with the bundle. On Android 6 and
     * later nothing loads without storage read permission, and the list keeps its previous
     * content.
     */
    @SuppressLint("NewApi")
    public void restartCursorLoader(Bundle bundle) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            getLoaderManager().restartLoader(INTERNAL_CURSOR_ID, bundle, this);
            getLoaderManager().restartLoader(EXTERNAL_CURSOR_ID, bundle, this);
        } else {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                getLoaderManager().restartLoader(INTERNAL_CURSOR_ID, bundle, this);
                getLoaderManager().restartLoader(EXTERNAL_CURSOR_ID, bundle, this);
            }
        }
    }

    /**
     * initLoader keeps a loader that already exists along with its last result, ignoring the new
     * bundle; init uses it only for the first load.
     */
    @SuppressLint("NewApi")
    private void initCursorLoader(Bundle bundle) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            getLoaderManager().initLoader(INTERNAL_CURSOR_ID, bundle, this);
            getLoaderManager().initLoader(EXTERNAL_CURSOR_ID, bundle, this);
        } else {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                getLoaderManager().initLoader(INTERNAL_CURSOR_ID, bundle, this);
                getLoaderManager().initLoader(EXTERNAL_CURSOR_ID, bundle, this);
            }
        }
    }

    /**
     * Returns false for every item, so no options item is handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
