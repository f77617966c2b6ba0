/*
 * Sends stickers from the picker opened from a chat. It checks the API call each tap makes, the
 * reloaded chat, and the favourites row that the sends build up. SignedIn gives a signed-in main
 * screen, and its open() gives the chat with user 101. Each picker() call taps the chat's sticker
 * button and builds the StickerActivity the chat started.
 */
package com.zalnelor.chat_invisible;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.zalnelor.chat_invisible.addons.AdjustableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class StickerTest extends SignedIn {
    private ChatActivity chat;

    private StickerActivity picker() {
        chat.findViewById(R.id.chat_sticker).performClick();
        Intent intent = shadowOf(chat).getNextStartedActivity();
        // The chat passes its own user id on, so every send goes to user 101.
        assertEquals(101, intent.getLongExtra("user_id", 0));
        return Robolectric.buildActivity(StickerActivity.class, intent).setup().get();
    }

    private static ViewGroup grid(StickerActivity picker, int id) {
        return (ViewGroup) picker.findViewById(id);
    }

    @Test
    public void tapSendsTheStickerAndMakesItAFavourite() throws Exception {
        chat = open("Look what I found");
        StickerActivity picker = picker();
        // The five sticker grids hold 48, 48, 32, 40 and 18 stickers, 186 in all.
        int[] sizes = {48, 48, 32, 40, 18};
        int[] grids = {R.id.stickers_grid1, R.id.stickers_grid2, R.id.stickers_grid3, R.id.stickers_grid4, R.id.stickers_grid5};
        for (int i = 0; i < grids.length; i++)
            assertEquals(sizes[i], grid(picker, grids[i]).getChildCount());
        // Nothing has been sent yet, so the favourites row is hidden.
        assertEquals(View.GONE, grid(picker, R.id.stickers_grid_favourite).getVisibility());

        Host.idle(1100);
        // Child 11 of the first grid sends sticker_id=12, so sticker numbers run from 1 in grid
        // order. Tapping also closes the picker.
        grid(picker, R.id.stickers_grid1).getChildAt(11).performClick();
        assertTrue(picker.isFinishing());
        assertTrue(Host.idleUntil(() -> api.calls.contains("messages.send sticker_id=12 user_id=101")));
        // the chat reloads and shows the sticker as the newest, outgoing message
        assertTrue(Host.idleUntil(() -> texts(chat).size() == 4));
        // After the reload the sticker is the fourth bubble and is outgoing, so it is drawn as an
        // image in the out side.
        View sent = chat.content.getChildAt(3);
        assertEquals(View.GONE, sent.findViewById(R.id.item_message_in).getVisibility());
        List<View> views = new ArrayList<>();
        AttachmentsTest.collect(sent, views);
        boolean image = false;
        for (View view : views)
            image |= view instanceof AdjustableImageView;
        assertTrue(image);

        // The pause keeps the second send's time after the first's, which the newest-first order
        // below relies on.
        Thread.sleep(5);
        picker = picker();
        // Grid 5 starts after 48 + 48 + 32 + 40 = 168 stickers, so its first child is sticker 169.
        // That one is sent as a photo attachment, not as a sticker_id.
        grid(picker, R.id.stickers_grid5).getChildAt(0).performClick();
        assertTrue(Host.idleUntil(() -> api.calls.contains("messages.send attachment=photo227785892_399244189 user_id=101")));

        picker = picker();
        ViewGroup favourites = grid(picker, R.id.stickers_grid_favourite);
        assertEquals(View.VISIBLE, favourites.getVisibility());
        // Two favourites, one for each sticker sent.
        assertEquals(2, favourites.getChildCount());
        // newest first: sticker 169 again
        api.calls.clear();
        favourites.getChildAt(0).performClick();
        assertTrue(Host.idleUntil(() -> api.calls.contains("messages.send attachment=photo227785892_399244189 user_id=101")));

        picker = picker();
        // A long press on the older favourite removes it, so a fresh picker shows one.
        grid(picker, R.id.stickers_grid_favourite).getChildAt(1).performLongClick();
        assertEquals(1, grid(picker(), R.id.stickers_grid_favourite).getChildCount());
    }
}
