/*
 * Keeps one protected folder ("disk0") and its security settings: the scheme, PIN, location,
 * range, retry limit and failure count. These are stored as JSON in an encrypted data file under
 * external storage, and the decrypted folder is opened (mounted) or closed (unmounted) by
 * background tasks. A tap on the closed folder runs startMountProcess, which reads the data file
 * into static fields and checks the location and/or a PIN (via KeyPadActivity and
 * onActivityResult) before mountDisk. Settings returned by OptionsActivity overwrite those static
 * fields and are saved by writeDataFile. The started flag blocks overlapping tasks until
 * stopProgress clears it, while GPS fixes and a billing client for a location extension run
 * alongside.
 */
package com.garsania.alcrypt;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.garsania.utils.InventoryUtils;
import com.garsania.utils.Utils;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own purchase listener and GPS location listener, so both the billing client and the
 * location manager call back into this instance.
 */
public class MainActivity
        extends AppCompatActivity
        implements PurchasesUpdatedListener, LocationListener {

    /**
     * Tapping it closes the disk through startUnmountProcess; it is only visible in the mounted
     * state.
     */
    private FloatingActionButton fab;
    /**
     * Shown only when a data file exists and the disk is closed; tapping it starts the mount
     * checks.
     */
    ImageView imFolder;
    /**
     * Shown in the mounted state; tapping it browses the decrypted folder, or starts mounting if
     * isMounted is false.
     */
    ImageView imFolderOpen;
    ImageView imBtnSettings;
    /**
     * Hidden on every resume and when the provider is disabled; shown again by each new fix in
     * onLocationChanged.
     */
    ImageView imLocation;
    ImageView btnDelete, btnNewDisk;

    /**
     * Kept as fields so stopProgress can cancel whichever task is still running.
     */
    ProgressTaskMount taskMount;
    ProgressTaskUnmount taskUnmount;
    ProgressBar prgs;

    /**
     * The same id is used to create the channel and to build the notification, so the notification
     * lands in that channel on API 26 and later.
     */
    private String CHANNEL_ID = "com.garsania.ANDROID";
    private String ACTION_SNOOZE = "ACTION_SNOOZE";
    /**
     * Fixed id, so cancelNotification removes exactly the notification that showNotificationIcon
     * posted.
     */
    public static final int notificationId = 1968593;

    /**
     * Only a starting value: setupKeys replaces it in loadData and always leaves it exactly 32
     * characters long, which getConsolidatedCode relies on when it pads short codes.
     */
    static String keyCodeForFiles = "1e4c70cfd9a0febc968345a6f7cd0a43"; //limited to 32 chars
    /**
     * Encrypts and decrypts the data file. After setupKeys it is the reverse of keyCodeForFiles,
     * so readDataFile (static) must run after setupKeys, or it uses this initial value.
     */
    static String keyCodeForAppData = "a269c3b4a9f60ed05d785a2cbe61b40e";

    /**
     * These settings are static, so the static readDataFile can fill them and they outlive any
     * single instance of this activity in the process.
     */
    static String mediaSecurityScheme = "";
    static String pinCode = "";
    /**
     * Stored as "latitude|longitude"; startMountProcess splits it at the first '|'.
     */
    static String requestedLocation = "";
    /**
     * Distance in metres, kept as text and parsed with Integer.parseInt when compared to the
     * result of Location.distanceBetween.
     */
    static String requestedLocationRange = "100";
    /**
     * Zero disables the wipe, because wrong PINs are only counted when this is greater than zero.
     */
    static int cntrToDestroy = 0; //how many times we should try unsuccessfully before we delete the disk
    static int currentCntrFailures = 0; //how many times we have tried unsuccessfully

    /**
     * Set before a mount or unmount task starts and cleared only by stopProgress; while true, both
     * start methods do nothing.
     */
    boolean started = false;
    /**
     * When true, a GEO scheme with a stored location mounts at once and skips both the distance
     * check and the PIN.
     */
    private boolean bypassGeo = false;

    /**
     * Both request codes are matched together with RESULT_OK in onActivityResult to tell options
     * results from keypad results.
     */
    static final int EXTRA_OPTIONS_REQUEST_CODE = 101;
    static final int KEYPAD_VERIF = 425;

    /**
     * Obtained in onCreate; requestUpdate and stopListener do nothing while it is null.
     */
    private static LocationManager locationManager;

    /**
     * Set by requestGPSPermission when the permission is already held, or by the permission
     * result; it decides whether onResume registers for updates or asks again.
     */
    private boolean isGPSpermitted = false;

    /**
     * Re-posts the ongoing notification while the disk is open. It hides the location icon until a
     * fresh fix arrives, then pairs with onPause by registering for updates again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isMounted) {
            showNotificationIcon();
        }
        imLocation.setVisibility(View.INVISIBLE);
        Log.d("onResume", "gps perm=" + isGPSpermitted);
        if (isGPSpermitted) {
            requestUpdate();
        } else {
            requestGPSPermission();
        }
    }

    /**
     * Asks the GPS provider for updates every 1 ms and every 1 m of movement, delivered to
     * onLocationChanged. A SecurityException from a revoked permission is only printed.
     */
    private void requestUpdate() {
        if (locationManager != null) {
            try {
                Log.d("requestUpdate", "requestLocationUpdates");
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, this);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the updates before the pause, so no fixes arrive while the activity is in the
     * background.
     */
    @Override
    protected void onPause() {
        stopListener();
        super.onPause();
    }

    public void stopListener() {
        if (locationManager != null) {
            Log.d("stopListener", "stopping");
            locationManager.removeUpdates(this);
        }
    }

    private static final int PERMISSION_REQUEST_STORAGE = 1;
    private static final int PERMISSION_REQUEST_GPS = 2;

    /**
     * Asks for storage access only; the answer is handled under PERMISSION_REQUEST_STORAGE in
     * onRequestPermissionsResult.
     */
    private void requestPermission() {
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSION_REQUEST_STORAGE);
    }

    /**
     * Either sets isGPSpermitted at once or starts an asynchronous request whose answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestGPSPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            Log.d("requestGPSPermission", "need to request explicitely");
            // Permission is not granted: request it
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_GPS);
        } else {
            //we have the required permission -> set the class variable to allow GPS functionality
            Log.d("requestGPSPermission", "GPS permission is OK");
            isGPSpermitted = true;
        }
    }

    /**
     * Answers to both permission requests arrive here, told apart by requestCode; only a grant in
     * the first slot of grantResults counts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On API 23 and later this is the only path into loadData. If storage is
                    // denied, the screen keeps the all-hidden state set by hideViews in onCreate.
                    loadData(); //re-read data

                } else {
                    Toast.makeText(this, "permissions not granted", Toast.LENGTH_LONG).show();
                }
                // Returns so the storage case does not fall through into the GPS case.
                return;
            }
            case PERMISSION_REQUEST_GPS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isGPSpermitted = true;
                    // Registers for updates now, so a fix can arrive without waiting for the next
                    // onResume.
                    requestUpdate(); //get currentLocation

                } else {
                    Toast.makeText(this, "GPS permission not granted", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Binds the views and their click handlers and hides everything. Data is loaded at once only
     * below API 23; otherwise it waits for the storage permission. It then loads the inventory,
     * asks for GPS and connects billing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prgs = findViewById(R.id.progress);
        btnNewDisk = findViewById(R.id.ImBtnCreate);
        btnDelete = findViewById(R.id.ImBtnDelete);
        imFolder = findViewById(R.id.imageView);
        imFolderOpen = findViewById(R.id.imageViewFolder);
        imBtnSettings = findViewById(R.id.ImBtnSettings);
        fab = findViewById(R.id.fab);
        imLocation = findViewById(R.id.imLocation);
        imLocation.setVisibility(View.INVISIBLE);

        //Location
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        //close disk button
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the disk; ignored while a task is running (started).
                startUnmountProcess();
            }
        });

        //open folder button
        imFolderOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While mounted, opens FileExplorer on the decrypted folder, whose result comes
                // back under REQ_CODE_FILE_EXPLORER; otherwise it goes through the same checks as
                // the closed-folder icon.
                if (isMounted) {
                    Intent intent = new Intent(MainActivity.this, FileExplorer.class);
                    intent.putExtra("folder", "alcrypt.disk0");
                    startActivityForResult(intent, REQ_CODE_FILE_EXPLORER);
                } else {
                    //trigger the pin code process
                    startMountProcess();
                }
            }
        });

        //open existing disk => click on the encrypted folder icon
        imFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //trigger the pin code process
                startMountProcess();
            }
        });

        //click on the settings button
        imBtnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both settings and new-disk open the same screen with the same request code, so
                // onActivityResult treats their results alike and writes the data file.
                Intent intent = new Intent(MainActivity.this, OptionsActivity.class);
                startActivityForResult(intent, EXTRA_OPTIONS_REQUEST_CODE);
            }
        });

        //click on the new disk button
        btnNewDisk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, OptionsActivity.class);
                startActivityForResult(intent, EXTRA_OPTIONS_REQUEST_CODE);
            }
        });

        //delete button = dispose of the disk
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(getString(R.string.deletedisk))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            // Deleting first removes the decrypted folder, which lies outside the
                            // "alcrypt" directory. deleteArchive then removes that directory and
                            // resets the screen.
                            public void onClick(DialogInterface dialog, int which) {
                                //make sure the decrypted folder is erased as well
                                File fDecrypted = new File(Environment.getExternalStorageDirectory(), "alcrypt.disk0");
                                if (fDecrypted.exists()) {
                                    Utils.recursiveDelete(fDecrypted);
                                }
                                deleteArchive();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        });

        // The progress bar stays hidden until a task runs; stopProgress hides it again.
        prgs.setVisibility(View.GONE);
        //Finds and hides the fab
        hideViews();

        // From API 23 storage access is a runtime permission, so loading waits for the grant;
        // older versions load straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermission();
        } else {
            //in versions below marshmallow there is no permission to request
            //make sure the createfirstdisk is shown
            btnNewDisk.setVisibility(View.VISIBLE);
            loadData();
        }

        //load inventory
        InventoryUtils.loadInventorySettings(this);

        //request gps permissions and get currentLocation
        requestGPSPermission();

        //setup billing client
        setupBillingClient();
    }

    /**
     * Derives the keys, then picks the screen state from two files. For example, "alcrypt/data"
     * plus the "alcrypt.disk0" folder gives the mounted state, data without the folder gives the
     * closed state, and no data file shows only the create button.
     */
    private void loadData() {

        //setup keys based on the device id
        setupKeys();

        //hide fab initially
        fab.setVisibility(View.GONE);
        //Dir Location
        File alcryptDir = new File(Environment.getExternalStorageDirectory(), "alcrypt");
        //create directories if need be
        alcryptDir.mkdirs();
        File dataFile = new File(alcryptDir, "data");
        //check if data file exists already
        if (dataFile.exists()) {
            //hide create first disk button
            btnNewDisk.setVisibility(View.GONE);
            imFolder.setVisibility(View.VISIBLE);
            // The existence of the decrypted folder alone is taken to mean the disk is open.
            File d = new File(Environment.getExternalStorageDirectory(), "alcrypt.disk0");
            if (d.exists()) {
                showMountedState();
            } else {
                showUnmountedState();
            }
        } else {
            //hide all views except the "create first disk" option
            hideViews();
            imFolder.setVisibility(View.GONE);
            btnNewDisk.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds both keys from the device id. For example, the id "ab-12" becomes "ab-12" + "21-ba",
     * and removing the dashes gives "ab1221ba" (8 chars). Doubling gives 16 and then 32 chars,
     * which are kept, and the app-data key is that string reversed. An empty id, or any exception
     * such as a null id reaching StringBuilder, falls back to the fixed 32-character key.
     */
    private void setupKeys() {
        //both keys are derived from the device id; the fixed key is used when it is unavailable
        String default_key = new StringBuilder("968345a6f7cd0a43").reverse().toString();
        try {
            String phoneId = Identity.getDeviceId(this);
            //just additional security
            phoneId = phoneId + new StringBuilder(phoneId).reverse();
            if (phoneId.length() > 0) {
                phoneId = phoneId.replace("-", "");
                keyCodeForFiles = phoneId;
            } else {
                keyCodeForFiles = "1e4c70cfd9a0febc" + default_key;
            }
        } catch (Exception e) {
            keyCodeForFiles = "1e4c70cfd9a0febc" + default_key;
            e.printStackTrace();
        }
        // Doubles the key until it has at least 32 characters, so the substring below cannot go
        // out of range.
        while (keyCodeForFiles.length() < 32) {
            keyCodeForFiles += keyCodeForFiles;
        }
        keyCodeForFiles = keyCodeForFiles.substring(0, 32);
        // The two keys differ only in order, so the data file and the disk files use different
        // keys from the same source.
        keyCodeForAppData =  new StringBuilder(keyCodeForFiles).reverse().toString();
    }

    //
    //DATA FILE MANAGEMENT
    //
    void deleteArchive() {

        //Dir Location
        File f = new File(Environment.getExternalStorageDirectory(), "alcrypt");

        Utils.recursiveDelete(f);

        //reset failure counter
        currentCntrFailures = 0;
        isMounted = false;

        //hide views
        hideViews();
        imFolder.setVisibility(View.GONE);
        //Show new disk button
        btnNewDisk.setVisibility(View.VISIBLE);

        // Clears the ongoing notification, which cannot be swiped away.
        cancelNotification();
    }

    /**
     * Generates a DataSet as a file, encrypted to keep user choice secret
     */
    void writeDataFile() {
        try {
            //Dir Location
            File f = new File(Environment.getExternalStorageDirectory(), "alcrypt");
            //create directories if need be
            f.mkdirs();
            File mainDataFile = new File(f, "data");
            //check if data file exists already
            if (mainDataFile.exists()) {
                mainDataFile.delete();
            }
            //write file
            if (!mainDataFile.exists()) {
                String disk = "disk0";
                //the clear content goes to this app's own temporary folder, not to shared storage
                File clearFile = File.createTempFile("data", ".cl");
                String s = "{\"rnd\":\"" + Utils.getRandomString(16) + "\",\"disk\":\"" + disk + "\", \"sec\":\"" + mediaSecurityScheme
                        + "\",\"code\":\"" + pinCode + "\",\"loc\":\"" + requestedLocation + "\",\"locrange\":\"" + requestedLocationRange
                        + "\",\"max\":\"" + cntrToDestroy + "\",\"current\":\"" + currentCntrFailures + "\"}";
                // The finally block removes the clear JSON even when writing or encryption throws.
                try {
                    //write clear content before encryption
                    Utils.putFileContents(clearFile, s);
                    //code
                    Utils.encryptFile(clearFile.getAbsolutePath(), mainDataFile.getAbsolutePath(), keyCodeForAppData);
                } finally {
                    //delete clear file
                    clearFile.delete();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("WriteDataFile", ex.getLocalizedMessage());
        }
    }

    /**
     * Hides every action view; imLocation and the progress bar are handled elsewhere.
     */
    void hideViews() {
        fab.setVisibility(View.GONE);
        imFolder.setVisibility(View.GONE);
        btnNewDisk.setVisibility(View.GONE);
        imFolderOpen.setVisibility(View.GONE);
        btnDelete.setVisibility(View.GONE);
        imBtnSettings.setVisibility(View.GONE);
    }

    /**
     * Sets isMounted, which onResume uses to re-post the notification and the open-folder click
     * uses to choose browse or mount.
     */
    void showMountedState() {
        isMounted = true;
        imFolder.setVisibility(View.GONE);
        imFolderOpen.setVisibility(View.VISIBLE);
        //show fab
        fab.setVisibility(View.VISIBLE);
        //show btnDelete
        btnDelete.setVisibility(View.VISIBLE);
        //options
        imBtnSettings.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the PIN, scheme and location in memory only. They stay in the data file and are
     * reloaded by readDataFile at the next mount, while the range and counters keep their values.
     */
    void showUnmountedState() {
        isMounted = false;
        imFolderOpen.setVisibility(View.GONE);
        fab.setVisibility(View.GONE);
        btnDelete.setVisibility(View.GONE);
        imBtnSettings.setVisibility(View.GONE);
        //reset password and security scheme if needed
        pinCode = "";
        mediaSecurityScheme = "";
        requestedLocation = "";

        imFolder.setVisibility(View.VISIBLE);
        cancelNotification();
    }

    //display Notification in status bar if disk is open
    void showNotificationIcon() {
        // Create an explicit intent for an Activity in your app
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID,name, importance);
            mChannel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManagerCh = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManagerCh.createNotificationChannel(mChannel);
        }

        Intent snoozeIntent = new Intent(this, MainActivity.class);
        snoozeIntent.setAction(ACTION_SNOOZE);
        snoozeIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent.getBroadcast(this, 0, snoozeIntent, 0);

        Notification notif = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle("ALCrypt Drive Open")
                .setContentText(getString(R.string.notifopentext))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                // Set the intent that will fire when the user taps the notification
                .setContentIntent(pendingIntent)
                .build();

        // FLAG_NO_CLEAR keeps "clear all" from removing it; only cancelNotification does.
        notif.flags |= Notification.FLAG_NO_CLEAR;
        notificationManager.notify(notificationId, notif);
    }

    /**
     * Exceptions are printed and ignored, so closing or deleting the disk continues even if
     * cancelling fails.
     */
    private void cancelNotification() {
        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.cancel(notificationId);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    //mount disk
    private void mountDisk(){
        try {
            //Dir Location
            File fDecrypted = new File(Environment.getExternalStorageDirectory(), "alcrypt.disk0");
            //create directories if need be
            if (!fDecrypted.exists()) {
                fDecrypted.mkdirs();
            }

            //launch background task
            started = true;
            taskMount = new ProgressTaskMount(MainActivity.this); //connect progress updater
            taskMount.execute();
        } catch (Exception ex1) {

        }
    }

    // Reads the encrypted data file and restores the stored security settings; false when it
    // exists but cannot be read
    static boolean readDataFile() {
        //Dir Location
        File alcryptDir = new File(Environment.getExternalStorageDirectory(), "alcrypt");
        if (alcryptDir.exists()) {
            //check if data file exists already
            File mainDataFile = new File(alcryptDir, "data");
            if (mainDataFile.exists()) {
                File clearFile = null;
                try {
                    //code
                    clearFile = File.createTempFile("data", ".cl");
                    Utils.decryptFile(mainDataFile.getAbsolutePath(), clearFile.getAbsolutePath(), keyCodeForAppData);
                    String jsonString = Utils.getFileContents(clearFile);
                    //delete as we have loaded the content in variable
                    clearFile.delete();
                    //create json object from string in order to automatically decode
                    JSONObject obj = new JSONObject(jsonString);
                    //set values
                    String v = obj.getString("sec");
                    // The text "null", written for a null field by writeDataFile, keeps the
                    // current value. For example, "code":"null" leaves pinCode as it was.
                    if (!v.equals("null")) {
                        mediaSecurityScheme = v;
                    }
                    v = obj.getString("code");
                    if (!v.equals("null")) {
                        pinCode = v;
                    }
                    v = obj.getString("loc");
                    if (!v.equals("null")) {
                        requestedLocation = v;
                    }
                    v = obj.getString("locrange");
                    if (!v.equals("null")) {
                        requestedLocationRange = v;
                    }
                    v = obj.getString("max");
                    if (v != null) {
                        cntrToDestroy = Integer.parseInt(v);
                    }
                    v = obj.getString("current");
                    if (v != null) {
                        currentCntrFailures = Integer.parseInt(v);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Removes the clear copy on the error path too, since the delete after reading
                    // is skipped when decryption or reading throws.
                    if (clearFile != null) clearFile.delete();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Does nothing while a task runs, and reads the settings fresh each time. With an empty scheme
     * it mounts directly. A GEO scheme with a stored location must pass a distance check first and
     * then a PIN if "PIN" is present. Otherwise a scheme containing "PIN" opens the keypad, and a
     * scheme like "GEO" with an empty location and no "PIN" reaches no branch, so the disk stays
     * closed.
     */
    public void startMountProcess(){
        //read new data file
        if (!started) {
            //a data file that cannot be read keeps the disk closed
            if (!readDataFile()) return;
            if (mediaSecurityScheme.length() == 0) {
                //just mount disk
                mountDisk();
            } else {
                //there is a security scheme
                if (mediaSecurityScheme.contains("GEO")
                        && (requestedLocation.length() > 0) ) {
                    // Needs a fix from onLocationChanged, and startUnmountProcess clears it, so
                    // each new mount after closing waits for a new fix.
                    if ((Utils.currentLocation != null) || bypassGeo) {
                        if (bypassGeo) {
                            //just mount disk
                            mountDisk();
                        } else {
                            float[] distance = new float[3];
                            // Splits "lat|lon" at the first '|'; for example "48.85|2.35" gives
                            // 48.85 and 2.35.
                            double centerLatitude = Double.parseDouble(requestedLocation.substring(0, requestedLocation.indexOf("|")));
                            double centerLongitude = Double.parseDouble(requestedLocation.substring(requestedLocation.indexOf("|") + 1));
                            Location.distanceBetween(centerLatitude, centerLongitude,
                                    Utils.currentLocation.getLatitude(), Utils.currentLocation.getLongitude(), distance);
                            // distance[0] is in metres. With range "100", a fix 80 m away passes
                            // and one 120 m away shows the denied message.
                            if (distance[0] <= Integer.parseInt(requestedLocationRange)) {
                                //authorised to open
                                if (mediaSecurityScheme.contains("PIN")) {
                                    //need PIN code
                                    Intent i = new Intent(MainActivity.this, KeyPadActivity.class);
                                    // The entered code comes back in onActivityResult under
                                    // KEYPAD_VERIF, where it is compared and counted.
                                    startActivityForResult(i, KEYPAD_VERIF);
                                } else {
                                    //no PIN code required => mount disk
                                    mountDisk();
                                }
                            } else {
                                //not in the good area
                                Toast.makeText(MainActivity.this, getString(R.string.denied), Toast.LENGTH_SHORT).show();
                                Log.d("startMountProcess", "distance=" + distance[0]);
                            }
                        }
                    } else {
                        //no location available yet
                        Toast.makeText(MainActivity.this, getString(R.string.getgps), Toast.LENGTH_SHORT).show();
                    }
                } else if (mediaSecurityScheme.contains("PIN")) {
                    //need PIN code
                    Intent i = new Intent(MainActivity.this, KeyPadActivity.class);
                    startActivityForResult(i, KEYPAD_VERIF);
                }
            }
        }
    }

    //
    // UNMOUNT FUNCTIONALITY
    //
    public void startUnmountProcess() {
        if (!started) {
            Utils.currentLocation = null; //reset location in order to force auth when necessary
            //check archive and manifest are not there and kill them if they are
            File fDecryptedCntr = new File(Environment.getExternalStorageDirectory(), "alcrypt.disk0");
            if (fDecryptedCntr.exists()) {
                File f = new File(Environment.getExternalStorageDirectory(), "alcrypt");
                f.mkdirs();
                File encryptedManifest = new File(f, "disk0" + ".manifest");
                if (encryptedManifest.exists()) {
                    encryptedManifest.delete();
                }
                File encryptedArchive = new File(f, "disk0" + ".archive");
                if (encryptedArchive.exists()) {
                    encryptedArchive.delete();
                }
                //launch background task if there is a need
                File[] toEncrypt = fDecryptedCntr.listFiles();
                if (toEncrypt.length > 0) {
                    started = true;
                    taskUnmount = new ProgressTaskUnmount(MainActivity.this); //connect progress updater
                    taskUnmount.execute();
                } else {
                    //no need to run process - empty
                    fDecryptedCntr.delete();
                    showUnmountedState();
                }
            }
        }
    }

    /**
     * Empties and hides the progress bar, clears started so new mount or unmount requests are
     * accepted, and cancels (interrupting) any task still referenced.
     */
    public void stopProgress() {
        prgs.setMax(0);
        prgs.setVisibility(View.GONE);
        started = false; //authorise new mounting / unmounting processes
        if (taskMount != null) {
            taskMount.cancel(true);
        }
        if (taskUnmount != null) {
            taskUnmount.cancel(true);
        }
    }

    /**
     * Forces a code to exactly 32 characters. For example, "1234" gets keyCodeForFiles characters
     * 4 to 31 appended (28 chars), a 40-character code keeps its first 32, and a 32-character code
     * is returned unchanged.
     */
    String getConsolidatedCode(String code) {
        if (code.length() > 32) {
            code = code.substring(0, 32);
        } else if (code.length() < 32) {
            //complete using global password code
            code += keyCodeForFiles.substring(code.length(), 32);
        }
        return code;
    }

    public static final int REQ_CODE_FILE_EXPLORER = 4;

    /**
     * Results without an Intent are ignored. Any exception, such as a missing extra or a
     * non-numeric retry value, is only logged, and fields already assigned in this call keep their
     * new values.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data == null) {
            return;
        }

        try {
            if (requestCode == EXTRA_OPTIONS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                // The options screen can ask for the location extension purchase instead of
                // returning settings.
                if (data.hasExtra("purchaseGPS")) {
                    buyGPSExtension();

                } else {
                    String mode = data.getStringExtra("mode");
                    String code = data.getStringExtra("code");
                    String loc = data.getStringExtra("loc");
                    String locRange = data.getStringExtra("locrange");
                    String retry = data.getStringExtra("retry");

                    mediaSecurityScheme = mode;
                    pinCode = code;
                    // A location is kept only for a GEO mode with a non-empty value; otherwise it
                    // is cleared, while the range keeps its previous value.
                    if (mode.contains("GEO") && (loc.length() > 0)) {
                        requestedLocation = loc;
                        requestedLocationRange = locRange;
                    } else {
                        requestedLocation = "";
                    }
                    cntrToDestroy = Integer.parseInt(retry);
                    currentCntrFailures = 0;
                    // Saves before showUnmountedState below clears the PIN, scheme and location in
                    // memory, so readDataFile restores them at the next mount.
                    writeDataFile();

                    File d = new File(Environment.getExternalStorageDirectory(), "alcrypt.disk0");
                    // Applies only when the disk is closed: for a first disk this swaps the create
                    // button for the closed folder, while an open disk stays as shown.
                    if (!d.exists()) {
                        //hide btnNewDisk
                        btnNewDisk.setVisibility(View.GONE);
                        showUnmountedState();
                    }

                    Log.d("onActivityResult", "PIN updated");
                }
            } else if (requestCode == KEYPAD_VERIF && resultCode == Activity.RESULT_OK) {
                // An empty code does nothing. A match resets the counter (saving only if it was
                // non-zero) and mounts. With cntrToDestroy 3, the first two wrong codes are
                // counted and saved, and the third deletes the archive. When cntrToDestroy is 0,
                // wrong codes are neither counted nor saved.
                String code = data.getStringExtra("code");
                if (code.length() > 0) {
                    Log.d("onActivityResult", "Code entered");
                    if (pinCode.equals(code)) {
                        //mount disk
                        if (currentCntrFailures != 0) { //avoid unnecessary writes
                            currentCntrFailures = 0;
                            writeDataFile();
                        }
                        mountDisk();

                    } else if (cntrToDestroy > 0) {
                        currentCntrFailures++;
                        if (currentCntrFailures >= cntrToDestroy) {
                            deleteArchive();
                            currentCntrFailures = 0;
                            Toast.makeText(getApplicationContext(), "The secure disk has been deleted for security reason", Toast.LENGTH_LONG).show();

                        } else {
                            writeDataFile();
                        }
                    }
                }
            } else if (requestCode == REQ_CODE_FILE_EXPLORER && resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("text")) {
                    data.getStringExtra("text");
                }
            }
        } catch (Exception ex) {
            Log.e("onActivityResult", ex.getLocalizedMessage());
        }
    }

    //
    // BILLING CLIENT
    //
    public BillingClient billingClient;

    /**
     * Connects the billing client with pending purchases enabled and this activity as the purchase
     * listener. Product details are loaded only after a successful setup, and a disconnect is only
     * logged.
     */
    private void setupBillingClient() {
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("billingClient", "Setup Billing Done");
                    // The billing client is ready. You can query purchases here.
                    loadAllSKUs();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e("billingClient", "Setup Billing KO");
            }
        });
    }

    /**
     * In order to make purchases, you first need to define the items available for purchase in your app.
     * Use the Google Play Console to define in-app products.
     *
     */
    private void loadAllSKUs() {
        // The single product id; buyGPSExtension matches the same text.
        String gpsExtension = "com.garsania.gpsreceiver";

        List<String> skuList = new ArrayList<>();
        skuList.add(gpsExtension);

        if (billingClient.isReady()) {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType(BillingClient.SkuType.INAPP)
                    .build();
            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    //process result
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        // The whole list is kept for buyGPSExtension; the loop below only logs the
                        // price of the matching product.
                        MainActivity.this.skuDetailsList = skuDetailsList;
                        for (SkuDetails skuDetails : skuDetailsList) {

                            String sku = skuDetails.getSku();
                            String price = skuDetails.getPrice();
                            if (gpsExtension.equals(sku)) {
                                Log.d("Available SKU", sku + " = " + price);

                            }
                        }
                    }
                }

            });
        } else {
            Log.i("loadAllSKUs", "Billing Client not ready");
        }
    }

    public List<SkuDetails> skuDetailsList;

    /**
     * Launches the purchase flow for the GPS extension.
     */
    public void buyGPSExtension() {
        Log.d("buyItemNumberExtension", "skuDetailsList = " + skuDetailsList);
        if (skuDetailsList != null && skuDetailsList.size() > 0) {
            for (SkuDetails skuDetails : skuDetailsList) {
                if (skuDetails.getSku().equals("com.garsania.gpsreceiver")) {
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build();
                    billingClient.launchBillingFlow(this, flowParams);
                }
            }
        } else {
            Log.d("buyItemNumberExtension", "no item info available from the Play Store");
        }
    }

    /**
     * Already owning the item grants it directly because no purchase object comes with that code.
     * An OK code grants and acknowledges each purchase, and any other code, such as a user cancel,
     * changes nothing.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Log.d("onPurchasesUpdated", "purchases = " + purchases);

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            //we already own the item
            //grant entitlement to the user as there is no corresponding purchase object
            InventoryUtils.hasGPS = true;
            InventoryUtils.saveInventorySettings(this);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                acknowledgePurchase(purchase);
            }
        }
    }

    /**
     * Only the PURCHASED state grants the extension, so a pending purchase is left as is. The
     * grant and the dialog happen before acknowledging, and a purchase that is already
     * acknowledged is not sent again.
     */
    private void acknowledgePurchase(Purchase purchase) {
        Log.d("acknowledgePurchase", "purchase = " + purchase);
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            //grant the purchased item and inform the user
            InventoryUtils.hasGPS = true;
            InventoryUtils.saveInventorySettings(this);
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.purchase_confirmation)
                    .setMessage(R.string.congratulations_purchase)
                    .setPositiveButton(getResources()
                                    .getText(android.R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            }).show();

            if (!purchase.isAcknowledged()) {
                //if item is purchased and not acknowledged
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                        int responseCode = billingResult.getResponseCode();
                        billingResult.getDebugMessage();
                        Log.d("acknowledgePurchase", "ResponseCode = " + responseCode);

                    }
                });

            }
        }
    }

    /**
     * Set by showMountedState and cleared by showUnmountedState and deleteArchive.
     */
    private boolean isMounted = false;

    /**
     * Keeps the newest fix in Utils.currentLocation, which startMountProcess reads, and shows the
     * location icon.
     */
    @Override
    public void onLocationChanged(@NonNull Location location) {
        //store location for the mount process
        Utils.currentLocation = location;
        //update UI
        imLocation.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {

    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
        // Hides the icon, but the last fix stays stored and can still pass the distance check.
        imLocation.setVisibility(View.INVISIBLE);
    }
}
