/*
 * Builds FileExplorer with an optional folder extra and reads its list through the adapter, so
 * rows, icons and taps are checked without scrolling. Helpers give each file and folder a size and
 * a last-modified time in whole minutes, which fixes the sort order. The tests cover listing and
 * sorting, moving between folders, copying a file into alcrypt.disk0 on a background task, and
 * opening a disk file through the FileProvider.
 */
package com.garsania.alcrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FileExplorerTest extends AppTestBase {

    /**
     * Without a folder extra, the explorer starts at the external storage root.
     */
    static FileExplorer browse(String folder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileExplorer.class);
        if (folder != null) intent.putExtra("folder", folder);
        return Robolectric.buildActivity(FileExplorer.class, intent).setup().get();
    }

    /**
     * getView with a null convertView inflates a fresh row on each call.
     */
    static View row(FileExplorer explorer, int i) {
        ListView list = explorer.findViewById(R.id.list);
        return list.getAdapter().getView(i, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Each row as "name: detail". */
    static List<String> rows(FileExplorer explorer) {
        List<String> rows = new ArrayList<>();
        ListView list = explorer.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(explorer, i);
            rows.add(text(row, R.id.rowtext) + ": " + text(row, R.id.filePath));
        }
        return rows;
    }

    /**
     * Clicks each row whose name matches; folder rows carry a trailing slash, such as a/.
     */
    static void tap(FileExplorer explorer, String name) {
        ListView list = explorer.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(explorer, i);
            if (text(row, R.id.rowtext).equals(name)) list.performItemClick(row, i, i);
        }
    }

    /**
     * Writes size zero bytes and sets the time to minute × 60000 ms, so minute 5 is 300000 ms.
     */
    static File file(String path, int size, long minute) throws Exception {
        File file = write(path, new byte[size]);
        file.setLastModified(minute * 60000);
        return file;
    }

    static File folder(String path, long minute) {
        File folder = storage(path);
        folder.mkdirs();
        folder.setLastModified(minute * 60000);
        return folder;
    }

    /**
     * Folders come before files, each group newest first: new (minute 20) before old (10), then
     * new.PNG (30) before old.txt (5), with .hidden left out. 2048 bytes read as 2 kB, and folders
     * show their entry count.
     */
    @Test
    public void listsFoldersThenFilesNewestFirstWithIcons() throws Exception {
        file("old/a.txt", 1, 1);
        file("old/b.txt", 1, 1);
        folder("old", 10);
        folder("new", 20);
        file("old.txt", 2048, 5);
        file("new.PNG", 10, 30);
        file(".hidden", 1, 40);
        FileExplorer explorer = browse(null);
        assertEquals(List.of("new/: 0 items", "old/: 2 items", "new.PNG: 10 B", "old.txt: 2 kB"), rows(explorer));
        String root = storage("").getPath();
        assertEquals("[" + root + "] ", ((TextView) explorer.findViewById(R.id.path)).getText().toString());
        assertEquals(View.INVISIBLE, explorer.findViewById(R.id.fabup).getVisibility());
        assertEquals(View.INVISIBLE, explorer.findViewById(R.id.fabHome).getVisibility());
        // At the root the list has no tint, and neither up nor home is shown.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) explorer.findViewById(R.id.filesLayout).getBackground()).getColor());

        ImageView folderIcon = row(explorer, 0).findViewById(R.id.ivIcon);
        ImageView imageIcon = row(explorer, 2).findViewById(R.id.ivIcon);
        ImageView fileIcon = row(explorer, 3).findViewById(R.id.ivIcon);
        assertEquals(R.drawable.ic_folder_open_24dp, shadowOf(folderIcon.getDrawable()).getCreatedFromResId());
        // The upper-case .PNG row is loaded through Glide, whose request sits in the view tag,
        // while the folder and plain file get fixed drawables.
        assertTrue(imageIcon.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) instanceof Request);
        assertEquals(R.drawable.ic_insert_drive_file_24dp, shadowOf(fileIcon.getDrawable()).getCreatedFromResId());

        storage("alcrypt.disk0/inner").mkdirs();
        explorer = browse("alcrypt.disk0");
        // Inside the disk folder the list turns grey and the path gains the folder name.
        assertEquals(Color.rgb(119, 125, 132), ((ColorDrawable) explorer.findViewById(R.id.filesLayout).getBackground()).getColor());
        assertEquals("[" + root + "]  > alcrypt.disk0", ((TextView) explorer.findViewById(R.id.path)).getText().toString());
        assertEquals(View.VISIBLE, explorer.findViewById(R.id.fabup).getVisibility());
    }

    /**
     * Up goes back one level, home returns to the root and hides up again, and the fab closes the
     * screen.
     */
    @Test
    public void entersFoldersGoesUpAndHomeAndExits() throws Exception {
        file("a/b/deep.txt", 1, 1);
        file("top.txt", 1, 1);
        FileExplorer explorer = browse(null);
        tap(explorer, "a/");
        assertEquals(List.of("b/: 1 items"), rows(explorer));
        tap(explorer, "b/");
        assertEquals(List.of("deep.txt: 1 B"), rows(explorer));
        explorer.findViewById(R.id.fabup).performClick();
        assertEquals(List.of("b/: 1 items"), rows(explorer));
        tap(explorer, "b/");
        explorer.findViewById(R.id.fabHome).performClick();
        assertEquals(List.of("a/: 1 items", "top.txt: 1 B"), rows(explorer));
        assertEquals(View.INVISIBLE, explorer.findViewById(R.id.fabup).getVisibility());

        explorer.findViewById(R.id.fab).performClick();
        assertTrue(explorer.isFinishing());
    }

    /**
     * A file outside the disk is copied in only after the prompt: Cancel copies nothing, OK copies
     * in the background and toasts done.
     */
    @Test
    public void aFileOutsideTheDiskIsCopiedIntoItOnOk() throws Exception {
        byte[] bytes = {7, 8, 9};
        write("photos/cat.jpg", bytes);
        storage("alcrypt.disk0").mkdirs();
        FileExplorer explorer = browse("photos");
        tap(explorer, "cat.jpg");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(storage("alcrypt.disk0/cat.jpg").exists());

        List<Runnable> background = new ArrayList<>();
        // Queues the background work instead of running it, to show the copy has not happened
        // before it runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        tap(explorer, "cat.jpg");
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(storage("alcrypt.disk0/cat.jpg").exists()); // the copy waits for the background
        background.forEach(Runnable::run);
        // Idling runs the task's main-thread part, which shows the toast.
        idle();
        assertArrayEquals(bytes, read(storage("alcrypt.disk0/cat.jpg")));
        assertEquals(explorer.getString(R.string.done), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A disk file opened from MainActivity's open folder is sent as a read-granted content URI of
     * the app's FileProvider, and the bytes read through it match.
     */
    @Test
    public void aFileInsideTheDiskOpensThroughTheFileProvider() throws Exception {
        byte[] bytes = "secret notes".getBytes();
        write("alcrypt.disk0/notes.txt", bytes);
        MainActivity main = openDisk(null);
        main.findViewById(R.id.imageViewFolder).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class, started).setup().get();

        tap(explorer, "notes.txt");
        Intent view = shadowOf(explorer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = view.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.garsania.alcrypt.fileprovider", uri.getAuthority());
        try (InputStream in = explorer.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }
}
