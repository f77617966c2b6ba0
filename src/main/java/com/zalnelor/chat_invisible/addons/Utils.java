/*
 * Stateless helpers for the UI and messaging code. They format unix timestamps as chat or
 * last-seen labels, convert dp to pixels, map attachment type strings to localized labels, post
 * and cancel the new-message notification, and map sticker ids to an attachment string.
 * showNotification and removeNotification share one fixed notification id, so a new notification
 * replaces the previous one and a single cancel clears it. The notifications, popup, sound and
 * vibration preferences are read on every call.
 */
package com.zalnelor.chat_invisible.addons;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;

import com.zalnelor.chat_invisible.MainActivity;
import com.zalnelor.chat_invisible.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {
    /**
     * unix_timestamp is in seconds. For example, 1700000000 becomes 1700000000000 ms. "Today" and
     * "yesterday" compare the days since 1970 in the default time zone.
     */
    public static String timeToString(Context context, long unix_timestamp, boolean lastSeen) throws ParseException {
        long timestamp = unix_timestamp*1000, now = System.currentTimeMillis();
        TimeZone zone = TimeZone.getDefault();
        // Adding the zone offset before dividing moves both instants into local wall-clock time,
        // so day numbers change at local midnight. With an offset of +3 h, 22:00 UTC falls into
        // the next local day. Yesterday means exactly one day number below today.
        long currentDay = (now + zone.getOffset(now)) / DateUtils.DAY_IN_MILLIS,
                messageDay = (timestamp + zone.getOffset(timestamp)) / DateUtils.DAY_IN_MILLIS;
        // The hour has no leading zero, so labels read like 9:05 or 14:30.
        String hoursminutes = new SimpleDateFormat("H:mm", Locale.getDefault()).format(timestamp),
                date = "";
        if (lastSeen) {
            if (currentDay == messageDay) {
                date = context.getString(R.string.lastseentoday)+hoursminutes;
            } else if (currentDay == messageDay+1) {
                date = context.getString(R.string.lastseenyesterday)+hoursminutes;
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("d MMM", Locale.getDefault());
                date = context.getString(R.string.lastseen)+sdf.format(timestamp)+context.getString(R.string.at)+hoursminutes;
            }
        } else {
            if (currentDay == messageDay) {
                date = hoursminutes;
            } else if (currentDay == messageDay+1) {
                date = context.getString(R.string.yesterdaymsg) + hoursminutes;
            } else {
                // Both years come from the default time zone. The message year is appended only
                // when it differs from the current year.
                int currentYear = Integer.valueOf(new SimpleDateFormat("yyyy", Locale.getDefault()).format(new Date())),
                        messageYear = Integer.valueOf(new SimpleDateFormat("yyyy", Locale.getDefault()).format(timestamp));
                String year = "";
                if (currentYear != messageYear) {
                    year = " " + messageYear;
                }
                SimpleDateFormat sdf = new SimpleDateFormat("d MMM", Locale.getDefault());
                // date is still empty at this point, so += simply builds the whole label.
                date += sdf.format(timestamp)+year+context.getString(R.string.at)+hoursminutes;
            }
        }
        return date;
    }

    public static int dpToPx(Context context, float dp) {
        int result = 0;
        if (context != null) {
            Resources r = context.getResources();
            DisplayMetrics metrics = r.getDisplayMetrics();
            // 160 dpi is the baseline density. On a 480 dpi screen, 16 dp gives 16 * 3 = 48 px,
            // and any fraction is cut off by the int cast. A null context returns 0.
            float px = dp * (metrics.densityDpi / 160f);
            result = (int) px;
        }
        return result;
    }

    public static String typeToString(Context context, String s) {
        if (context != null) {
            // The checks run in this order and the first substring match wins, so a type
            // containing both photo and link gets the photo label. A string with none of these
            // substrings, or a null context, returns an empty string.
            if (s.contains("photo")) {
                return context.getString(R.string.photo);
            }
            if (s.contains("video")) {
                return context.getString(R.string.video);
            }
            if (s.contains("audio")) {
                return context.getString(R.string.audio);
            }
            if (s.contains("doc")) {
                return context.getString(R.string.doc);
            }
            if (s.contains("wall")) {
                return context.getString(R.string.wall);
            }
            if (s.contains("sticker")) {
                return context.getString(R.string.sticker);
            }
            if (s.contains("gift")) {
                return context.getString(R.string.gift);
            }
            if (s.contains("link")) {
                return context.getString(R.string.link);
            }
        }
        return "";
    }

    public static void showNotification(Context context) {
        if (Preferences.getBoolTrue(context, "notifications")) {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context);
            mBuilder.setContentTitle(context.getString(R.string.app_name));
            mBuilder.setContentText(context.getString(R.string.newmessage));
            mBuilder.setSmallIcon(R.drawable.ic_mail_outline_white_48dp);
            // High priority is what allows a heads-up popup.
            if (Preferences.getBool(context, "popup")) {
                mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            } else {
                mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            }
            mBuilder.setNumber(0);
            boolean sound = Preferences.getBoolTrue(context, "sound"), vibration = Preferences.getBoolTrue(context, "vibration");
            // When sound and vibration are both off, no defaults are set, so the notification
            // makes no sound and does not vibrate.
            if (sound && vibration)
                mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            if (sound && !vibration)
                mBuilder.setDefaults(Notification.DEFAULT_SOUND);
            if (!sound && vibration)
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setColor(Color.parseColor("#3F51B5"));
            }
            // The back stack comes from MainActivity's declared parents, so Back from the opened
            // screen follows that hierarchy. FLAG_UPDATE_CURRENT with request code 0 reuses one
            // PendingIntent across notifications.
            Intent resultIntent = new Intent(context, MainActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager myNotificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under the fixed id replaces an earlier new-message notification instead of
            // stacking another one.
            myNotificationManager.notify(61625213, mBuilder.build());
        }
    }

    public static void removeNotification(Context context) {
        NotificationManager myNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This must match the id used in showNotification, or the posted notification stays.
        myNotificationManager.cancel(61625213);
    }

    public static String getStickerAttachment(int sticker_id) {
        // Ids 169 to 186 each append a different suffix. Any other id returns the prefix alone.
        String attachment = "photo227785892_";
        switch (sticker_id) {
            case 169:
                attachment += "399244189";
                break;
            case 170:
                attachment += "399247694";
                break;
            case 171:
                attachment += "399247751";
                break;
            case 172:
                attachment += "399247804";
                break;
            case 173:
                attachment += "399247858";
                break;
            case 174:
                attachment += "399247902";
                break;
            case 175:
                attachment += "399247949";
                break;
            case 176:
                attachment += "399248009";
                break;
            case 177:
                attachment += "399248053";
                break;
            case 178:
                attachment += "399248106";
                break;
            case 179:
                attachment += "399248163";
                break;
            case 180:
                attachment += "399248212";
                break;
            case 181:
                attachment += "399248245";
                break;
            case 182:
                attachment += "399248299";
                break;
            case 183:
                attachment += "399248341";
                break;
            case 184:
                attachment += "399248384";
                break;
            case 185:
                attachment += "399248432";
                break;
            case 186:
                attachment += "399248468";
                break;
        }
        return attachment;
    }
}
