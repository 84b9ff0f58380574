/*
 * Keeps one boolean flag, hasGPS, in a small JSON object stored in an app-private file, and reads
 * it back into the static field. loadInventorySettings reads the file through loadPrefFile. When
 * nothing can be read, it writes the current in-memory value so the file exists afterwards;
 * otherwise it parses the JSON and takes the flag. saveInventorySettings builds the object and
 * passes it to savePrefFile. The static field is the state that the load and save calls share.
 */
package com.garsania.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class InventoryUtils {
    public static final String ITEM_GPS = "com.garsania.gpsreceiver";

    public static boolean hasGPS = false;

    public static void loadInventorySettings(Context context) {
        try {
            String jsonString = loadPrefFile(context);
            if (jsonString != null) {
                JSONObject jsonObj = new JSONObject(jsonString);
                // optBoolean returns false when the key is missing or the value can't be read as a
                // boolean, so an older or partial file never throws here.
                hasGPS = jsonObj.optBoolean(ITEM_GPS, false);
            } else {
                saveInventorySettings(context);
            }
        } catch (JSONException ex) {
            // Malformed JSON is only printed, and hasGPS keeps whatever value it had before the
            // call.
            ex.printStackTrace();
        }
    }

    public static void saveInventorySettings(Context context) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put(ITEM_GPS, hasGPS);
            savePrefFile(context, jsonObj.toString());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public static boolean savePrefFile(Context context, String jsonData) {
        final String PREF_FILE_NAME = "alcryt.settings";
        try {
            // MODE_PRIVATE truncates any existing file, so each save fully replaces the previous
            // settings.
            FileOutputStream outputStream = context.openFileOutput(PREF_FILE_NAME, Context.MODE_PRIVATE);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
            outputStreamWriter.write(jsonData);
            outputStreamWriter.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String loadPrefFile(Context context) {
        final String PREF_FILE_NAME = "alcryt.settings";
        try {
            FileInputStream inputStream = context.openFileInput(PREF_FILE_NAME);
            final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            // Only the first line is read; this is enough because JSONObject.toString() produces
            // no line breaks. An empty file gives null, which load treats like a missing file.
            String line = bufferedReader.readLine();
            bufferedReader.close();
            return line;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
