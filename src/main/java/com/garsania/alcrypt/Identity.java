package com.garsania.alcrypt;

import android.content.Context;
import android.provider.Settings;

/**
 * The id of this device, from which MainActivity derives its keys: Settings.Secure.ANDROID_ID,
 * the same on every call and start. It is null where the device has none.
 */
public class Identity {
    /**
     * ANDROID_ID is read on every call, so a changed id takes effect at the next read with nothing
     * cached here.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
