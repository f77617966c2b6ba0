/*
 * Checks the main screen's dialog list against its own stub server, launched as user 100. It also
 * supplies the rows, text and bold helpers that ChatTest, LongPollTest and ProtectedTest reuse.
 */
package com.zalnelor.chat_invisible;

import static org.junit.Assert.*;

import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.Host;
import stubs.VkApiStub;

@RunWith(RobolectricTestRunner.class)
public class DialogListTest {
    /**
     * Only children that hold an item_dialog_name view count as rows; any other child of content
     * is skipped.
     */
    static List<View> rows(MainActivity main) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < main.content.getChildCount(); i++)
            if (main.content.getChildAt(i).findViewById(R.id.item_dialog_name) != null)
                rows.add(main.content.getChildAt(i));
        return rows;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * True when the body is Spanned with at least one StyleSpan of any style; a plain String gives
     * false.
     */
    static boolean bold(View row) {
        CharSequence body = ((TextView) row.findViewById(R.id.item_dialog_body)).getText();
        return body instanceof Spanned && ((Spanned) body).getSpans(0, body.length(), StyleSpan.class).length > 0;
    }

    @Test
    public void rowsComeFromTheServerWithGenderedTitlesAndUnreadInBold() throws Exception {
        VkApiStub api = VkApiStub.start();
        final MainActivity main = Host.launch(api, 100).get();
        // Polls until the four rows arrive from the server.
        assertTrue(Host.idleUntil(() -> rows(main).size() == 4));
        List<View> rows = rows(main);
        // newest first: Ivan (unread), Dmitry (unread, online), own text to Elena (unread), Maria (read)
        assertEquals("Boy", text(rows.get(0), R.id.item_dialog_name));
        assertTrue(text(rows.get(0), R.id.item_dialog_body).startsWith("Hello, we met"));
        // The body is 64 characters long, the preview_length asked of getDialogs.
        assertEquals(64, text(rows.get(0), R.id.item_dialog_body).length());
        assertTrue(bold(rows.get(0)));
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.item_dialog_online).getVisibility());
        assertEquals(View.VISIBLE, rows.get(1).findViewById(R.id.item_dialog_online).getVisibility());
        assertEquals("Girl", text(rows.get(2), R.id.item_dialog_name));
        assertTrue(bold(rows.get(2)));
        // The second photo shows on the row with your own text and is gone on a row with a
        // received message.
        assertEquals(View.VISIBLE, rows.get(2).findViewById(R.id.item_dialog_photo2).getVisibility());
        assertEquals("Look what I found", text(rows.get(3), R.id.item_dialog_body));
        assertFalse(bold(rows.get(3)));
        assertEquals(View.GONE, rows.get(3).findViewById(R.id.item_dialog_photo2).getVisibility());
        assertTrue(api.calls.contains("messages.getDialogs count=15 preview_length=64"));

        // Load more raises the dialog count from 15 to 20.
        main.findViewById(R.id.chat_load_more).performClick();
        assertTrue(Host.idleUntil(() -> api.calls.contains("messages.getDialogs count=20 preview_length=64")));
    }
}
