/*
 * Wraps VK API calls made through the VK SDK for the chat screens, running each request
 * asynchronously with five attempts. Several calls are rate-limited by timestamps kept in
 * Preferences. Each stamp is written only in onComplete, so a failed request leaves the next call
 * free to retry. sendMessage first shows the text locally through addMessage. On success or
 * failure it posts the same local broadcast that LongPollService uses. setOnline, markAsRead and
 * setTyping do nothing when their preference switch is off.
 */
package com.zalnelor.chat_invisible.parser;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnelor.chat_invisible.ChatActivity;
import com.zalnelor.chat_invisible.LongPollService;
import com.zalnelor.chat_invisible.R;
import com.zalnelor.chat_invisible.StickerActivity;
import com.zalnelor.chat_invisible.addons.Preferences;
import com.zalnelor.chat_invisible.addons.Utils;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUser;

import java.text.ParseException;

import org.json.JSONArray;

public class Api {
    // VK application id (placeholder)
    private static final int VK_APP_ID = 0;

    /**
     * Used for Preferences and the broadcast manager. The request callbacks use it later, after
     * the calling method has returned.
     */
    private Context context;

    public Api(Context context) {
        this.context = context;
        // Initializing in the constructor means the SDK is set up before any method of this
        // instance builds a request.
        VKSdk.customInitialize(context, VK_APP_ID, VKSdk.getApiVersion());
    }

    public void getBaseInfo() {
        // Refreshes the stored account photo, id and name at most once a minute. users.get is sent
        // without ids, so VK answers for the logged-in account.
        if (System.currentTimeMillis() - 60*1000 > Preferences.getLong(context, "basePhotoTime")) {
            VKRequest request = VKApi.users().get(VKParameters.from("fields", "photo_50"));
            request.attempts = 5;
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    if (response.json != null) {
                        JSONArray jsonUsers = response.json.optJSONArray("response");
                        if (jsonUsers != null) {
                            for (int i=0; i<jsonUsers.length(); i++) {
                                VKApiUser user = new VKApiUser().parse(jsonUsers.optJSONObject(i));
                                // Each entry overwrites the same keys, so the last entry returned
                                // is the one kept. The stamp is saved only once a response array
                                // was parsed.
                                Preferences.saveLong(context, "basePhotoTime", System.currentTimeMillis());
                                Preferences.saveString(context, "basePhoto", user.photo_50);
                                Preferences.saveInt(context, "baseId", user.id);
                                Preferences.saveString(context, "baseName", user.first_name+" "+user.last_name);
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
                }
            });
        }
    }

