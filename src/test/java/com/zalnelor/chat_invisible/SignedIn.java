package com.zalnelor.chat_invisible;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.Host;
import stubs.VkApiStub;

/** A signed-in start of the app against the stand-ins, and what the chat tests look at. */
public abstract class SignedIn {
    VkApiStub api;
    ActivityController<MainActivity> launched;
    MainActivity main;

    @Before
    public void signIn() throws Exception {
        api = VkApiStub.start();
        launched = Host.launch(api, 100);
        main = launched.get();
        main.findViewById(R.id.main_guide).performClick();
        assertTrue(Host.idleUntil(() -> DialogListTest.rows(main).size() == 4));
    }

    static Map<String, String> params(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    /** Opens the chat of the dialog row with that last text, as a tap does. */
    ChatActivity open(String body) throws Exception {
        for (View row : DialogListTest.rows(main))
            if (DialogListTest.text(row, R.id.item_dialog_body).trim().startsWith(body))
                row.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        assertTrue(Host.idleUntil(() -> texts(chat).size() > 0));
        return chat;
    }

    /** The texts of the bubbles, top to bottom, "<" for incoming and ">" for outgoing. */
    static List<String> texts(ChatActivity chat) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < chat.content.getChildCount(); i++) {
            View message = chat.content.getChildAt(i);
            View in = message.findViewById(R.id.item_message_in);
            if (in == null)
                continue;
            boolean out = in.getVisibility() == View.GONE;
            TextView text = (TextView) message.findViewById(out ? R.id.item_message_text_out : R.id.item_message_text_in);
            texts.add((out ? ">" : "<") + text.getText());
        }
        return texts;
    }

    /** Pulls the list down to refresh it: calls the listener the screen set. */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
