/*
 * Builds a ten-digit PIN pad, collects four digits and compares their hash with the one stored in
 * preferences, reporting the outcome through Callback. When no password is stored, the first
 * four-digit entry becomes the password. show must run before any digit is typed, because it
 * creates the circles and buttons that password() uses. A successful unlock saves its time, and
 * show calls correctPassword directly if it is reopened within the lock window.
 */
package com.zalnelor.lockmanager;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zalnelor.chat_invisible.Constants;
import com.zalnelor.chat_invisible.R;
import com.zalnelor.chat_invisible.addons.Preferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LockManager {

    private AppCompatActivity activity;

    /**
     * password holds the stored hash; pass collects the digits typed so far and is cleared after
     * every four-digit attempt.
     */
    private String password = "";
    private String pass = "";

    /**
     * True when show found a stored password; until then a complete entry is saved as the new
     * password.
     */
    private boolean passwordCreated = false;

    private Button[] buttons;
    /**
     * Index i holds the button for digit i; show relies on this order to append the right digit.
     */
    private static final int ids[] = {
            R.id.lock_0,
            R.id.lock_1,
            R.id.lock_2,
            R.id.lock_3,
            R.id.lock_4,
            R.id.lock_5,
            R.id.lock_6,
            R.id.lock_7,
            R.id.lock_8,
            R.id.lock_9
    };
    private LockCircles circles;

    /**
     * Counts timer ticks so that the red circles are cleared on the second tick, not the first.
     */
    private int tick = 0;
    private CountDownTimer timer;
    private Callback callback;

    public interface Callback {
        void correctPassword();

        void incorrectPassword();
    }

    public LockManager(final AppCompatActivity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;

        // CountDownTimer calls onTick right after start and then every 2000 ms. The first tick
        // only sets tick; the second, about two seconds after a wrong code, resets the circles and
        // cancels the timer before the 5000 ms run ends.
        timer = new CountDownTimer(5000, 2000) {
            public void onTick(long millisUntilFinished) {
                if (tick == 0) {
                    tick = 1;
                } else {
                    if (circles != null) circles.reset();
                    timer.cancel();
                }
            }

            public void onFinish() {
            }
        };
    }

    public View show() {
        // A stored value longer than one character counts as an existing password; resetPassword
        // stores an empty string.
        if (Preferences.getString(activity, "password").length() > 1) {
            passwordCreated = true;
            password = Preferences.getString(activity, "password");

            // Unlocks at once if the last success falls within the window from
            // Constants.getTimeLock. Example: with a 60000 ms window and a last unlock at 1000000,
            // a call at 1030000 passes, since 970000 < 1000000. The pad view is still built and
            // returned.
            if (System.currentTimeMillis() - Constants.getTimeLock(activity) < Preferences.getLong(activity, "lock")) {
                callback.correctPassword();
            }
        } else {
            Toast.makeText(activity, activity.getString(R.string.password_create), Toast.LENGTH_LONG).show();
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        FrameLayout lockLayout = (FrameLayout) inflater.inflate(R.layout.activity_lock, null);

        circles = (LockCircles) lockLayout.findViewById(R.id.lock_circles);

        buttons = new Button[10];
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = (Button) lockLayout.findViewById(ids[i]);
            final int finalI = i;
            buttons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pass = pass + Integer.toString(finalI);
                    password();
                }
            });
        }

        return lockLayout;
    }

    private void password() {
        // Under four digits: cancel any pending red reset so it cannot wipe the progress just
        // shown, and light one circle per digit.
        if (pass.length() < 4) {
            timer.cancel();
            circles.click(pass.length());
        } else {
            String passw = encrypt(pass);

            // With no stored password the new hash is saved and then matches itself below, so
            // creating a password also counts as a successful unlock.
            if (!passwordCreated) {
                password = passw;
                Preferences.saveString(activity, "password", password);
                Toast.makeText(activity, activity.getString(R.string.password_created), Toast.LENGTH_SHORT).show();
            }

            if (passw.equals(password)) {
                // Timestamp that show reads for the lock window.
                Preferences.saveLong(activity, "lock", System.currentTimeMillis());
                callback.correctPassword();

                pass = "";
                tick = 0;
                circles.reset();
            } else {
                callback.incorrectPassword();

                circles.incorrect();
                pass = "";
                tick = 0;
                // Starts the timer that clears the red circles after about two seconds.
                timer.start();
            }
        }
    }

    public static void resetPassword(Context context) {
        Preferences.saveString(context, "password", "");
    }

    private String encrypt(String pass) {
        // Keeps only the letters of the hex digest, so only a to f remain and the length varies
        // with the hash. Example: a digest starting 3f9a0b keeps fab.
        return md5(pass).replaceAll("[^A-Za-z]", "");
    }

    private String md5(String string) {
        String result = null;

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] messageDigest = digest.digest(string.getBytes());
            StringBuffer hexString = new StringBuffer();
            // ORing 0x100 forces three hex digits and substring(1, 3) keeps the last two, which
            // keeps leading zeros. Example: byte 0x0a becomes 0x10a, "10a", then "0a".
            for (int i = 0; i < messageDigest.length; i++) {
                // two lowercase hex digits per byte
                hexString.append(Integer.toHexString(messageDigest[i] & 0xff | 0x100).substring(1, 3));
            }
            result = hexString.toString();
        } catch (NoSuchAlgorithmException ex) {
        }

        // Stays null if the MD5 algorithm is unavailable.
        return result;
    }

}
