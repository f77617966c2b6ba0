/*
 * Stores a list of Dialog objects in Preferences as a flat set of keys, one set per list position,
 * and rebuilds the list from them. addItems writes the list length under cacheSize, then nine keys
 * per entry, each suffixed with the entry's index. getItems reads that length and the same
 * suffixed keys for indices 0 up to length minus one. Both methods must therefore keep identical
 * key names and field order. Writes are rate-limited through a cacheTime stamp.
 */
package com.zalnelor.chat_invisible.addons;

import android.content.Context;

import com.zalnelor.chat_invisible.model.Dialog;

import java.util.ArrayList;
import java.util.List;

public class CacheManager {
    public static void addItems(Context context, List<Dialog> dialogs) {
        // Writes happen at most once every 5 seconds. With cacheTime at 10000 and a call at 14000,
        // 14000 - 5000 = 9000 is not above 10000, so the whole list is dropped. The stamp is saved
        // before the items.
        if (System.currentTimeMillis() - 5000 > Preferences.getLong(context, "cacheTime")) {
            Preferences.saveLong(context, "cacheTime", System.currentTimeMillis());
            Preferences.saveInt(context, "cacheSize", dialogs.size());
            // Keys left over from an earlier, longer list stay stored but are never read, because
            // getItems stops at the new cacheSize.
            for (int i=0; i<dialogs.size(); i++) {
                Dialog dialog = dialogs.get(i);
                Preferences.saveLong(context, "cacheDate_"+i, dialog.getDate());
                Preferences.saveLong(context, "cacheUserId_"+i, dialog.getUserId());
                Preferences.saveString(context, "cacheTitle_"+i, dialog.getTitle());
                Preferences.saveString(context, "cacheFullTitle_"+i, dialog.getFullTitle());
                Preferences.saveString(context, "cacheBody_"+i, dialog.getBody());
                Preferences.saveInt(context, "cachePhoto_"+i, dialog.getPhoto());
                Preferences.saveInt(context, "cacheOnline_"+i, dialog.getOnline());
                Preferences.saveBool(context, "cacheOut_"+i, dialog.isOut());
                Preferences.saveBool(context, "cacheReadState_"+i, dialog.isReadState());
            }
        }
    }

    public static List<Dialog> getItems(Context context) {
        List<Dialog> dialogs = new ArrayList<>();
        // The loop bound is read from Preferences again on every pass.
        for (int i = 0; i<Preferences.getInt(context, "cacheSize"); i++) {
            dialogs.add(new Dialog(Preferences.getLong(context, "cacheDate_"+i), Preferences.getLong(context, "cacheUserId_"+i),
                    Preferences.getString(context, "cacheTitle_"+i), Preferences.getString(context, "cacheFullTitle_"+i),
                    Preferences.getString(context, "cacheBody_"+i), Preferences.getInt(context, "cachePhoto_"+i),
                    Preferences.getInt(context, "cacheOnline_"+i), Preferences.getBool(context, "cacheOut_"+i),
                    Preferences.getBool(context, "cacheReadState_"+i)));
        }
        return dialogs;
    }
}
