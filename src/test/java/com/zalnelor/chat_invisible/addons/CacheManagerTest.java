/*
 * Checks that CacheManager keeps dialog rows between calls and that MainActivity shows them with
 * no sign-in answer. A call to addItems made right after a save leaves the stored list alone. Once
 * the cacheTime preference is 5001 ms old, the call replaces the list, so the test moves that time
 * back to force a save.
 */
package com.zalnelor.chat_invisible.addons;

import static org.junit.Assert.*;

import android.content.Context;

import com.zalnelor.chat_invisible.MainActivity;
import com.zalnelor.chat_invisible.R;
import com.zalnelor.chat_invisible.model.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savesAreSpacedFiveSecondsApartAndRestoreEveryField() {
        // The arguments come back from the getters as date, user id, title, full title, body,
        // photo resource, online state, out flag and read flag.
        Dialog anna = new Dialog(1700000000, 5, "Girl", "Anna Belova", "hi", R.drawable.sex1, 2, true, false);
        Dialog oleg = new Dialog(1600000000, 6, "Boy", "Oleg Orlov", "yo", R.drawable.sex2, 0, false, true);
        CacheManager.addItems(context, Arrays.asList(anna, oleg));
        // This call comes right after the first save, so the stored two-row list stays.
        CacheManager.addItems(context, Collections.singletonList(oleg));
        List<Dialog> cached = CacheManager.getItems(context);
        assertEquals(2, cached.size());
        Dialog restored = cached.get(0);
        assertEquals(1700000000, restored.getDate());
        assertEquals(5, restored.getUserId());
        assertEquals("Girl", restored.getTitle());
        assertEquals("Anna Belova", restored.getFullTitle());
        assertEquals("hi", restored.getBody());
        assertEquals(R.drawable.sex1, restored.getPhoto());
        // The online value 2 comes back as the mobile-online icon.
        assertEquals(R.drawable.ic_online_mobile, restored.getOnlineR());
        assertTrue(restored.isOut());
        assertFalse(restored.isReadState());

        // Moving cacheTime back 5001 ms lets the next call save, which replaces the list with its
        // single row.
        Preferences.saveLong(context, "cacheTime", System.currentTimeMillis() - 5001);
        CacheManager.addItems(context, Collections.singletonList(oleg));
        assertEquals(1, CacheManager.getItems(context).size());
        assertEquals("Oleg Orlov", CacheManager.getItems(context).get(0).getFullTitle());
    }

    @Test
    public void cachedRowsShowAtOnceOnTheMainScreen() {
        Preferences.saveBool(context, "login2", true);
        CacheManager.addItems(context, Collections.singletonList(
                new Dialog(1700000000, 5, "Girl", "Anna Belova", "hi", R.drawable.sex1, 0, false, true)));
        // No sign-in is answered here, so the row shown comes from the cache.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Girl", ((android.widget.TextView) main.content.findViewById(R.id.item_dialog_name)).getText().toString());
        // The body view is tagged with its user id as a long, so findViewWithTag(5L) finds it.
        assertEquals("hi", ((android.widget.TextView) main.content.findViewWithTag(5L)).getText().toString());
    }
}
