/*
 * Turns the launching intent's extras into a chat screen and then hands the work to two helpers.
 * Messages fills the one list kept here with the history, and Api sends, reports typing and looks
 * up last activity. The receiver reloads that same list through Messages when a
 * LongPollService.START broadcast pairs code 4 with this user_id. The receiver is registered at
 * the end of onCreate, once messages exists, and unregistered in onDestroy.
 */
package com.zalnelor.chat_invisible;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zalnelor.chat_invisible.model.Message;
import com.zalnelor.chat_invisible.parser.Api;
import com.zalnelor.chat_invisible.parser.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * One conversation: the history from Messages, the last-seen subtitle, typing notices, sending
 * and the sticker picker. It reloads when a new message for its user is announced.
 */
public class ChatActivity extends AppCompatActivity {
    /**
     * ChatTest and AttachmentsTest read the public views directly.
     */
    public Toolbar toolbar;
    public EditText edit;
    public LinearLayout content;
    public ScrollView scroll;
    public Api api;
    public int count;
    public ProgressDialog progressDialog;

    private Messages messages;
    /**
     * Passed to every getMessages call, both on opening and on each broadcast reload, so all loads
     * work on this one list.
     */
    private final List<Message> list = new ArrayList<>();
    /**
     * The peer of this chat, taken from the user_id extra; it decides which broadcasts cause a
     * reload and is the target of every Api call here.
     */
    private long user_id;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int[] code = intent.getIntArrayExtra(LongPollService.CODE);
            long[] id = intent.getLongArrayExtra(LongPollService.ID);
            // CODE and ID are read as parallel arrays; stopping at the shorter one keeps a length
            // mismatch from indexing past the end of either.
            for (int i = 0; i < code.length && i < id.length; i++) {
                if (code[i] == 4 && id[i] == user_id) {
                    messages.getMessages(ChatActivity.this, list);
                    // At most one reload per broadcast: codes [4, 4] with ids [101, 101] in chat
                    // 101 still load only once.
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Bundle extras = getIntent().getExtras();
        user_id = extras.getLong("user_id");
        // Defaults to an empty string, so the length check further down works when no subtitle
        // extra was sent.
        String subtitle = extras.getString("subtitle", "");

        toolbar = (Toolbar) findViewById(R.id.chat_toolbar);
        toolbar.setTitle(extras.getString("title"));
        toolbar.setSubtitle(subtitle);
        setSupportActionBar(toolbar);

        edit = (EditText) findViewById(R.id.chat_edit);
        content = (LinearLayout) findViewById(R.id.chat_content);
        scroll = (ScrollView) findViewById(R.id.chat_scroll);
        api = new Api(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        messages = new Messages(this, user_id);
        messages.getMessages(this, list);
        // The last argument is true exactly when the intent carried no subtitle, as in ChatTest's
        // chat with user 999.
        api.getLastActivity(this, user_id, subtitle.length() == 0);

        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit that leaves some text sends a typing notice, so typing "W" makes one
                // setActivity call; clearing the field sends none.
                if (s.length() > 0)
                    api.setTyping(user_id);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                api.sendMessage(ChatActivity.this, user_id);
            }
        });

        findViewById(R.id.chat_sticker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sticker picker gets this chat's user_id.
                startActivity(new Intent(ChatActivity.this, StickerActivity.class).putExtra("user_id", user_id));
            }
        });

        // Registered only after messages is assigned, because onReceive calls it.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(LongPollService.START));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, the finished activity would stay registered and keep reloading its list.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
