/*
 * Checks LockManager's digit pad. With no saved password, the first four digits create one. Later
 * entries are checked against it, and a correct entry is remembered for the lock time. Each show()
 * builds a new LockManager over the same activity, with a callback that counts results in fields,
 * so the counts carry on across shows within a test.
 */
package com.zalnelor.lockmanager;

import static org.junit.Assert.*;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.zalnelor.chat_invisible.R;
import com.zalnelor.chat_invisible.addons.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockManagerTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private int correct, incorrect;

    private View show() {
        return new LockManager(activity, new LockManager.Callback() {
            @Override
            public void correctPassword() {
                correct++;
            }

            @Override
            public void incorrectPassword() {
                incorrect++;
            }
        }).show();
    }

    /**
     * ids[d] is the key for digit d, so type(lock, 1, 2, 3, 4) clicks keys 1 to 4 in order.
     */
    private static void type(View lock, int... digits) {
        int[] ids = {R.id.lock_0, R.id.lock_1, R.id.lock_2, R.id.lock_3, R.id.lock_4,
                R.id.lock_5, R.id.lock_6, R.id.lock_7, R.id.lock_8, R.id.lock_9};
        for (int digit : digits)
            lock.findViewById(ids[digit]).performClick();
    }

    @Test
    public void firstDigitsCreateThePasswordAndLaterOnesAreChecked() {
        View lock = show();
        type(lock, 1, 2, 3);
        // Three digits store nothing yet. The fourth stores the password and counts as one correct
        // entry.
        assertEquals("", Preferences.getString(activity, "password"));
        type(lock, 4);
        assertEquals(1, correct);
        assertTrue(Preferences.getString(activity, "password").length() > 0);

        // Zeroing lock drops the remembered entry, so the next show() asks again instead of
        // passing at once.
        Preferences.saveLong(activity, "lock", 0);
        lock = show();
        assertEquals(1, correct);
        // The wrong code counts once as incorrect, and the pad stays up for the right code that
        // follows.
        type(lock, 4, 3, 2, 1);
        assertEquals(1, incorrect);
        assertEquals(1, correct);
        type(lock, 1, 2, 3, 4);
        assertEquals(2, correct);
    }

    @Test
    public void correctEntryIsRememberedForTheLockTime() throws InterruptedException {
        type(show(), 5, 5, 5, 5);
        assertEquals(1, correct);
        // lockSettings 0 counts as 10 seconds: the next lock passes at once
        show();
        assertEquals(2, correct);

        // With lockSettings at 1, the remembered entry runs out almost at once. After a 5 ms
        // sleep, show() no longer passes.
        Preferences.saveLong(activity, "lockSettings", 1);
        Thread.sleep(5);
        show();
        assertEquals(2, correct);
    }
}
