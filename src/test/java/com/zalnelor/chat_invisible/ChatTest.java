/*
 * Robolectric tests of ChatActivity against the stub server. They cover notes as a chat with
 * oneself, history order and read marking, paging, typing, and sending, including a refused send.
 * api.calls records each request as a method and its parameters, which the assertions match as
 * strings. api.call and api.poll act on the server directly with a chosen user's token.
 */
package com.zalnelor.chat_invisible;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.zalnelor.chat_invisible.addons.Preferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends SignedIn {
    @Test
    public void notesOpenTheChatWithYourself() throws Exception {
        // baseId must hold the signed-in id, 100, before the notes item can open a chat with that
        // user.
        assertTrue(Host.idleUntil(() -> Preferences.getInt(main, "baseId") == 100));
        shadowOf(main).clickMenuItem(R.id.menu_notes);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(100, intent.getLongExtra("user_id", 0));
        assertEquals("Alex Morozov", intent.getStringExtra("title"));
    }

    @Test
    public void historyShowsOldestFirstAndUnreadIsMarkedRead() throws Exception {
        ChatActivity chat = open("Look what I found");
        assertEquals("Girl", chat.toolbar.getTitle());
        List<String> texts = texts(chat);
        // Index 0 is the oldest of the three bubbles.
        assertEquals("<Hi! Are you coming tonight?", texts.get(0));
        assertEquals(">Yes, at eight.", texts.get(1));
        assertEquals(3, texts.size());
        // The subtitle arrives asynchronously, so the test polls for it rather than checking once.
        assertTrue(Host.idleUntil(() -> chat.getString(R.string.online_mobile).equals(chat.toolbar.getSubtitle())));

        Host.idle(1100);
        open("Did you see this?");
        // With markasread unset, opening the chat marks message 6 as read.
        assertTrue(Host.idleUntil(() -> api.calls.contains("messages.markAsRead message_ids=6")));
        // Read back through user 102's own token, the message now has read_state 1 on the server.
        assertEquals(1, api.call("messages.getHistory", params("access_token", api.token(102), "user_id", "100"))
                .getJSONObject("response").getJSONArray("items").getJSONObject(0).getInt("read_state"));
    }

    @Test
    public void unreadStaysUnreadWithoutMarkAsRead() throws Exception {
        Preferences.saveBool(main, "markasread", false);
        ChatActivity chat = open("Hello, we met");
        assertTrue(Host.idleUntil(() -> chat.toolbar.getSubtitle().toString().startsWith("last seen")));
        // With markasread false, no markAsRead request goes out and user 104 still sees read_state
        // 0.
        assertFalse(api.calls.toString().contains("markAsRead"));
        assertEquals(0, api.call("messages.getHistory", params("access_token", api.token(104), "user_id", "100"))
                .getJSONObject("response").getJSONArray("items").getJSONObject(0).getInt("read_state"));
    }

    @Test
    public void loadMoreAsksForTenMore() throws Exception {
        // 14 new messages plus the 3 already there make 17; the first page shows 15 of them.
        for (int i = 0; i < 14; i++)
            api.call("messages.send", params("access_token", api.token(101), "user_id", "100", "message", "n" + i));
        // The main list is refreshed until its first row shows "n13", so that dialog can be
        // opened.
        main.findViewById(R.id.chat_load_more).performClick();
        assertTrue(Host.idleUntil(() -> DialogListTest.text(DialogListTest.rows(main).get(0), R.id.item_dialog_body).contains("n13")));
        ChatActivity chat = open("n13");
        assertEquals(15, texts(chat).size());
        Host.idle(1100);
        chat.findViewById(R.id.chat_load_more).performClick();
        // Load more raises count from 15 to 25, and all 17 messages fit in that.
        assertTrue(Host.idleUntil(() -> texts(chat).size() == 17));
        assertTrue(api.calls.contains("messages.getHistory count=25 user_id=101"));
    }

    @Test
    public void typingReachesTheOtherUser() throws Exception {
        // User 102's long poll key is taken first, so that user's update list can be read from the
        // start with ts 0 and no wait.
        String key = api.call("messages.getLongPollServer", params("access_token", api.token(102)))
                .getJSONObject("response").getString("key");
        ChatActivity chat = open("Did you see this?");
        chat.edit.setText("W");
        assertTrue(Host.idleUntil(() -> api.calls.contains("messages.setActivity type=typing user_id=102")));
        JSONObject updates = api.poll(params("key", key, "ts", "0", "wait", "0"));
        // User 102's updates now hold an entry naming user 100, the one typing.
        assertTrue(updates.getJSONArray("updates").toString().contains("[61,100,1]"));
    }

    @Test
    public void sendShowsTheTextAtOnceAndStoresIt() throws Exception {
        ChatActivity chat = open("Look what I found");
        Host.idle(1100);
        chat.findViewById(R.id.chat_send).performClick();
        // Pressing send with an empty field sends nothing.
        assertFalse(api.calls.toString().contains("messages.send"));

        chat.edit.setText("See you there");
        chat.findViewById(R.id.chat_send).performClick();
        // The text shows at once as the fourth bubble and the field is cleared, both before the
        // server answers.
        assertEquals(">See you there", texts(chat).get(3));
        assertEquals("", chat.edit.getText().toString());
        assertTrue(Host.idleUntil(() -> api.calls.contains("messages.send message=See you there user_id=101")));
        // the chat reloads from the server: the new text comes back as a sent message
        assertTrue(Host.idleUntil(() -> api.calls.lastIndexOf("messages.getHistory count=15 user_id=101") > 
                api.calls.indexOf("messages.send message=See you there user_id=101")));
        Host.idle(200);
        // After the reload the sent text is still one bubble, not two, and its progress view is
        // gone.
        assertEquals(4, texts(chat).size());
        assertEquals(View.GONE, chat.content.getChildAt(3).findViewById(R.id.item_message_progress).getVisibility());
    }

    @Test
    public void refusedSendPutsTheTextBack() throws Exception {
        // User 999 is unknown to the stub, so the send is refused.
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(main, ChatActivity.class)
                .putExtra("user_id", 999L).putExtra("title", "Boy").putExtra("subtitle", "")).setup().get();
        chat.edit.setText("Anyone there?");
        chat.findViewById(R.id.chat_send).performClick();
        // On refusal the text returns to the field and an error toast shows.
        assertTrue(Host.idleUntil(() -> chat.edit.getText().toString().equals("Anyone there?")));
        assertEquals(chat.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        // the history of an unknown user is refused too: two loads (the opening, the refused send's
        // refresh) and five retries between them, no more
        Host.idle(4000);
        assertEquals(7, Collections.frequency(api.calls, "messages.getHistory count=15 user_id=999"));
    }
}
