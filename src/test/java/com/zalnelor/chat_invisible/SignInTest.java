/*
 * Checks both answers to the sign-in that MainActivity starts when no login2 flag is saved. A
 * token for user 100 builds the dialog list, saves login2 and becomes the current VK token. A
 * cancel shows the auth_failed toast, finishes the activity and leaves login2 false.
 */
package com.zalnelor.chat_invisible;

import static org.junit.Assert.*;

import com.vk.sdk.VKAccessToken;
import com.zalnelor.chat_invisible.addons.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.SignInStub;
import stubs.VkApiStub;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void tokenShowsTheMainScreenAndIsRemembered() throws Exception {
        VkApiStub api = VkApiStub.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Until the sign-in is answered, the list is not built.
        assertNull(main.content);
        SignInStub.answer(main, api, 100L);
        assertNotNull(main.content);
        assertTrue(Preferences.getBool(main, "login2"));
        assertEquals("100", VKAccessToken.currentToken().userId);
        assertFalse(main.isFinishing());
    }

    @Test
    public void cancelledSignInSaysSoAndCloses() throws Exception {
        VkApiStub api = VkApiStub.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A null user id is answered as a cancelled sign-in.
        SignInStub.answer(main, api, null);
        assertEquals(main.getString(R.string.auth_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertFalse(Preferences.getBool(main, "login2"));
    }
}
