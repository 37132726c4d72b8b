// Stand-in for the analytics SDK's settings: keeps what is set, sends nothing.
package com.umeng.analytics;

import android.content.Context;

public class AnalyticsConfig {
    static String appkey;
    static String channel;

    public static void setAppkey(Context context, String key) {
        appkey = key;
    }

    public static void setChannel(String name) {
        channel = name;
    }
}
