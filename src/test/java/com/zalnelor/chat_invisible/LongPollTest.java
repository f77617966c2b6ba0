/*
 * Runs LongPollService against the stub server and checks what new messages cause. It looks at
 * notifications, the main list's rows and typing label, START broadcasts and, with saveBattery on,
 * the service being stopped. startService waits until the service has asked for a long-poll
 * server, then idles so polling is under way. Messages are sent straight to the stub with the
 * sender's token, so the app learns of them only through the poll.
 */
package com.zalnelor.chat_invisible;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.zalnelor.chat_invisible.addons.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class LongPollTest extends SignedIn {
    private LongPollService service;

    @After
    public void stopService() {
        // Each test calls startService, so service is set by now; destroying it keeps a poll from
        // running into the next test.
        service.onDestroy();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void startService() throws Exception {
        service = Host.startedService(LongPollService.class);
        assertTrue(Host.idleUntil(() -> api.calls.contains("messages.getLongPollServer")));
        // the first poll goes out on the next tick
        Host.idle(2500);
    }

    private void send(long from, long to, String text) throws Exception {
        api.call("messages.send", params("access_token", api.token(from), "user_id", String.valueOf(to), "message", text));
    }

    private String firstRow() {
        // an unread outgoing text starts with a no-break space
        return DialogListTest.text(DialogListTest.rows(main).get(0), R.id.item_dialog_body).replace('\u00a0', ' ').trim();
    }

    @Test
    public void newMessagesNotifyAndRefreshTheList() throws Exception {
        Preferences.saveBool(main, "popup", true);
        // An array so the anonymous receiver can count into it.
        final int[] broadcasts = {0};
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new IntentFilter(LongPollService.START));
        startService();
        // one long poll at a time: the polls of the next ticks (every 4 s here, without a fast
        // network) don't answer the same update again
        Host.idle(6500);
        send(101, 100, "Ping");
        assertTrue(Host.idleUntil(() -> notifications().getAllNotifications().size() == 1));
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals(Notification.PRIORITY_HIGH, notification.priority);
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification.defaults);
        Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
        // Of the intents the notification holds, the last one opens MainActivity.
        assertEquals(MainActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
        assertTrue(Host.idleUntil(() -> firstRow().equals("Ping")));
        Host.idle(500);
        // One new message gives exactly one START broadcast, even after idling to catch late ones.
        assertEquals(1, broadcasts[0]);

        api.call("messages.setActivity", params("access_token", api.token(102), "user_id", "100", "type", "typing"));
        // Dmitry's row text is found by the tag of his id, 102L.
        final TextView dmitry = (TextView) main.content.findViewWithTag(102L);
        assertTrue(Host.idleUntil(() -> dmitry.getText().toString().equals(main.getString(R.string.typing))));
        send(104, 100, "Pong");
        assertTrue(Host.idleUntil(() -> firstRow().equals("Pong")));
        // Once "Pong" from user 104 arrives, Dmitry's row shows his last message again instead of
        // the typing label.
        assertEquals("Did you see this?", ((TextView) main.content.findViewWithTag(102L)).getText().toString());
        // Many ticks passed, yet account.setOnline went out only once.
        assertEquals(1, Collections.frequency(api.calls, "account.setOnline"));

        Preferences.saveBool(main, "saveBattery", true);
        // With saveBattery on, destroying the main activity stops the service.
        launched.pause().stop().destroy();
        Intent stopped = shadowOf(main.getApplication()).getNextStoppedService();
        assertEquals(LongPollService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void onlyIncomingMessagesFromOthersNotify() throws Exception {
        // Waits until the signed-in id is stored before polling starts.
        assertTrue(Host.idleUntil(() -> Preferences.getInt(main, "baseId") == 100));
        startService();
        send(100, 101, "Mine");
        assertTrue(Host.idleUntil(() -> firstRow().equals("Mine")));
        Host.idle(1100);
        send(100, 100, "Note");
        assertTrue(Host.idleUntil(() -> firstRow().equals("Note")));
        Host.idle(1100);
        Preferences.saveBool(main, "notifications", false);
        send(101, 100, "Quiet");
        assertTrue(Host.idleUntil(() -> firstRow().equals("Quiet")));
        // Your own message, a note to yourself and a message sent with notifications off all reach
        // the list, and none of them notifies.
        assertEquals(0, notifications().getAllNotifications().size());
    }
}
