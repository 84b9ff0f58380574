package com.garsania.alcrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garsania.utils.InventoryUtils;
import com.garsania.utils.Utils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** Launches MainActivity as the phone does and drives the other screens for the tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** The last launched MainActivity's lifecycle, to pause and resume it. */
    static ActivityController<MainActivity> controller;

    /**
     * MainActivity and the utils keep state in statics that outlive a test, so every test starts
     * again from these defaults.
     */
    @Before
    public void resetStatics() {
        MainActivity.mediaSecurityScheme = "";
        MainActivity.pinCode = "";
        MainActivity.requestedLocation = "";
        MainActivity.requestedLocationRange = "100";
        MainActivity.cntrToDestroy = 0;
        MainActivity.currentCntrFailures = 0;
        InventoryUtils.hasGPS = false;
        Utils.currentLocation = null;
    }

    /** Starts MainActivity and answers its storage and location prompts as a user tapping Allow. */
    static MainActivity launch() {
        // setup() runs create, start and resume; MainActivity asks for its permissions during
        // these steps.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The first thing MainActivity starts must be the system permission request, or the launch
        // sequence has changed.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.getAction());
        // Grants first so that permission checks made after the callbacks pass; request code 1
        // answers storage and 2 answers location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, granted);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, granted);
        // Runs the work the callbacks posted, before the caller looks at the screen.
        idle();
        return activity;
    }

    static void idle() {
        // Robolectric's paused looper runs posted work only when told to.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button of the latest android.app.AlertDialog and lets its click run. */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    static File write(String path, byte[] bytes) throws IOException {
        File file = storage(path);
        // Creates the parents, so a nested path such as "a/b/c.txt" is written in one call.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits for a task's background thread and runs its callbacks on the main looper. */
    static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about 5 s, and idles on each round so
        // onPostExecute can run on the main thread.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        if (task.getStatus() != AsyncTask.Status.FINISHED) fail("task did not finish");
    }

    /** Runs the keypad that the activity started, types the digits ('<' is Delete), then OK. */
    static Intent keypad(Activity caller, String typed) {
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(KeyPadActivity.class.getName(), started.getComponent().getClassName());
        KeyPadActivity keypad = Robolectric.buildActivity(KeyPadActivity.class, started).setup().get();
        // The keypad buttons are taken as the second child of the code view's parent, so moving
        // them in the layout breaks this.
        ViewGroup grid = (ViewGroup) keypad.findViewById(R.id.keypadCode).getParent();
        grid = (ViewGroup) grid.getChildAt(1);
        // A trailing '=' makes OK the last key pressed; "40967<" leaves the code 4096.
        for (char key : (typed + "=").toCharArray()) {
            String label = key == '<' ? "Delete" : key == '=' ? "OK" : String.valueOf(key);
            for (int i = 0; i < grid.getChildCount(); i++) {
                Button button = (Button) grid.getChildAt(i);
                // Every button with that label is clicked, so two buttons sharing a label would
                // both fire.
                if (button.getText().toString().equals(label)) button.performClick();
            }
        }
        return shadowOf(keypad).getResultIntent();
    }

    static Intent started(Activity activity) {
        // peek leaves the intent queued, so a later getNextStartedActivityForResult still returns
        // it.
        return shadowOf(activity).peekNextStartedActivityForResult().intent;
    }

    /** Taps the button that starts OptionsActivity and runs that screen. */
    static OptionsActivity options(MainActivity main, int button) {
        main.findViewById(button).performClick();
        return Robolectric.buildActivity(OptionsActivity.class, started(main)).setup().get();
    }

    /** Hands OptionsActivity's answer back to MainActivity. */
    static void answer(MainActivity main, OptionsActivity options) {
        // Takes the request OptionsActivity was started for and hands that screen's result back to
        // it.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(options).getResultIntent());
    }

    /** Taps OK on OptionsActivity, types the PIN on its keypad if any, and answers MainActivity. */
    static void ok(MainActivity main, OptionsActivity options, String pin) {
        options.findViewById(R.id.buttonOK).performClick();
        // Pass null when no keypad is expected; otherwise the keypad's result reaches
        // OptionsActivity before MainActivity gets its answer.
        if (pin != null) shadowOf(options).receiveResult(started(options), Activity.RESULT_OK, keypad(options, pin));
        answer(main, options);
    }

    /** Taps the new-disk button, ticks the boxes given and OK on OptionsActivity, types the PIN if any. */
    static void createDisk(MainActivity main, String pin, int... boxes) {
        OptionsActivity options = options(main, R.id.ImBtnCreate);
        for (int box : boxes) options.findViewById(box).performClick();
        ok(main, options, pin);
    }

    /** Creates a disk with this lock, then launches again with the folder alcrypt.disk0 present. */
    static MainActivity openDisk(String pin, int... boxes) {
        createDisk(launch(), pin, boxes);
        // The folder is made after creating, so the second launch finds an open disk.
        storage("alcrypt.disk0").mkdirs();
        return launch();
    }

    /** Taps the closed folder and types this on the keypad that it asks for. */
    static void typePin(MainActivity main, String typed) {
        main.findViewById(R.id.imageView).performClick();
        shadowOf(main).receiveResult(started(main), Activity.RESULT_OK, keypad(main, typed));
    }
}
