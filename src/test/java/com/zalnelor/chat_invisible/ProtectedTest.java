/*
 * Checks the password lock of the main screen. Opening a chat with lockDialog on, a row's long
 * click, and the unlock, settings and friends menu items all wait behind the keypad and run once
 * 1234 is entered. A correct entry is remembered for a while, so the next protected action runs at
 * once; saving 0 to "lock" forgets it. The friends test goes on into FriendsActivity: its sort
 * order, a failing refresh and opening a chat.
 */
package com.zalnelor.chat_invisible;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.zalnelor.chat_invisible.addons.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class ProtectedTest extends SignedIn {
    /** Types 1234 on the lock screen of the main screen. */
    private void enter() {
        View lock = main.findViewById(R.id.main_lock);
        for (int id : new int[]{R.id.lock_1, R.id.lock_2, R.id.lock_3, R.id.lock_4})
            lock.findViewById(id).performClick();
    }

    /** Enters 1234 on the lock screen of the main screen, which was asked and forgets it after. */
    private void unlock() {
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_lock).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_layout).getVisibility());
        enter();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout).getVisibility());
        Preferences.saveLong(main, "lock", 0);
    }

    @Test
    public void dialogActionsAskThePasswordFirst() {
        Preferences.saveBool(main, "lockDialog", true);
        List<View> rows = DialogListTest.rows(main);
        rows.get(3).performClick();
        // With lockDialog on, the tap starts nothing until the password is in; then the held chat
        // with user 101 starts.
        assertNull(shadowOf(main).getNextStartedActivity());
        unlock();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(101, chat.getLongExtra("user_id", 0));
        assertEquals("Girl", chat.getStringExtra("title"));

        rows.get(3).performLongClick();
        assertNotEquals("Maria Ivanova", ShadowToast.getTextOfLatestToast());
        unlock();
        // The long click's full-name toast appears only after unlocking.
        assertEquals("Maria Ivanova", ShadowToast.getTextOfLatestToast());

        shadowOf(main).clickMenuItem(R.id.menu_unlock);
        unlock();
        // After menu_unlock the first row shows the real name instead of the "Boy" that
        // DialogListTest sees.
        assertEquals("Ivan Kuznetsov", DialogListTest.text(DialogListTest.rows(main).get(0), R.id.item_dialog_name));
    }

    @Test
    public void aRememberedPasswordLeavesNoKeypadForTheNextLock() {
        ViewGroup lock = (ViewGroup) main.findViewById(R.id.main_lock);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Host.idle(100);
        // The keypad is the grandparent of the 1 key, and the dots must sit above it.
        View keypad = (View) lock.findViewById(R.id.lock_1).getParent().getParent();
        assertTrue(lock.findViewById(R.id.lock_circles).getBottom() <= keypad.getTop());
        enter();
        // The settings screen opens once the password is in.
        assertNotNull(shadowOf(main).getNextStartedActivity());

        shadowOf(main).clickMenuItem(R.id.menu_settings);
        assertNotNull(shadowOf(main).getNextStartedActivity());
        DialogListTest.rows(main).get(3).performLongClick();
        assertEquals("Maria Ivanova", ShadowToast.getTextOfLatestToast());
        // The password is still remembered: settings and the long click run at once, and the lock
        // view holds no keypad.
        assertEquals(0, lock.getChildCount());

        Preferences.saveLong(main, "lock", 0);
        shadowOf(main).clickMenuItem(R.id.menu_unlock);
        // With the password forgotten again, menu_unlock puts one keypad into the lock view.
        assertEquals(1, lock.getChildCount());
        unlock();
        // Unlocking starts no activity; it only reveals the names.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Ivan Kuznetsov", DialogListTest.text(DialogListTest.rows(main).get(0), R.id.item_dialog_name));
    }

    @Test
    public void friendsAreListedAfterThePasswordAndOpenTheChat() throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_friends);
        assertNull(shadowOf(main).getNextStartedActivity());
        unlock();
        final FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(Host.idleUntil(() -> friends.content.getChildCount() == 3));
        // The default order is hints; with friendsByRate false, the refresh asks for order=name.
        assertTrue(api.calls.contains("friends.get fields=photo_100,sex,online order=hints"));
        View first = friends.content.getChildAt(0);
        assertEquals("Dmitry Sokolov", DialogListTest.text(first, R.id.item_friend_name));
        assertEquals(View.VISIBLE, first.findViewById(R.id.item_friend_online).getVisibility());
        assertEquals(View.GONE, friends.content.getChildAt(2).findViewById(R.id.item_friend_online).getVisibility());

        Preferences.saveBool(main, "friendsByRate", false);
        pull(friends.swipeLayout);
        assertTrue(Host.idleUntil(() -> api.calls.contains("friends.get fields=photo_100,sex,online order=name")));
        assertTrue(Host.idleUntil(() -> DialogListTest.text(friends.content.getChildAt(1), R.id.item_friend_name).equals("Elena Smirnova")));

        // with the network down the request fails, and the spinner stops
        String port = System.getProperty("https.proxyPort");
        // Pointing the proxy at port 1 makes the refresh request fail; the finally block restores
        // the old port for later tests.
        System.setProperty("https.proxyPort", "1");
        try {
            pull(friends.swipeLayout);
            Host.idle(100);
            assertTrue(Host.idleUntil(() -> !friends.swipeLayout.isRefreshing()));
        } finally {
            System.setProperty("https.proxyPort", port);
        }

        friends.content.getChildAt(0).performClick();
        Intent chat = shadowOf(friends).getNextStartedActivity();
        assertEquals(102, chat.getLongExtra("user_id", 0));
        assertEquals("Boy", chat.getStringExtra("title"));
        // Tapping a friend starts the chat with user 102, titled "Boy", and closes the friends
        // screen.
        assertTrue(friends.isFinishing());
    }
}
