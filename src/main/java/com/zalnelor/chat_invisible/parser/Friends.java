/*
 * Fetches the user's friend list through the VK SDK and draws one row per friend in the friends
 * activity's content container. getFriends shows the spinner and requests friends with photo, sex
 * and online fields, in an order chosen by the friendsByRate preference. It then builds Friend
 * objects and hands them to addFriends. Tapping a row opens the chat screen for that friend and
 * closes the friends screen.
 */
package com.zalnelor.chat_invisible.parser;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalnelor.chat_invisible.ChatActivity;
import com.zalnelor.chat_invisible.FriendsActivity;
import com.zalnelor.chat_invisible.R;
import com.zalnelor.chat_invisible.addons.Preferences;
import com.zalnelor.chat_invisible.model.Friend;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Friends {

    private FriendsActivity activity;
    /**
     * Replaced by each response that carries items, and read by addFriends, so it must be set
     * before any rows are drawn.
     */
    private List<Friend> friends;

    public Friends(FriendsActivity activity) {
        this.activity = activity;
    }

    public void getFriends() {
        activity.swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                activity.swipeLayout.setRefreshing(true);
            }
        });

        // With friendsByRate true the server orders friends by hints, otherwise by name. The
        // request gets up to 5 attempts.
        VKRequest request = VKApi.friends().get(VKParameters.from("order", Preferences.getBoolTrue(activity, "friendsByRate") ? "hints" : "name", VKApiConst.FIELDS, "photo_100,sex,online"));
        request.attempts = 5;
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                if(response.json!=null) {
                    JSONObject responce = response.json.optJSONObject("response");
                    if(responce!=null) {
                        JSONArray items = responce.optJSONArray("items");
                        if(items!=null) {
                            // The list is replaced only when an items array arrives. A failed
                            // request only stops the spinner.
                            friends = new ArrayList<>();
                            for(int i=0; i<items.length(); i++) {
                                JSONObject profile = items.optJSONObject(i);
                                // Online code is 0 when offline, 1 when online and 2 when online
                                // from mobile; online=1 with online_mobile=0 gives 1. Sex is
                                // stored raw and read later for the title and placeholder.
                                friends.add(new Friend(profile.optLong("id"), profile.optString("first_name") + " " + profile.optString("last_name"),
                                        profile.optString("photo_100"), profile.optInt("online")==1 ? profile.optInt("online_mobile")==1 ? 2 : 1 : 0,
                                        profile.optInt("sex")));
                            }
                            addFriends();
                            activity.swipeLayout.setRefreshing(false);
                        }
                    }
                }
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                super.attemptFailed(request, attemptNumber, totalAttempts);
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                activity.swipeLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Clears the container and adds one row per friend, in the order the server returned them.
     */
    private void addFriends() {
        activity.content.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for(int i=0; i<friends.size(); i++) {
            final Friend friend = friends.get(i);

            View chat = inflater.inflate(R.layout.item_friend, activity.content, false);
            chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chat title is a gender label, not the friend's name: sex 2 gives the boy
                    // string and any other value the girl string.
                    startChat(friend.getSex()==2 ? activity.getString(R.string.boy) : activity.getString(R.string.girl), friend.getId(), friend.getOnline());
                }
            });

            CircleImageView photo = (CircleImageView) chat.findViewById(R.id.item_friend_photo);
            // The placeholder drawable follows sex, sex2 for 2 and sex1 otherwise, and shows until
            // Picasso finishes loading photo_100.
            int def = R.drawable.sex1;
            if(friend.getSex()==2)
                def = R.drawable.sex2;
            Picasso.with(activity).load(friend.getPhoto()).placeholder(def).into(photo);

            TextView title = (TextView) chat.findViewById(R.id.item_friend_name);
            title.setText(friend.getTitle());

            ImageView online_i = (ImageView) chat.findViewById(R.id.item_friend_online);

            // A getOnlineR value of 0 hides the indicator; any other value is used as its image
            // resource.
            if(friend.getOnlineR()==0)
                online_i.setVisibility(View.GONE);
            else
                online_i.setImageResource(friend.getOnlineR());

            activity.content.addView(chat);
        }
    }


    /**
     * Sets the subtitle by online code: 0 gives an empty string, 1 the online label and 2 the
     * mobile-online label. It then finishes FriendsActivity after starting the chat, so the
     * friends screen leaves the back stack.
     */
    private void startChat(String title, long user_id, int online) {
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("user_id", user_id);
        if(online==0)
            intent.putExtra("subtitle", "");
        if(online==1)
            intent.putExtra("subtitle", activity.getString(R.string.online));
        if(online==2)
            intent.putExtra("subtitle", activity.getString(R.string.online_mobile));
        activity.startActivity(intent);
        activity.finish();
    }
}
