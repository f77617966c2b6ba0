/*
 * Wires up the toolbar, the swipe layout and the row container, then gives one Friends instance
 * both the first load and every swipe refresh. swipeLayout and content are public because
 * ProtectedTest reads them.
 */
package com.zalnelor.chat_invisible;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;

import com.zalnelor.chat_invisible.parser.Friends;

/**
 * The friend list, loaded by Friends on start and again on pull to refresh.
 */
public class FriendsActivity extends AppCompatActivity {
    public SwipeRefreshLayout swipeLayout;
    public LinearLayout content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);

        Toolbar toolbar = (Toolbar) findViewById(R.id.friends_toolbar);
        setSupportActionBar(toolbar);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.friends_swipe);
        content = (LinearLayout) findViewById(R.id.friends_content);

        // One instance serves the first load and every refresh; it is final so the listener can
        // capture it.
        final Friends friends = new Friends(this);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                friends.getFriends();
            }
        });
        friends.getFriends();
    }
}
