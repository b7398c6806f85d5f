/*
 * The start (stubs/): opens RingdroidSelectActivity in Robolectric as on a device with storage
 * mounted and the permissions granted, over the audio files of a folder (-Daudio.dir, by default
 * stubs/samples) that it copies into external storage and adds to the MediaStore stand-in as a
 * media scanner would, with two contacts. It prints the rows that the list shows and writes a
 * screenshot to target/start.png. Run: mvn test -Dtest=Start [-Daudio.dir=FOLDER]
 * Its static methods set up the same device for the tests.
 */
package stubs;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;

import com.gartevia.audioedit.RingdroidEditActivity;
import com.gartevia.audioedit.RingdroidSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static PausedExecutorService sExecutor;

    /** Mounts storage, grants the permissions and registers the providers; loaders run in settle(). */
    public static void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        sExecutor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(sExecutor);
    }

    /** Runs the main looper and the loaders' background work until both are idle. */
    public static void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } while (sExecutor.runAll() > 0);
    }

    /** Adds a file to the MediaStore table of its path, as a media scanner would. */
    public static Uri scan(File file) {
        return RingdroidEditActivity.addToMediaStore(RuntimeEnvironment.getApplication(), file, "<unknown>");
    }

    /** Copies a file into a folder of external storage and scans it. */
    public static Uri addAudio(File source, String folder) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File copy = new File(dir, source.getName());
        Files.copy(source.toPath(), copy.toPath());
        return scan(copy);
    }

    public static Uri addContact(String name) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(
                ContactsContract.Contacts.CONTENT_URI, values);
    }

    @Test
    public void start() throws Exception {
        device();
        for (File file : new File(System.getProperty("audio.dir", "stubs/samples")).listFiles()) {
            if (file.isFile() && file.getName().indexOf('.') > 0) {
                addAudio(file, "Music");
            }
        }
        addContact("Alice");
        addContact("Bob");
        RingdroidSelectActivity activity = Robolectric.buildActivity(RingdroidSelectActivity.class).setup().get();
        settle();

        Cursor c = activity.mAdapter.getCursor();
        System.out.println("The list shows " + c.getCount() + " rows (title / artist / album / file):");
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            System.out.println(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)) + " / "
                    + c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)) + " / "
                    + c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)) + " / "
                    + c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File shot = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + shot.getAbsolutePath());
    }
}
