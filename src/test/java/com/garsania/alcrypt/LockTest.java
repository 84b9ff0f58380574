/*
 * Tests the locks and extras around a disk: editing a stored PIN and self-destruct count in
 * OptionsActivity, the GEO lock and its range, buying the GPS extension through the billing
 * callback, the location listener that follows MainActivity's pause and resume, and the
 * notification shown while a disk is open. Fixes are fed through Robolectric's LocationManager
 * shadow. Stored locks are checked with readDataFile after resetStatics, so the test sees what was
 * written, not what is in memory.
 */
package com.garsania.alcrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.garsania.utils.InventoryUtils;
import com.garsania.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

public class LockTest extends AppTestBase {

    static ShadowLocationManager gps() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /** The GPS reports a fix here, then some simulated time passes. */
    static void fix(double latitude, double longitude) {
        gps().setLocationEnabled(true);
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps().simulateLocation(location);
        // Advancing the main looper lets the posted fix reach the registered listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    static ShadowNotificationManager notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Options opens with the ticks and picker value of the stored lock; OK with a new PIN rewrites
     * it, keeps the count of 5, and that PIN then opens the disk.
     */
    @Test
    public void settingsShowTheStoredLockAndOkWritesTheNewOne() throws Exception {
        MainActivity main = launch();
        MainActivity.mediaSecurityScheme = "PIN";
        MainActivity.pinCode = "1234";
        MainActivity.cntrToDestroy = 5;
        // Writes the lock straight from the statics, then relaunches with a disk folder so the
        // disk starts open.
        main.writeDataFile();
        storage("alcrypt.disk0").mkdirs();
        main = launch();

        OptionsActivity options = options(main, R.id.ImBtnSettings);
        assertTrue(((CheckBox) options.findViewById(R.id.CheckBoxPIN)).isChecked());
        assertTrue(((CheckBox) options.findViewById(R.id.CheckBoxDestroy)).isChecked());
        assertFalse(((CheckBox) options.findViewById(R.id.CheckBoxGeo)).isChecked());
        assertEquals(5, ((NumberPicker) options.findViewById(R.id.numberPicker5)).getValue());
        ok(main, options, "4321");

        resetStatics();
        MainActivity.readDataFile();
        assertEquals("4321", MainActivity.pinCode);
        assertEquals(5, MainActivity.cntrToDestroy);

        // The disk holds no files, so the fab closes it without an unmount task.
        main.findViewById(R.id.fab).performClick();
        typePin(main, "4321");
        finish(main.taskMount);
        assertTrue(shown(main, R.id.imageViewFolder));
    }

    /**
     * Ticking PIN, Destroy, then PIN off and on leaves a count of 0: unticking PIN drops
     * self-destruct, and ticking it again does not restore it.
     */
    @Test
    public void untickingPinClearsSelfDestructForGood() {
        MainActivity main = launch();
        createDisk(main, "1234", R.id.CheckBoxPIN, R.id.CheckBoxDestroy, R.id.CheckBoxPIN, R.id.CheckBoxPIN);
        MainActivity.readDataFile();
        assertEquals(0, MainActivity.cntrToDestroy);
    }

    /**
     * GEO stores the fix as latitude|longitude with a default range of 50, and the disk opens
     * there without a keypad. After closing, with no fix the open asks for GPS; 0.01 degrees of
     * latitude away, about 1.1 km, it is denied and stays closed.
     */
    @Test
    public void geoLockOpensOnlyInsideItsRange() throws Exception {
        InventoryUtils.hasGPS = true;
        MainActivity main = launch();
        fix(48.8566, 2.3522);
        createDisk(main, null, R.id.CheckBoxGeo);
        MainActivity.readDataFile();
        assertEquals("GEO", MainActivity.mediaSecurityScheme);
        assertEquals("48.8566|2.3522", MainActivity.requestedLocation);
        assertEquals("50", MainActivity.requestedLocationRange);

        main.findViewById(R.id.imageView).performClick();
        finish(main.taskMount);
        assertTrue(shown(main, R.id.imageViewFolder));

        main.findViewById(R.id.fab).performClick();
        // Closing cleared the current location, so a new fix is needed before the next open.
        assertNull(Utils.currentLocation);
        main.findViewById(R.id.imageView).performClick();
        assertEquals(main.getString(R.string.getgps), ShadowToast.getTextOfLatestToast());

        fix(48.8666, 2.3522);
        main.findViewById(R.id.imageView).performClick();
        assertEquals(main.getString(R.string.denied), ShadowToast.getTextOfLatestToast());
        assertFalse(storage("alcrypt.disk0").exists());
        assertTrue(shown(main, R.id.imageView));
    }

    /**
     * With both locks the scheme is PIN|GEO; the default 50 m shows as 164 feet (50 × 3.28084
     * rounded), and seek bar step 5 stores a range of 300.
     */
    @Test
    public void pinAndGeoLockStoresTheChosenRangeAndAsksThePin() throws Exception {
        InventoryUtils.hasGPS = true;
        MainActivity main = launch();
        fix(48.8566, 2.3522);
        OptionsActivity options = options(main, R.id.ImBtnCreate);
        options.findViewById(R.id.CheckBoxPIN).performClick();
        options.findViewById(R.id.CheckBoxGeo).performClick();
        TextView distance = options.findViewById(R.id.textViewDistance);
        assertEquals("50.0 mètres\n164 feet", distance.getText().toString());
        ((SeekBar) options.findViewById(R.id.seekBar)).setProgress(5);
        ok(main, options, "1234");
        MainActivity.readDataFile();
        assertEquals("PIN|GEO", MainActivity.mediaSecurityScheme);
        assertEquals("48.8566|2.3522", MainActivity.requestedLocation);
        assertEquals("300", MainActivity.requestedLocationRange);

        typePin(main, "1234");
        finish(main.taskMount);
        assertTrue(shown(main, R.id.imageViewFolder));
    }

    /**
     * Ticking GEO without the extension ends Options with a purchaseGPS request and grants
     * nothing; only a completed purchase through onPurchasesUpdated sets hasGPS, acknowledges it
     * and shows the congratulation.
     */
    @Test
    public void geoWithoutTheExtensionAsksToBuyAndOnlyAPurchaseGrantsIt() throws Exception {
        MainActivity main = launch();
        OptionsActivity options = options(main, R.id.ImBtnCreate);
        options.findViewById(R.id.CheckBoxGeo).performClick();
        assertTrue(options.isFinishing());
        assertTrue(shadowOf(options).getResultIntent().hasExtra("purchaseGPS"));
        answer(main, options);
        assertFalse(InventoryUtils.hasGPS);
        assertFalse(storage("alcrypt/data").exists());
        main = launch();
        assertFalse(InventoryUtils.hasGPS);

        BillingClient client = mock(BillingClient.class);
        main.billingClient = client;
        // purchaseState 0 with acknowledged false, so an acknowledgement call is expected.
        Purchase purchase = new Purchase("{\"purchaseState\":0,\"purchaseToken\":\"token\",\"acknowledged\":false}", "");
        main.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase));
        assertTrue(InventoryUtils.hasGPS);
        verify(client).acknowledgePurchase(any(), any());
        Dialog confirmation = ShadowDialog.getLatestDialog();
        assertTrue(confirmation.isShowing());
        assertEquals(main.getString(R.string.congratulations_purchase),
                ((TextView) confirmation.findViewById(android.R.id.message)).getText().toString());
        // Clearing the flag and relaunching shows the grant was stored, not just held in memory.
        InventoryUtils.hasGPS = false;
        launch();
        assertTrue(InventoryUtils.hasGPS);
    }

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * ITEM_ALREADY_OWNED grants the extension even with a null purchase list, and the grant
     * survives a relaunch.
     */
    @Test
    public void alreadyOwnedGrantsTheExtension() {
        MainActivity main = launch();
        main.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        InventoryUtils.hasGPS = false;
        launch();
        assertTrue(InventoryUtils.hasGPS);
    }

    /**
     * MainActivity is itself the location listener: a fix sets Utils.currentLocation and shows
     * imLocation, disabling the provider hides it, and pause and resume remove and re-add the
     * listener.
     */
    @Test
    public void locationFixShowsTheIconAndDisablingGpsHidesIt() {
        MainActivity main = launch();
        assertTrue(gps().getLocationUpdateListeners().contains(main));
        fix(43.6, 1.44);
        assertEquals(43.6, Utils.currentLocation.getLatitude(), 1e-9);
        assertTrue(shown(main, R.id.imLocation));

        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        assertFalse(shown(main, R.id.imLocation));

        controller.pause();
        assertFalse(gps().getLocationUpdateListeners().contains(main));
        controller.resume();
        assertTrue(gps().getLocationUpdateListeners().contains(main));
    }

    /**
     * The notification is present while the disk is open, goes when it closes, returns when it
     * opens again, and stays gone after a delete, even across pause and resume.
     */
    @Test
    public void anOpenDiskShowsTheNotificationUntilClosedOrDeleted() throws Exception {
        MainActivity main = openDisk(null);
        controller.pause().resume();
        assertNotNull(notifications().getNotification(MainActivity.notificationId));
        // The disk holds no files, so it closes at once and the notification can be checked right
        // after the tap.
        main.findViewById(R.id.fab).performClick();
        assertNull(notifications().getNotification(MainActivity.notificationId));

        main.findViewById(R.id.imageView).performClick();
        finish(main.taskMount);
        assertNotNull(notifications().getNotification(MainActivity.notificationId));

        main.findViewById(R.id.ImBtnDelete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(notifications().getNotification(MainActivity.notificationId));
        controller.pause().resume();
        assertNull(notifications().getNotification(MainActivity.notificationId));
    }
}
