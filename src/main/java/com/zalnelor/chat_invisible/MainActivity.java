/*
 * Shows the dialog list. On first launch it starts VK SDK login; once login2 is saved, it builds
 * the views, shows cached dialogs and then fresh ones, and starts LongPollService with a local
 * broadcast receiver. Update batches either reload the dialog list or swap a dialog's text for a
 * typing label, and the next broadcast restores that text. The unlock, friends and settings menu
 * items first pass a LockManager password screen. The pause flag makes the receiver ignore
 * broadcasts while the activity is hidden, and onDestroy unregisters the receiver and may stop the
 * service.
 */
package com.zalnelor.chat_invisible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnelor.chat_invisible.addons.CacheManager;
import com.zalnelor.chat_invisible.addons.Preferences;
import com.zalnelor.chat_invisible.addons.Utils;
import com.zalnelor.chat_invisible.model.Dialog;
import com.zalnelor.chat_invisible.parser.Api;
import com.zalnelor.chat_invisible.parser.Dialogs;
import com.zalnelor.lockmanager.LockManager;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    public Api api;

    public SwipeRefreshLayout swipeLayout;
    public LinearLayout content;
    private Dialogs dialogs;
    private TextView guide;
    private LongPollReceiver receiver;
    /**
     * typing maps a dialog id to the text its view showed before the typing label; ids lists the
     * dialogs now showing that label.
     */
    private HashMap<Long, String> typing;
    private List<Long> ids;

    /**
     * Set only when logged in; it is true from onPause until onResume, and the receiver skips
     * broadcasts during that time.
     */
    private boolean pause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before login or any API request; the service uses the same id in its own
        // initialization.
        VKSdk.customInitialize(this, 5229266, VKSdk.getApiVersion());

        // login2 is saved only after a successful login; otherwise the login result arrives in
        // onActivityResult, which then calls addViews.
        if (Preferences.getBool(MainActivity.this, "login2")) {
            addViews();
        } else {
            VKSdk.login(this, "messages", "photos");
        }
    }

    public void addViews() {
        Utils.removeNotification(this);
        setContentView(R.layout.activity_main);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.main_swipe);
        content = (LinearLayout) findViewById(R.id.main_content);
        dialogs = new Dialogs(this);

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                dialogs.getDialogs(true);
            }
        });

        api = new Api(this);
        api.getBaseInfo();

        // Cached dialogs are shown first if there are any, then getDialogs(true) loads fresh ones;
        // the pull-to-refresh gesture makes the same call.
        List<Dialog> dia = CacheManager.getItems(this);
        if (dia.size() > 0)
            dialogs.setDialogs(dia);

        dialogs.getDialogs(true);
        doLongPoll("start");

        guide();
    }

    private void guide() {
        guide = (TextView) findViewById(R.id.main_guide);

        // While the guide flag holds, the guide hides the content until it is tapped; the tap
        // clears the flag, so the guide is not shown again.
        if (Preferences.getBoolTrue(this, "guide")) {
            guide.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);

            guide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guide.setVisibility(View.GONE);
                    content.setVisibility(View.VISIBLE);
                    Preferences.saveBool(MainActivity.this, "guide", false);
                }
            });
        } else {
            guide.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // VKSdk.onActivityResult returns false for results that are not its own, which are then
        // passed on to super.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                // Setting logout to true makes later login failures finish the activity without a
                // toast, and makes onResume finish instead of logging in again.
                Preferences.saveBool(MainActivity.this, "login2", true);
                Preferences.saveBool(MainActivity.this, "logout", true);
                addViews();
            }

            @Override
            public void onError(VKError error) {
                // The toast shows only while logout was never set, that is, before any successful
                // login; either way the activity finishes.
                if (!Preferences.getBool(MainActivity.this, "logout")) {
                    Toast.makeText(MainActivity.this, getString(R.string.auth_failed), Toast.LENGTH_LONG).show();
                    Preferences.saveBool(MainActivity.this, "logout", false);
                }

                finish();
            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (item.getItemId() == R.id.menu_unlock) {
            showLock(2);
        } else if (item.getItemId() == R.id.menu_notes) {
            // The notes chat opens only after a positive baseId and a non-empty baseName are
            // stored; it starts a chat with that id.
            if (Preferences.getInt(this, "baseId") > 0 && Preferences.getString(this, "baseName").length() > 0) {
                dialogs.startChat(Preferences.getString(this, "baseName"),
                        Preferences.getInt(MainActivity.this, "baseId"), 0);
            }
        } else if (item.getItemId() == R.id.menu_friends) {
            showLock(3);
        } else if (item.getItemId() == R.id.menu_settings) {
            showLock(1);
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Code 1 opens settings, 2 calls addDialogs(false) and 3 opens friends, but only after a
     * correct password; the main layout stays hidden while the lock is shown, and a wrong password
     * leaves the lock up.
     */
    private void showLock(final int code) {
        final LinearLayout layout = (LinearLayout) findViewById(R.id.main_layout);
        final LinearLayout lockLayout = (LinearLayout) findViewById(R.id.main_lock);
        LockManager lockManager = new LockManager(this,
                new LockManager.Callback() {
                    @Override
                    public void correctPassword() {
                        lockLayout.setVisibility(View.GONE);
                        lockLayout.removeAllViews();
                        layout.setVisibility(View.VISIBLE);
                        if (code == 1)
                            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                        if (code == 2)
                            dialogs.addDialogs(false);
                        if (code == 3)
                            startActivity(new Intent(MainActivity.this, FriendsActivity.class));
                    }

                    @Override
                    public void incorrectPassword() {
                    }
                });
        layout.setVisibility(View.GONE);
        lockLayout.setVisibility(View.VISIBLE);
        View lock = lockManager.show();
        // The check fails only if show() itself changed the visibility, for example by calling
        // correctPassword; in that case the lock view is not added.
        if (lockLayout.getVisibility() == View.VISIBLE) lockLayout.addView(lock);
    }

    /**
     * "start" registers the receiver before starting the service, so the first broadcast is not
     * missed. "stop" stops the service only when saveBattery holds; otherwise polling goes on
     * after the activity is destroyed.
     */
    private void doLongPoll(String command) {
        switch (command) {
            case "start":
                IntentFilter updatesFilter = new IntentFilter(LongPollService.START);
                receiver = new LongPollReceiver();
                LocalBroadcastManager.getInstance(this).registerReceiver(receiver, updatesFilter);

                Intent i = new Intent(this, LongPollService.class);
                startService(i);
                break;
            case "stop":
                // The receiver is only registered once the views were added
                if (receiver != null)
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

                if (Preferences.getBoolTrue(this, "saveBattery"))
                    stopService(new Intent(this, LongPollService.class));
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (pause) {
            pause = false;

            // On return it clears the notification, keeps the keyboard hidden, and reloads dialogs
            // if logged in; otherwise it finishes if logout is set, or else starts login again.
            Utils.removeNotification(this);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if (Preferences.getBool(this, "login2"))
                dialogs.getDialogs(false);
            else if (Preferences.getBool(this, "logout"))
                finish();
            else
                VKSdk.login(this, "messages");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (Preferences.getBool(this, "login2"))
            pause = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        doLongPoll("stop");
    }

    public class LongPollReceiver extends BroadcastReceiver {
        public LongPollReceiver() {
            // A new receiver resets the typing state shared with the activity.
            typing = new HashMap<>();
            ids = new ArrayList<>();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!pause) {
                // Each broadcast first restores the saved text of views showing the typing label,
                // so the label lasts only until the next broadcast.
                for (int i = 0; i < ids.size(); i++) {
                    TextView view = (TextView) content.findViewWithTag(ids.get(i));
                    if (view != null)
                        view.setText(typing.get(ids.get(i)));
                }
                ids.clear();

                int[] code = intent.getIntArrayExtra(LongPollService.CODE);
                long[] id = intent.getLongArrayExtra(LongPollService.ID);

                // A batch is skipped if the arrays differ in length; each entry with a code from 1
                // to 7 calls getDialogs(false), so one batch may reload several times.
                if (code.length == id.length) {
                    for (int i = 0; i < code.length; i++) {
                        if (code[i] >= 1 && code[i] <= 7)
                            dialogs.getDialogs(false);

                        if (code[i] == 61) {
                            TextView view = (TextView) content.findViewWithTag(id[i]);

                            if (view != null) {
                                String last = view.getText().toString();
                                // Skips views already showing the label, so the saved text is
                                // never overwritten with the label itself.
                                if (!last.contains(getString(R.string.typing))) {
                                    typing.put(id[i], last);
                                    ids.add(id[i]);
                                    view.setText(getString(R.string.typing));
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
