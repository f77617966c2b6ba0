/*
 * Loads the user's recent private conversations through the VK SDK and draws them as rows in the
 * main activity's content container. getDialogs fetches the last count dialogs and gathers each
 * user's date, preview text, read flag and direction flag into maps keyed by user id. After a
 * short delay, getUsers fetches those users' profiles and turns each one into a Dialog. The list
 * is sorted newest first, then cached and drawn by addDialogs, which setDialogs also reaches
 * directly. The dialogs field and count are shared across these calls: getDialogs must create the
 * list before getUsers clears it, and the load-more button grows count for the next fetch.
 */
package com.zalnelor.chat_invisible.parser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.zalnelor.chat_invisible.ChatActivity;
import com.zalnelor.chat_invisible.MainActivity;
import com.zalnelor.chat_invisible.R;
import com.zalnelor.chat_invisible.addons.CacheManager;
import com.zalnelor.chat_invisible.addons.Preferences;
import com.zalnelor.chat_invisible.addons.Utils;
import com.zalnelor.chat_invisible.model.Dialog;
import com.zalnelor.lockmanager.LockManager;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Dialogs {

    // VK application id (placeholder)
    private static final int VK_APP_ID = 1234567;

    /**
     * Holds the swipe-refresh layout, the content container and the strings that every method here
     * reads or writes.
     */
    private MainActivity activity;
    /**
     * Number of dialogs requested per fetch. It starts at 15 and grows by 5 with each tap on the
     * load-more button, so two taps request 25.
     */
    private int count = 15;
    /**
     * Current dialog list. Each getDialogs response creates it fresh, getUsers refills it and
     * setDialogs replaces it. It stays null until one of those runs, and addDialogs draws nothing
     * while it is null.
     */
    private List<Dialog> dialogs;

    public Dialogs(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The spinner is turned on through post, so it runs from the swipe layout's message queue
     * rather than immediately.
     */
    public void getDialogs(boolean showLoading) {
        // Re-initializes the SDK with the app id and the SDK's own API version before every fetch.
        VKSdk.customInitialize(activity, VK_APP_ID, VKSdk.getApiVersion());
        if(showLoading)
            activity.swipeLayout.post(new Runnable() {
                @Override
                public void run() {
                    activity.swipeLayout.setRefreshing(true);
                }
            });


        // Asks for count dialogs with message previews capped at 64 characters. The request is
        // retried up to 5 times.
        VKRequest request = VKApi.messages().getDialogs(VKParameters.from(VKApiConst.COUNT, count,  "preview_length", 64));
        request.attempts = 5;
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                if(response.json!=null) {
                    // A fresh list is created for every response with a body, before any parsing,
                    // so a response without items leaves an empty list.
                    dialogs = new ArrayList<>();
                    JSONObject responce = response.json.optJSONObject("response");
                    if(responce!=null) {
                        // users_id collects a comma-separated id list for the profile request,
                        // such as "11,22,33". The four maps keep each user's last message fields,
                        // keyed by the id cast to int.
                        final StringBuilder users_id = new StringBuilder("");
                        final HashMap<Integer, Long> user_date = new HashMap<>();
                        final HashMap<Integer, String> user_body = new HashMap<>();
                        final HashMap<Integer, Boolean> user_read = new HashMap<>();
                        final HashMap<Integer, Boolean> user_out = new HashMap<>();
                        JSONArray items = responce.optJSONArray("items");
                        if(items!=null) {
                            for(int i=0; i<items.length(); i++) {
                                JSONObject item = items.optJSONObject(i);
                                JSONObject message = item.optJSONObject("message");
                                long date = message.optLong("date");
                                long user_id = message.optLong("user_id");
                                long chat_id = message.optLong("chat_id");
                                String body = message.optString("body");
                                // Rows with a nonzero chat_id are skipped entirely, so only
                                // one-to-one conversations reach the maps.
                                if(chat_id==0) {
                                    users_id.append(String.valueOf(user_id));
                                    if(i<items.length()-1)
                                        users_id.append(",");
                                    JSONArray attachments = message.optJSONArray("attachments");
                                    // An empty preview is replaced by a label for the first
                                    // attachment's type. If it is still empty and messages were
                                    // forwarded, it is replaced by the generic messages string.
                                    // When both are present the attachment label wins, because the
                                    // body is no longer empty.
                                    if(attachments!=null && body.length()==0)
                                        body = Utils.typeToString(activity, attachments.optJSONObject(0).optString("type"));
                                    JSONArray fwd = message.optJSONArray("fwd_messages");
                                    if(fwd!=null && body.length()==0)
                                        body = activity.getString(R.string.messages);
                                    // A repeated user id overwrites the earlier entry in each map.
                                    user_date.put((int) user_id, date);
                                    user_body.put((int) user_id, body);
                                    user_read.put((int) user_id, message.optInt("read_state")==1);
                                    user_out.put((int) user_id, message.optInt("out") == 1);
                                }
                            }

                            // The profile request starts 300 ms after this response, on the thread
                            // where this Handler was created. The maps and id builder are final so
                            // the runnable can capture them.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getUsers(users_id.toString(), user_date, user_body, user_read, user_out);
                                }
                            }, 300);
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
                // A failed fetch only stops the spinner; the rows already on screen stay as they
                // were.
                activity.swipeLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Resolves each collected id to a profile with sex and online fields. It then rebuilds the
     * list by pairing each profile with the message fields stored under its id.
     */
    private void getUsers(String users, final HashMap<Integer, Long> date, final HashMap<Integer, String> body, final HashMap<Integer, Boolean> read, final HashMap<Integer, Boolean> out) {
        VKRequest request = VKApi.users().get(VKParameters.from(VKApiConst.USER_IDS, users, VKApiConst.FIELDS, "sex,online"));
        request.attempts = 5;
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                if(response.json!=null) {
                    JSONArray responce = response.json.optJSONArray("response");
                    if(responce!=null) {
                        // Clears the list that getDialogs just created, so only profiles returned
                        // here become rows.
                        dialogs.clear();
                        for(int i=0; i<responce.length(); i++) {
                            JSONObject profile = responce.optJSONObject(i);
                            // The online code is 0 when offline, 1 when online and 2 when online
                            // from mobile; for example, online=1 with online_mobile=1 gives 2. A
                            // sex of 1 selects the girl label and the sex1 drawable. Any other
                            // value, including 0, selects the boy label and sex2.
                            dialogs.add(new Dialog(date.get(profile.optInt("id")), profile.optInt("id"), profile.optInt("sex")==1 ? activity.getString(R.string.girl) : activity.getString(R.string.boy),
                                    profile.optString("first_name") + " " + profile.optString("last_name"), body.get(profile.optInt("id")),
                                    profile.optInt("sex")==1 ? R.drawable.sex1 : R.drawable.sex2,
                                    profile.optInt("online")==1 ? profile.optInt("online_mobile")==1 ? 2 : 1 : 0, out.get(profile.optInt("id")), read.get(profile.optInt("id"))));
                        }
                    }
                }
                // Sorts by date, newest first. For dates 100 and 200, compare(100, 200) returns 1,
                // so the dialog dated 200 is placed first.
                Collections.sort(dialogs, new Comparator<Dialog>() {
                    @Override
                    public int compare(Dialog lhs, Dialog rhs) {
                        long first = lhs.getDate(), second = rhs.getDate();
                        return first<second ? 1 : (first==second ? 0 : -1);
                    }
                });
                // Draws with cache true, so the fresh list is also stored through CacheManager.
                addDialogs(true);
                activity.swipeLayout.setRefreshing(false);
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
     * Replaces the list wholesale and draws it the same way as a fetched list, including caching
     * and the lock on opening.
     */
    public void setDialogs(List<Dialog> list) {
        dialogs = list;
        addDialogs(true);
    }

    /**
     * Rebuilds the content container from scratch on every call, and cache picks the mode. When
     * true, it saves the list, guards opening behind the lock if the lockDialog preference is set,
     * adds a long-press that shows the full title after the password, and labels rows with
     * getTitle. When false, it opens chats directly, adds no long-press and labels rows with
     * getFullTitle.
     */
    public void addDialogs(final boolean cache) {
        activity.content.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(dialogs!=null) {
            if(cache)
                CacheManager.addItems(activity, dialogs);
            for(int i=0; i<dialogs.size(); i++) {
                final Dialog dialog = dialogs.get(i);
                View chat = inflater.inflate(R.layout.item_dialog, activity.content, false);
                chat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(cache) {
                            // The lock view takes main_layout's place inside main_lock. A correct
                            // password restores main_layout, empties main_lock and opens the chat;
                            // a wrong one leaves the lock screen showing.
                            if(Preferences.getBool(activity, "lockDialog")) {
                                final LinearLayout content_layout = (LinearLayout) activity.findViewById(R.id.main_layout);
                                final LinearLayout content_lock = (LinearLayout) activity.findViewById(R.id.main_lock);

                                LockManager lock = new LockManager(activity, new LockManager.Callback() {
                                    @Override
                                    public void correctPassword() {
                                        content_lock.setVisibility(View.GONE);
                                        content_lock.removeAllViews();
                                        content_layout.setVisibility(View.VISIBLE);

                                        startChat(dialog.getTitle(), dialog.getUserId(), dialog.getOnline());
                                    }

                                    @Override
                                    public void incorrectPassword() {

                                    }
                                });
                                content_layout.setVisibility(View.GONE);
                                content_lock.setVisibility(View.VISIBLE);

                                View view = lock.show();
                                // The lock view is added only if main_lock is still visible after
                                // show() returns.
                                if (content_lock.getVisibility() == View.VISIBLE) content_lock.addView(view);
                            } else
                                startChat(dialog.getTitle(), dialog.getUserId(), dialog.getOnline());
                        } else
                            startChat(dialog.getTitle(), dialog.getUserId(), dialog.getOnline());
                    }
                });
                if(cache) {
                    // Long-press asks for the password whatever the lockDialog preference says,
                    // before toasting the full title.
                    chat.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            final LinearLayout content_layout = (LinearLayout) activity.findViewById(R.id.main_layout);
                            final LinearLayout content_lock = (LinearLayout) activity.findViewById(R.id.main_lock);

                            LockManager lock = new LockManager(activity, new LockManager.Callback() {
                                @Override
                                public void correctPassword() {
                                    content_lock.setVisibility(View.GONE);
                                    content_lock.removeAllViews();
                                    content_layout.setVisibility(View.VISIBLE);

                                    Toast.makeText(activity, dialog.getFullTitle(), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void incorrectPassword() {

                                }
                            });
                            content_layout.setVisibility(View.GONE);
                            content_lock.setVisibility(View.VISIBLE);

                            View view = lock.show();
                            if (content_lock.getVisibility() == View.VISIBLE) content_lock.addView(view);

                            // Returning true consumes the long press, so the click listener does
                            // not also fire for the same touch.
                            return true;
                        }
                    });
                }

                CircleImageView photo = (CircleImageView) chat.findViewById(R.id.item_dialog_photo);
                photo.setImageResource(dialog.getPhoto());

                TextView name = (TextView) chat.findViewById(R.id.item_dialog_name);

                if(cache)
                    name.setText(dialog.getTitle());
                else
                    name.setText(dialog.getFullTitle());

                CircleImageView photo2 = (CircleImageView) chat.findViewById(R.id.item_dialog_photo2);
                // A second avatar appears only when the last message is outgoing, filled from the
                // basePhoto preference URL when one is stored. Incoming rows hide it.
                if(dialog.isOut()) {
                    if(Preferences.getString(activity, "basePhoto").length()>0) {
                        Picasso.with(activity).load(Preferences.getString(activity, "basePhoto")).into(photo2);
                    }
                } else
                    photo2.setVisibility(View.GONE);

                TextView body = (TextView) chat.findViewById(R.id.item_dialog_body);
                body.setTag(dialog.getUserId());

                // Unread rows show the HTML-escaped preview in bold, and escaping stops markup in
                // message text from being parsed by Html.fromHtml. For an outgoing unread message
                // only the preview gets the translucent tint and a leading space; for an incoming
                // one the whole row is tinted.
                if (!dialog.isReadState()) {
                    if(dialog.isOut()) {
                        body.setText(Html.fromHtml("&nbsp;<b>" + TextUtils.htmlEncode(dialog.getBody()) + "</b>"));
                        body.setBackgroundColor(Color.parseColor("#402196f3"));
                    } else {
                        body.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(dialog.getBody()) + "</b>"));
                        chat.setBackgroundColor(Color.parseColor("#402196f3"));
                    }
                } else
                    body.setText(dialog.getBody());

                ImageView online_i = (ImageView) chat.findViewById(R.id.item_dialog_online);

                // A getOnlineR value of 0 hides the indicator; any other value is used as its
                // image resource.
                if(dialog.getOnlineR()==0)
                    online_i.setVisibility(View.GONE);
                else
                    online_i.setImageResource(dialog.getOnlineR());

                activity.content.addView(chat);
                // A load-more button is appended after the last row; tapping it raises count by 5
                // and refetches with the spinner. An empty list draws no rows and no button.
                if(i==dialogs.size()-1 && dialogs.size()>0) {
                    View button_more = inflater.inflate(R.layout.chat_button, null);
                    Button more = (Button) button_more.findViewById(R.id.chat_load_more);

                    more.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            count = count + 5;
                            getDialogs(true);
                        }
                    });
                    activity.content.addView(button_more);
                }
            }
        }
    }


    /**
     * Opens the chat screen for one user, with a subtitle set by the online code. Code 0 gives an
     * empty string, 1 the online label and 2 the mobile-online label; any other code adds no
     * subtitle extra.
     */
    public void startChat(String title, long user_id, int online) {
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
    }
}
