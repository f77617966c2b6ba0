/*
 * Smoke-tests that each of the five screens builds through its full lifecycle and has its key
 * view. MainActivity is built first, with the login2 flag already saved. StickerActivity gets a
 * user_id extra. ChatActivity gets user_id, title and subtitle extras.
 */
package com.zalnelor.chat_invisible;

import static org.junit.Assert.*;

import android.content.Intent;

import com.zalnelor.chat_invisible.addons.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void everyScreenOpens() {
        // Saving login2 first makes MainActivity build its content. SignInTest shows that content
        // stays null until a sign-in is answered.
        Preferences.saveBool(RuntimeEnvironment.getApplication(), "login2", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(main.content);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNotNull(settings.findViewById(R.id.settings_logout));
        StickerActivity stickers = Robolectric.buildActivity(StickerActivity.class,
                new Intent().putExtra("user_id", 5L)).setup().get();
        assertNotNull(stickers.findViewById(R.id.stickers_s5));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("user_id", 5L).putExtra("title", "Girl").putExtra("subtitle", "")).setup().get();
        // The title extra ends up as the toolbar title.
        assertEquals("Girl", chat.toolbar.getTitle());
        assertNotNull(chat.findViewById(R.id.dialog_lock));
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        assertNotNull(friends.content);
    }
}
