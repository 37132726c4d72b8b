package com.a.d.ab;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Analytics settings.
 */
public class AnalyticsSettings {

    /** The analytics app key, which the app does not hold. */
    public static final String APP_KEY = "";

    /** The channel that the manifest's UMENG_CHANNEL meta-data names. */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
