package com.zalnelor.chat_invisible;

import android.content.Context;

import com.zalnelor.chat_invisible.addons.Preferences;

public class Constants {
    /**
     * How long, in ms, a correct password is remembered: the "lockSettings" choice (1, 10000,
     * 20000 or 30000). A stored 0 counts as 10000, the choice SettingsActivity shows for it.
     */
    public static long getTimeLock(Context context) {
        long time = Preferences.getLong(context, "lockSettings");
        return time == 0 ? 10000 : time;
    }
}
