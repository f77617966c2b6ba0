/*
 * Checks how Utils formats times given in seconds for messages and last-seen lines, names
 * attachment types, and maps sticker numbers to attachments. Expected times are built with
 * SimpleDateFormat in the default locale and zone. The checks therefore follow the clock and zone
 * of the run.
 */
package com.zalnelor.chat_invisible.addons;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Calendar now = Calendar.getInstance();

    /** 12:30 on a day of the month that is neither today's nor yesterday's, in that year. */
    private long otherDay(int year) {
        Calendar day = Calendar.getInstance();
        // With today's day D, (D + 10) % 28 + 1 is never D or D - 1. For example D = 5 gives 16, D
        // = 20 gives 3 and D = 31 gives 14, always within 1 to 28, which every month has.
        day.set(year, Calendar.JANUARY, (now.get(Calendar.DAY_OF_MONTH) + 10) % 28 + 1, 12, 30, 0);
        // Dividing by 1000 turns milliseconds into the seconds that timeToString takes.
        return day.getTimeInMillis() / 1000;
    }

    private static String hm(long seconds) {
        // H gives an unpadded hour, so 9:05 rather than 09:05.
        return new SimpleDateFormat("H:mm", Locale.getDefault()).format(seconds * 1000);
    }

    @Test
    public void messageTimesNameTheDay() throws Exception {
        long today = now.getTimeInMillis() / 1000;
        // Today shows only the clock time. 86400 seconds earlier falls on yesterday and adds the
        // word yesterday.
        assertEquals(hm(today), Utils.timeToString(context, today, false));
        assertEquals("yesterday at " + hm(today - 86400), Utils.timeToString(context, today - 86400, false));
        // the same day of the month, a month earlier, is not today
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -1);
        month.set(Calendar.HOUR_OF_DAY, 12);
        month.set(Calendar.MINUTE, 30);
        // The year is added only when a month back lands in the previous year, as it does in
        // January.
        String year = month.get(Calendar.YEAR) == now.get(Calendar.YEAR) ? "" : " " + month.get(Calendar.YEAR);
        assertEquals(new SimpleDateFormat("d MMM", Locale.getDefault()).format(month.getTime()) + year + " at 12:30",
                Utils.timeToString(context, month.getTimeInMillis() / 1000, false));
        int day = (now.get(Calendar.DAY_OF_MONTH) + 10) % 28 + 1;
        // A day this year shows as day and month. The same day in 2020 adds the year.
        assertEquals(day + " Jan at 12:30", Utils.timeToString(context, otherDay(now.get(Calendar.YEAR)), false));
        assertEquals(day + " Jan 2020 at 12:30", Utils.timeToString(context, otherDay(2020), false));
    }

    @Test
    public void lastSeenTimesUseTheirOwnWording() throws Exception {
        long today = now.getTimeInMillis() / 1000;
        assertEquals("last seen today at " + hm(today), Utils.timeToString(context, today, true));
        assertEquals("last seen yesterday at " + hm(today - 86400), Utils.timeToString(context, today - 86400, true));
        int day = (now.get(Calendar.DAY_OF_MONTH) + 10) % 28 + 1;
        // Unlike the message form, last seen leaves out the year, even for 2020.
        assertEquals("last seen " + day + " Jan at 12:30", Utils.timeToString(context, otherDay(2020), true));
    }

    @Test
    public void attachmentTypesNameTheFirstMatch() {
        assertEquals("Photo", Utils.typeToString(context, "photo"));
        assertEquals("Document", Utils.typeToString(context, "doc"));
        assertEquals("Wall post", Utils.typeToString(context, "wall"));
        assertEquals("Sticker", Utils.typeToString(context, "sticker"));
        // Any type other than these four, and a null context, give an empty string.
        assertEquals("", Utils.typeToString(context, "poll"));
        assertEquals("", Utils.typeToString(null, "photo"));
    }

    @Test
    public void stickersPastTheSetMapToPhotos() {
        // 169 and 186 are the first and last numbers of the fifth set, which StickerTest counts
        // after 168 others and to 186 in all.
        assertEquals("photo227785892_399244189", Utils.getStickerAttachment(169));
        assertEquals("photo227785892_399248468", Utils.getStickerAttachment(186));
        assertEquals("photo227785892_", Utils.getStickerAttachment(12));
    }
}
