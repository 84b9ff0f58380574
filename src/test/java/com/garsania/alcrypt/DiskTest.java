/*
 * Drives the disk lifecycle through MainActivity's buttons and the keypad: creating a disk with or
 * without a PIN, closing alcrypt.disk0 into alcrypt/disk0.archive, opening it again, counting
 * wrong PINs and deleting. Each test starts from the statics AppTestBase clears and reaches files
 * through storage(). It waits on taskUnmount or taskMount with finish() before checking the
 * result. The failure cases damage the manifest, the archive or the data file by hand, then check
 * that no file is lost and the screen keeps its state.
 */
package com.garsania.alcrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.garsania.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class DiskTest extends AppTestBase {

    /**
     * Joins each direct entry's name and raw bytes, decoded as ISO-8859-1 so each byte becomes one
     * char, letting a test search the stored files for a name, content or PIN in clear.
     */
    static String plain(File dir) throws Exception {
        StringBuilder all = new StringBuilder();
        for (File f : dir.listFiles()) all.append(f.getName()).append(new String(read(f), StandardCharsets.ISO_8859_1));
        return all.toString();
    }

    /**
     * The first disk has no lock; after alcrypt is wiped, the second gets a PIN typed as 40967
     * then Delete, so the keypad returns 4096.
     */
    @Test
    public void createWithNoLockAndWithPin() throws Exception {
        MainActivity main = launch();
        createDisk(main, null);
        assertTrue(storage("alcrypt/data").exists());
        assertTrue(shown(main, R.id.imageView));
        assertFalse(shown(main, R.id.ImBtnCreate));

        Utils.recursiveDelete(storage("alcrypt"));
        main = launch();
        createDisk(main, "40967<", R.id.CheckBoxPIN);
        // Neither the names nor the bytes under alcrypt may hold the PIN in clear.
        assertFalse(plain(storage("alcrypt")).contains("4096"));
        MainActivity.readDataFile();
        assertEquals("PIN", MainActivity.mediaSecurityScheme);
        assertEquals("4096", MainActivity.pinCode);
        assertTrue(shown(main, R.id.imageView));
    }

    /**
     * The data file is bound to ANDROID_ID: under another id, the same file yields no PIN.
     */
    @Test
    public void theDataFileOpensOnlyWithThisDevicesId() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "0123-4567-89ab-cdef");
        createDisk(launch(), "1234", R.id.CheckBoxPIN);
        MainActivity.readDataFile();
        assertEquals("1234", MainActivity.pinCode);

        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "fedc-ba98-7654-3210");
        launch();
        // Clearing after the launch drops whatever the launch loaded, so the empty PIN can only
        // come from this readDataFile.
        resetStatics();
        MainActivity.readDataFile();
        assertEquals("", MainActivity.pinCode);
    }

    /**
     * Closing leaves no name or content in clear, and opening with the right PIN brings back each
     * file byte for byte, binary data and a subfolder included.
     */
    @Test
    public void closeThenOpenWithPinRestoresEveryFile() throws Exception {
        // names that hold ".aes", a quote or a backslash come back whole
        byte[] a = "first file".getBytes(), b = {0, 1, 2, (byte) 255}, c = "nested".getBytes();
        write("alcrypt.disk0/photo.aesthetic.txt", a);
        write("alcrypt.disk0/backup.aes", b);
        write("alcrypt.disk0/sub/inner.txt", c);
        write("alcrypt.disk0/say \"hi\" \\ bye.txt", a);
        // openDisk creates the PIN disk, then relaunches with the folder already filled, so the
        // disk starts open.
        MainActivity main = openDisk("1234", R.id.CheckBoxPIN);

        main.findViewById(R.id.fab).performClick();
        finish(main.taskUnmount);
        assertFalse(storage("alcrypt.disk0").exists());
        assertTrue(storage("alcrypt/disk0.archive").exists());
        String closed = plain(storage("alcrypt"));
        for (String secret : new String[]{"photo", "backup", "inner", "first file", "nested"})
            assertFalse(secret, closed.contains(secret));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shown(main, R.id.imageView));

        typePin(main, "1234");
        finish(main.taskMount);
        assertArrayEquals(a, read(storage("alcrypt.disk0/photo.aesthetic.txt")));
        assertArrayEquals(b, read(storage("alcrypt.disk0/backup.aes")));
        assertArrayEquals(c, read(storage("alcrypt.disk0/sub/inner.txt")));
        assertArrayEquals(a, read(storage("alcrypt.disk0/say \"hi\" \\ bye.txt")));
        // Three files plus the sub folder: nothing extra is left at the top level.
        assertEquals(4, storage("alcrypt.disk0").list().length);
        assertTrue(shown(main, R.id.imageViewFolder));

        // button1 is the positive button of the dialog left after opening; it browses the disk in
        // FileExplorer.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        Intent browse = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FileExplorer.class.getName(), browse.getComponent().getClassName());
        assertEquals("alcrypt.disk0", browse.getStringExtra("folder"));
    }

    /**
     * Without a lock, tapping the closed folder starts the open task directly and starts no
     * keypad.
     */
    @Test
    public void noLockOpensWithoutKeypad() throws Exception {
        write("alcrypt.disk0/note.txt", "hello".getBytes());
        MainActivity main = openDisk(null);
        main.findViewById(R.id.fab).performClick();
        finish(main.taskUnmount);

        main.findViewById(R.id.imageView).performClick();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        finish(main.taskMount);
        assertArrayEquals("hello".getBytes(), read(storage("alcrypt.disk0/note.txt")));
    }

    /** Taps the closed folder, and the open fails: the archive stays, the disk stays closed. */
    static void openFails(MainActivity main) throws Exception {
        main.findViewById(R.id.imageView).performClick();
        finish(main.taskMount);
        // A failed open keeps the archive and creates no alcrypt.disk0, so a later retry is still
        // possible.
        assertTrue(storage("alcrypt/disk0.archive").exists());
        assertFalse(storage("alcrypt.disk0").exists());
        assertTrue(shown(main, R.id.imageView));
    }

    /**
     * One open fails with the manifest gone and one with the archive zeroed at its own length;
     * each leaves the archive, and restoring its bytes lets the next open succeed.
     */
    @Test
    public void anOpenThatFailsKeepsTheArchiveAndItsManifest() throws Exception {
        write("alcrypt.disk0/note.txt", "hello".getBytes());
        MainActivity main = openDisk(null);
        main.findViewById(R.id.fab).performClick();
        finish(main.taskUnmount);
        byte[] archive = read(storage("alcrypt/disk0.archive"));
        byte[] manifest = read(storage("alcrypt/disk0.manifest"));

        storage("alcrypt/disk0.manifest").delete();
        openFails(main);
        write("alcrypt/disk0.manifest", manifest);
        write("alcrypt/disk0.archive", new byte[archive.length]);
        openFails(main);
        // The failed open left the restored manifest in place.
        assertTrue(storage("alcrypt/disk0.manifest").exists());

        write("alcrypt/disk0.archive", archive);
        main.findViewById(R.id.imageView).performClick();
        finish(main.taskMount);
        assertArrayEquals("hello".getBytes(), read(storage("alcrypt.disk0/note.txt")));
    }

    /**
     * Closing fails whether the long name is a folder or a file, and the disk stays open with its
     * files intact.
     */
    @Test
    public void aFolderOrFileThatCannotBePackedKeepsTheDiskOpen() throws Exception {
        // a name this long leaves no room for the .zip or .aes.tmp that closing writes
        String longName = "n".repeat(250);
        write("alcrypt.disk0/" + longName + "/inner.txt", "nested".getBytes());
        write("alcrypt.disk0/note.txt", "hello".getBytes());
        MainActivity main = openDisk(null);
        main.findViewById(R.id.fab).performClick();
        finish(main.taskUnmount);
        assertArrayEquals("nested".getBytes(), read(storage("alcrypt.disk0/" + longName + "/inner.txt")));
        assertTrue(shown(main, R.id.imageViewFolder));

        // The long-named folder is swapped for a file of the same name to test that case too.
        Utils.recursiveDelete(storage("alcrypt.disk0/" + longName));
        write("alcrypt.disk0/" + longName, "long".getBytes());
        main.findViewById(R.id.fab).performClick();
        finish(main.taskUnmount);
        assertArrayEquals("long".getBytes(), read(storage("alcrypt.disk0/" + longName)));
        assertArrayEquals("hello".getBytes(), read(storage("alcrypt.disk0/note.txt")));
        assertTrue(shown(main, R.id.imageViewFolder));
    }

    /**
     * With a data file that no longer decrypts, closing keeps the files and the open disk and
     * writes no PIN in clear, and opening starts no task.
     */
    @Test
    public void aDataFileThatCannotBeReadNeitherClosesNorOpensTheDisk() throws Exception {
        write("alcrypt.disk0/note.txt", "hello".getBytes());
        MainActivity main = openDisk("1234", R.id.CheckBoxPIN);
        byte[] data = read(storage("alcrypt/data"));
        byte[] damaged = data.clone();
        damaged[damaged.length - 17] ^= (byte) 0x80; // the last block's padding no longer fits
        write("alcrypt/data", damaged);
        main.findViewById(R.id.fab).performClick();
        finish(main.taskUnmount);
        assertArrayEquals("hello".getBytes(), read(storage("alcrypt.disk0/note.txt")));
        assertTrue(shown(main, R.id.imageViewFolder));
        assertFalse(plain(storage("alcrypt")).contains("1234"));

        // Restoring the data file lets this close succeed, so the open below meets a real archive
        // with only the data file damaged.
        write("alcrypt/data", data);
        main.findViewById(R.id.fab).performClick();
        finish(main.taskUnmount);
        write("alcrypt/data", damaged);
        main.findViewById(R.id.imageView).performClick();
        assertNull(main.taskMount);
        assertTrue(storage("alcrypt/disk0.archive").exists());
    }

    /**
     * A disk with no files closes at once: no unmount task, no archive, and the folder is gone.
     */
    @Test
    public void closingAnEmptyDiskJustRemovesIt() {
        MainActivity main = openDisk(null);
        main.findViewById(R.id.fab).performClick();
        assertNull(main.taskUnmount);
        assertFalse(storage("alcrypt.disk0").exists());
        assertFalse(storage("alcrypt/disk0.archive").exists());
        assertTrue(shown(main, R.id.imageView));
    }

    /**
     * Three wrong entries in one session leave the data file; one more after a relaunch deletes
     * all of alcrypt and returns to the new-disk screen.
     */
    @Test
    public void wrongPinsAreCountedAndTheThirdDeletesTheDisk() {
        MainActivity main = launch();
        createDisk(main, "1234", R.id.CheckBoxPIN, R.id.CheckBoxDestroy);
        typePin(main, "9");
        typePin(main, "");
        typePin(main, "9");
        assertTrue(storage("alcrypt/data").exists());

        // resetStatics zeroes both the failure count and cntrToDestroy, so the deletion below
        // relies on the values the relaunch reads back from the data file.
        resetStatics();
        main = launch();
        typePin(main, "9");
        assertFalse(storage("alcrypt").exists());
        assertEquals("The secure disk has been deleted for security reason", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(main, R.id.ImBtnCreate));
        assertFalse(shown(main, R.id.imageView));
    }

    /**
     * A right PIN after a wrong one stores a failure count of 0, and the Destroy limit keeps its
     * default of 3.
     */
    @Test
    public void rightPinResetsTheCount() throws Exception {
        MainActivity main = launch();
        createDisk(main, "1234", R.id.CheckBoxPIN, R.id.CheckBoxDestroy);
        typePin(main, "9");
        typePin(main, "1234");
        finish(main.taskMount);
        resetStatics();
        MainActivity.readDataFile();
        assertEquals(0, MainActivity.currentCntrFailures);
        assertEquals(3, MainActivity.cntrToDestroy);
    }

    /**
     * Cancel keeps the disk folder and the data file; confirming removes both and shows the
     * new-disk button.
     */
    @Test
    public void deleteAsksThenRemovesTheDisk() {
        MainActivity main = openDisk(null);
        main.findViewById(R.id.ImBtnDelete).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(storage("alcrypt.disk0").exists());
        assertTrue(storage("alcrypt/data").exists());

        main.findViewById(R.id.ImBtnDelete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(storage("alcrypt.disk0").exists());
        assertFalse(storage("alcrypt").exists());
        assertTrue(shown(main, R.id.ImBtnCreate));
    }
}