    public void setOnline() {
        if (Preferences.getBoolTrue(context, "online")) {
            // Calls account.setOnline at most once per 60 seconds. With onlineTime at 100000 ms, a
            // call at 150000 is skipped and one at 160001 goes out.
            if (System.currentTimeMillis() - 60*1000 > Preferences.getLong(context, "onlineTime")) {
                VKRequest request = new VKRequest("account.setOnline", VKParameters.from());
                request.attempts = 5;
                request.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        Preferences.saveLong(context, "onlineTime", System.currentTimeMillis());
                    }

                    @Override
                    public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                        super.attemptFailed(request, attemptNumber, totalAttempts);
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                    }
                });
            }
        }
    }

    public void markAsRead(String ids) {
        if (Preferences.getBoolTrue(context, "markasread")) {
            // There is no rate limit and nothing is saved: every call sends the request, and its
            // result is ignored.
            VKRequest request = new VKRequest("messages.markAsRead", VKParameters.from("message_ids", ids));
            request.attempts = 5;
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                }

                @Override
                public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                    super.attemptFailed(request, attemptNumber, totalAttempts);
                }

                @Override
                public void onError(VKError error) {
                    super.onError(error);
                }
            });
        }
    }

    public void setTyping(final long id) {
        if (Preferences.getBoolTrue(context, "typing")) {
            // The key includes the peer id, so typing notices to different users are each limited
            // separately to one per 5 seconds.
            if (System.currentTimeMillis() - 5*1000 > Preferences.getLong(context, "typingTime_"+id)) {
                VKRequest request = new VKRequest("messages.setActivity", VKParameters.from("user_id", id,
                        "type", "typing"));
                request.attempts = 5;
                request.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        Preferences.saveLong(context, "typingTime_"+id, System.currentTimeMillis());
                    }

                    @Override
                    public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                        super.attemptFailed(request, attemptNumber, totalAttempts);
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                    }
                });
            }
        }
    }

    public void getLastActivity(final ChatActivity activity, final long user_id, final boolean offline) {
        // Within 60 seconds of the last successful lookup for this user, the method returns
        // without touching the subtitle.
        if (System.currentTimeMillis() - 60*1000 > Preferences.getLong(context, "lastActivity_"+user_id)) {
            VKRequest request = new VKRequest("messages.getLastActivity", VKParameters.from("user_id", user_id));
            request.attempts = 5;
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    if (response.json != null) {
                        Preferences.saveLong(context, "lastActivity_" + user_id, System.currentTimeMillis());
                        String last_seen = "";
                        try {
                            // time is in unix seconds, and lastSeen true selects the last-seen
                            // wording of timeToString.
                            last_seen = Utils.timeToString(activity, response.json.optJSONObject("response").optLong("time"), true);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // With offline true, the online check is skipped and the last-seen text is
                        // shown directly.
                        if (offline) {
                            activity.toolbar.setSubtitle(last_seen);
                        } else {
                            if (response.json.optJSONObject("response").optInt("online") == 1) {
                                // When online is 1, a second users.get request with the online
                                // field decides between the online and online-mobile labels.
                                VKRequest vkRequest = VKApi.users().get(VKParameters.from("user_ids", user_id, "fields", "online"));
                                vkRequest.attempts = 5;
                                // Copied to a final local because the inner anonymous listener can
                                // only capture final variables.
                                final String finalLast_seen = last_seen;
                                vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
                                    @Override
                                    public void onComplete(VKResponse response) {
                                        super.onComplete(response);
                                        if (response.json != null) {
                                            JSONArray jsonUsers = response.json.optJSONArray("response");
                                            if (jsonUsers != null) {
                                                for (int i = 0; i < jsonUsers.length(); i++) {
                                                    VKApiUser user = new VKApiUser().parse(jsonUsers.optJSONObject(i));
                                                    String subtitle = finalLast_seen;
                                                    if (user.online) {
                                                        subtitle = activity.getString(R.string.online);
                                                    }
                                                    // Checked after online, so a mobile session
                                                    // overrides the plain online label. If neither flag
                                                    // is set, the last-seen text stays.
                                                    if (user.online_mobile) {
                                                        subtitle = activity.getString(R.string.online_mobile);
                                                    }
                                                    activity.toolbar.setSubtitle(subtitle);
                                                }
                                            }
                                        }
                                    }
                                });
                            } else {
                                activity.toolbar.setSubtitle(last_seen);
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
                }
            });
        }
    }

    public void sendMessage(final ChatActivity activity, final long user_id) {
        // Empty input sends nothing and leaves the chat unchanged.
        if (activity.edit.getText().toString().length() > 0) {
            // The text is captured before addMessage clears the input field, so the request and
            // the error path still have it.
            final String text = activity.edit.getText().toString();
            addMessage(activity);
            VKRequest request = new VKRequest("messages.send", VKParameters.from("user_id", user_id, "message", text));
            request.attempts = 5;
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    // setOnline applies its own preference switch and its one-minute limit.
                    setOnline();
                    sendBroadcast(user_id);
                }

                @Override
                public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                    super.attemptFailed(request, attemptNumber, totalAttempts);
                }

                @Override
                public void onError(VKError error) {
                    super.onError(error);
                    Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
                    // Puts the unsent text back in the field. If the user has typed something
                    // since, the old text goes on a new line after it.
                    if (activity.edit.getText().toString().length() > 0) {
                        activity.edit.append("\n");
                    }
                    activity.edit.append(text);
                    // The broadcast is posted on failure too, so listeners get the same signal as
                    // on success.
                    sendBroadcast(user_id);
                }
            });
        }
    }

    /**
     * Announces a new message for user_id the way LongPollService does, so the open chat and the
     * dialog list refresh.
     */
    private void sendBroadcast(long user_id) {
        Intent intent = new Intent(LongPollService.START);
        intent.putExtra(LongPollService.CODE, new int[] {4});
        intent.putExtra(LongPollService.ID, new long[] {user_id});
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void addMessage(final ChatActivity activity) {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating against the content parent with attachToRoot false gives the view the parent's
        // layout params without adding it; addView below adds it.
        View message = inflater.inflate(R.layout.item_message, activity.content, false);
        // One layout holds both directions, and hiding the incoming part leaves only the outgoing
        // bubble.
        message.findViewById(R.id.item_message_in).setVisibility(View.GONE);
        TextView messageText = (TextView) message.findViewById(R.id.item_message_text_out);
        messageText.setText(activity.edit.getText());
        activity.content.addView(message);
        activity.edit.setText("");
        // The scroll is posted so it runs after the new view is laid out. Scrolling right away
        // could stop above the new message.
        activity.scroll.post(new Runnable() {
            @Override
            public void run() {
                activity.scroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    public void sendSticker(final StickerActivity activity, int sticker_id, final long user_id) {
        // Ids up to 168 are sent as a native sticker_id parameter. Higher ids are sent as an
        // attachment string built by Utils.getStickerAttachment.
        if (sticker_id <= 168) {
            attachPhoto(activity, user_id, "sticker_id", Integer.toString(sticker_id));
        } else {
            String attachment = Utils.getStickerAttachment(sticker_id);
            // only send when a photo id was appended to the prefix
            if (attachment.length() > 13) {
                attachPhoto(activity, user_id, "attachment", attachment);
            }
        }
    }

    /**
     * name and value become one extra request parameter. A success refreshes
     * the chat through the broadcast, while an error only shows a toast.
     */
    public void attachPhoto(final AppCompatActivity activity, final long user_id, String name, String value) {
        VKRequest request = new VKRequest("messages.send", VKParameters.from("user_id", user_id, name, value));
        request.attempts = 5;
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                // Only success triggers the refresh broadcast. Unlike sendMessage, there is no
                // local bubble to reconcile.
                sendBroadcast(user_id);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                super.attemptFailed(request, attemptNumber, totalAttempts);
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
