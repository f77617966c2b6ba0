/*
 * Robolectric checks on what a chat bubble shows: every kind of attachment, forwarded messages
 * nested in the bubble, and a photo hidden behind the password. Each test gets a ChatActivity from
 * SignedIn.open, walks a bubble's view tree with collect and looks only at views that are shown.
 */
package com.zalnelor.chat_invisible;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnelor.chat_invisible.addons.AdjustableImageView;
import com.zalnelor.chat_invisible.addons.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest extends SignedIn {
    /**
     * Depth-first and pre-order: a view is added before its children, children are visited in
     * index order, and the root itself is included.
     */
    static void collect(View view, List<View> found) {
        found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), found);
    }

    /**
     * isShown is false when the view or any ancestor is not visible, so texts inside gone or
     * invisible containers are left out; the order follows collect.
     */
    static List<String> shownTexts(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        List<String> texts = new ArrayList<>();
        for (View view : views)
            if (view instanceof TextView && view.isShown())
                texts.add(((TextView) view).getText().toString());
        return texts;
    }

    @Test
    public void everyKindOfAttachmentIsShown() throws Exception {
        ChatActivity chat = open("Look what I found");
        List<View> views = new ArrayList<>();
        // The third bubble of this chat holds the attachments.
        collect(chat.content.getChildAt(2), views);
        int images = 0;
        for (View view : views)
            if (view instanceof AdjustableImageView && view.isShown())
                images++;
        // photo, sticker, gift and the video's thumbnail
        assertEquals(4, images);
        List<String> texts = shownTexts(chat.content.getChildAt(2));
        assertTrue(texts.contains("http://example.org/concert"));
        assertTrue(texts.contains("Document\ntickets.pdf"));
        // The wall post text is expected to be cut short and to end with "...".
        assertTrue(texts.contains("Wall post\nThe concert starts at eight in the evening; doors open at seven,..."));
        assertTrue(texts.contains("Last year's show"));
    }

    @Test
    public void forwardedMessagesNestInsideTheBubble() throws Exception {
        ChatActivity chat = open("Did you see this?");
        View box = chat.content.getChildAt(0).findViewById(R.id.item_attach_messages);
        // The box has two direct children yet yields three texts, because shownTexts walks into
        // every descendant of both children.
        assertEquals(2, ((ViewGroup) box).getChildCount());
        List<String> texts = shownTexts(box);
        assertEquals("[Who is going to the concert?, I have two tickets, Me!]", texts.toString());
    }

    @Test
    public void lockedPhotoShowsAfterThePassword() throws Exception {
        // Set before the chat is opened, so the photo is built hidden behind its lock.
        Preferences.saveBool(main, "lockPhotos", true);
        ChatActivity chat = open("Look what I found");
        View photo = chat.content.getChildAt(2).findViewById(R.id.item_attach_photo);
        View lock = chat.content.getChildAt(2).findViewById(R.id.item_attach_photo_lock);
        assertFalse(photo.isShown());
        lock.performClick();
        View lockScreen = chat.findViewById(R.id.dialog_lock);
        // While the keypad is up the dialog layout is gone; after the fourth digit it is visible
        // again.
        assertEquals(View.GONE, chat.findViewById(R.id.dialog_layout).getVisibility());
        for (int i = 0; i < 4; i++)
            lockScreen.findViewById(R.id.lock_7).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.dialog_layout).getVisibility());
        assertTrue(photo.isShown());
        assertFalse(lock.isShown());
        // hidden again and asked within the lock time: shown at once, no keypad left behind
        photo.performLongClick();
        lock.performClick();
        assertTrue(photo.isShown());
        assertEquals(0, ((ViewGroup) lockScreen).getChildCount());
        Host.idle(100);
    }
}
