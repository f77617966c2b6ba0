/*
 * Drives SettingsActivity through its on/off switches, the lock-time group, password reset and
 * log-out. After each click it checks what Preferences holds and which views show. Most tests get
 * the screen from open(), which builds MainActivity first. The log-out test builds its own
 * MainActivity so it can pause it before log-out and resume it after.
 */
package com.zalnelor.chat_invisible;

import static org.junit.Assert.*;

import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.zalnelor.chat_invisible.addons.Preferences;
import com.zalnelor.lockmanager.LockManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final android.content.Context app = RuntimeEnvironment.getApplication();

    /**
     * Only the side effects of setting up MainActivity matter here, so its controller is dropped.
     */
    private SettingsActivity open() {
        // The app always starts through MainActivity, which initialises the VK SDK
        Preferences.saveBool(app, "login2", true);
        Robolectric.buildActivity(MainActivity.class).setup();
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static SwitchCompat switchOf(SettingsActivity a, int id) {
        return (SwitchCompat) a.findViewById(id);
    }

    @Test
    public void switchesAreRestoredAndSavedAtOnce() {
        // These are saved before open(), so the checks below show that onCreate restores them:
        // lockDialog on, notifications off.
        Preferences.saveBool(app, "lockDialog", true);
        Preferences.saveBool(app, "notifications", false);
        SettingsActivity a = open();
        assertTrue(switchOf(a, R.id.settings_lockdialog).isChecked());
        // settings_online and settings_lock10 come up checked with no key saved. lock10 matches
        // LockManager counting an unset lockSettings of 0 as ten seconds.
        assertTrue(switchOf(a, R.id.settings_online).isChecked());
        assertFalse(switchOf(a, R.id.settings_notif_popup).isChecked());
        assertTrue(switchOf(a, R.id.settings_lock10).isChecked());
        // With notifications off, their options are hidden. The battery explanation shows even
        // though saveBattery was never saved, and one click later getBoolTrue reads false, so the
        // switch starts checked.
        assertEquals(View.GONE, a.findViewById(R.id.settings_notif_layout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.settings_savebatteryExp).getVisibility());

        // Each click saves at once, with no save step. lockDialog flips to false, notifications to
        // true, which reveals their options, and saveBattery to false, which hides the
        // explanation.
        switchOf(a, R.id.settings_lockdialog).performClick();
        assertFalse(Preferences.getBool(app, "lockDialog"));
        switchOf(a, R.id.settings_notif).performClick();
        assertTrue(Preferences.getBoolTrue(app, "notifications"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.settings_notif_layout).getVisibility());
        switchOf(a, R.id.settings_savebattery).performClick();
        assertFalse(Preferences.getBoolTrue(app, "saveBattery"));
        assertEquals(View.GONE, a.findViewById(R.id.settings_savebatteryExp).getVisibility());
    }

    @Test
    public void lockTimeSwitchesActAsOneGroup() {
        SettingsActivity a = open();
        switchOf(a, R.id.settings_lock20).performClick();
        // Turning lock20 on stores 20000 and turns lock10 off, so only one switch of the group
        // stays checked. lock1 then stores 1 and turns lock20 off.
        assertEquals(20000, Preferences.getLong(app, "lockSettings"));
        assertFalse(switchOf(a, R.id.settings_lock10).isChecked());
        switchOf(a, R.id.settings_lock1).performClick();
        assertEquals(1, Preferences.getLong(app, "lockSettings"));
        assertFalse(switchOf(a, R.id.settings_lock20).isChecked());
        // turning the chosen one off by hand keeps the stored value
        switchOf(a, R.id.settings_lock1).performClick();
        assertEquals(1, Preferences.getLong(app, "lockSettings"));
    }

    /**
     * Clicks one digit key four times. LockManagerTest shows the fourth digit completes an entry,
     * so this types a whole code such as 1111.
     */
    private static void type(View lock, int id) {
        for (int i = 0; i < 4; i++)
            lock.findViewById(id).performClick();
    }

    @Test
    public void resetPasswordAsksTheCurrentOneFirst() {
        SettingsActivity a = open();
        // A LockManager shown with no saved password takes the first four digits, 1111 here, as
        // the new password. The test checks only that something got stored.
        type(new LockManager(a, new LockManager.Callback() {
            public void correctPassword() {}
            public void incorrectPassword() {}
        }).show(), R.id.lock_1);
        String created = Preferences.getString(app, "password");
        assertTrue(created.length() > 0);

        // Reset shows the lock view in place of the settings layout. The wrong code 2222 leaves
        // the password as it was. The right code 1111 clears it to an empty string and brings the
        // layout back.
        a.findViewById(R.id.settings_resetPwd).performClick();
        View lock = a.findViewById(R.id.settings_lock);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.settings_layout).getVisibility());
        type(lock, R.id.lock_2);
        assertEquals(created, Preferences.getString(app, "password"));
        type(lock, R.id.lock_1);
        assertEquals("", Preferences.getString(app, "password"));
        assertEquals(View.GONE, lock.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.settings_layout).getVisibility());
    }

    @Test
    public void logOutResetsThePreferencesAndClosesTheApp() {
        // login2 is saved before MainActivity is built so that it signs in. Password, lock time
        // and guide are then set to values other than their defaults, so the log-out can be seen
        // resetting each one.
        Preferences.saveBool(app, "login2", true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Preferences.saveString(app, "password", "x");
        Preferences.saveLong(app, "lockSettings", 30000);
        Preferences.saveBool(app, "guide", false);
        // Pausing MainActivity here lets the test resume it after log-out, as returning to it
        // would.
        main.pause();
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        a.findViewById(R.id.settings_logout).performClick();
        assertTrue(a.isFinishing());
        // Log-out clears login2, the password and lockSettings, but sets guide back to true.
        assertFalse(Preferences.getBool(app, "login2"));
        assertEquals("", Preferences.getString(app, "password"));
        assertEquals(0, Preferences.getLong(app, "lockSettings"));
        assertTrue(Preferences.getBool(app, "guide"));
        // On resume after log-out, MainActivity finishes too, so the whole app closes.
        main.resume();
        assertTrue(main.get().isFinishing());
    }
}
