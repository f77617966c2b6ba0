/*
 * Fetches a user's recent message history from the VK API and rebuilds the chat screen from it.
 * getMessages limits fetches to one per second using a saved timestamp. getMessagesData sends
 * messages.getHistory, refills the caller's message list oldest first, marks unread items as read
 * and hands the list to addMessages. addMessages replaces every view in activity.content with
 * freshly inflated bubbles. Fields kept across fetches shape each render: count sets the page
 * size, ids remembers which message ids were already shown so only newer ones are highlighted, and
 * scrolledToBottom stops repeated auto-scrolling.
 */
package com.zalnelor.chat_invisible.parser;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnelor.chat_invisible.ChatActivity;
import com.zalnelor.chat_invisible.R;
import com.zalnelor.chat_invisible.addons.Preferences;
import com.zalnelor.chat_invisible.addons.Utils;
import com.zalnelor.chat_invisible.model.Message;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiMessage;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Messages {

    // VK application id (placeholder)
    private static final int VK_APP_ID = 0;

    /**
     * Screen whose content, scroll, progressDialog, count and api fields this class reads and
     * writes.
     */
    private ChatActivity activity;
    private long user_id;

    /**
     * False until the delayed auto-scroll in addMessages has run; set back to false when the
     * progress dialog is dismissed, so the first real render scrolls to the newest message.
     */
    private boolean scrolledToBottom = false;
    /**
     * Ids of every item in the last response, deleted ones included; addMessages compares its size
     * with count to decide whether a full page came back.
     */
    private List<Integer> messagesIds = new ArrayList<>();
    /**
     * Number of messages requested; starts at 15 and grows by 10 per load-more click, so after two
     * clicks the request asks for 35.
     */
    private int count = 15;
    /**
     * Ids already rendered, accumulated across refreshes and never cleared here; drives the
     * highlight of newly arrived messages.
     */
    private Set<Integer> ids = new HashSet<>();
    /**
     * Error retries since the last successful response; reset to zero on success.
     */
    private int retries = 0;

    public Messages(ChatActivity activity, long user_id) {
        this.activity = activity;
        this.user_id = user_id;
    }

    /**
     * Fetches only if more than 1000 ms have passed since the last successful fetch. Example: a
     * success saved at 5000 ms lets a call at 6100 through (5100 > 5000) but drops one at 5800.
     * The timestamp is saved only on success, so failures don't push back the next call.
     */
    public void getMessages(final ChatActivity activity, final List<Message> messages) {
        if (System.currentTimeMillis() - 1000 > Preferences.getLong(activity, "getMessagesTime")) {
            getMessagesData(activity, messages);
        }
    }

    private void getMessagesData(final ChatActivity activity, final List<Message> messages) {
        // The SDK is initialised again on every fetch, before the request is built.
        VKSdk.customInitialize(activity, VK_APP_ID, VKSdk.getApiVersion());
        VKRequest request = new VKRequest("messages.getHistory", VKParameters.from("user_id", this.user_id, "count", this.count));

        // SDK-level attempts for this one request, separate from the retries counter used in
        // onError.
        request.attempts = 5;
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    if (response.json != null) {
                        JSONObject object = response.json.optJSONObject("response");

                        if (object != null) {
                            JSONArray array = object.optJSONArray("items");
                            if (array != null) {
                                // Total conversation size reported by the API, not the number of
                                // items in this page.
                                activity.count = object.optInt("count");

                                // Both lists are rebuilt from scratch each time, so a larger count
                                // replaces the earlier page rather than appending to it.
                                messages.clear();
                                messagesIds.clear();
                                String unreadIds = "";

                                for (int i = 0; i < array.length(); i++) {
                                    VKApiMessage msg = new VKApiMessage(array.optJSONObject(i));
                                    // Recorded before the deleted check, so the full-page test in
                                    // addMessages counts deleted items too.
                                    messagesIds.add(msg.id);

                                    if (!msg.deleted) {
                                        messages.add(new Message(msg.id, msg.body, msg.date, msg.out, msg.read_state, true, array.optJSONObject(i).optJSONArray("attachments"), array.optJSONObject(i).optJSONArray("fwd_messages")));
                                        if (!msg.read_state) {
                                            // Builds one comma-separated id list for a single
                                            // markAsRead call; a comma follows each unread id
                                            // whose item is not at the last array index.
                                            unreadIds = unreadIds + msg.id;
                                            if (i < array.length() - 1) {
                                                unreadIds = unreadIds + ",";
                                            }
                                        }
                                    }
                                }
                                if (unreadIds.length() > 0) activity.api.markAsRead(unreadIds);

                                //sort
                                Collections.sort(messages, new Comparator<Message>() {
                                    // Returns 1 when message1 is newer, giving ascending date
                                    // order with the newest message last, where the view scrolls
                                    // to. Example: message1 dated 200 and message2 dated 100 give
                                    // 100 compared with 200 < 0, so 1, and the 200 message goes
                                    // after.
                                    public int compare(Message message1, Message message2) {
                                        long date2 = message2.getDate();
                                        long date1 = message1.getDate();
                                        return Long.valueOf(date2).compareTo(date1) < 0 ? 1 : Long.valueOf(date2).compareTo(date1) == 0 ? 0 : -1;
                                    }
                                });
                                // Success clears the error retry budget and records the time that
                                // the check in getMessages reads.
                                retries = 0;
                                Preferences.saveLong(activity, "getMessagesTime", System.currentTimeMillis());
                                addMessages(messages);
                            }
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                super.attemptFailed(request, attemptNumber, totalAttempts);
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                Log.v("chatVS", "getHistory:" + error.errorMessage + "_code:" + error.errorCode);
                // Only API-level errors are retried, at most five times: retries++ tests the old
                // value, so values 0 to 4 pass. The retry goes through getMessages after 300 ms
                // and is still subject to its one-second limit.
                if (error.errorCode == VKError.VK_API_ERROR && retries++ < 5) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getMessages(activity, messages);
                        }
                    }, 300);
                }
            }
        });
    }

    /**
     * Expects messages already sorted oldest first; every call clears and re-inflates the whole
     * list.
     */
    private void addMessages(final List<Message> messages) {
        // First render after the loading dialog: dismiss it and re-arm the auto-scroll.
        if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
            activity.progressDialog.cancel();
            scrolledToBottom = false;
        }

        activity.content.removeAllViews();
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Largest id from earlier renders, or Integer.MAX_VALUE on the first render, so every id
        // then counts as old and nothing is highlighted.
        final int newest = ids.isEmpty() ? Integer.MAX_VALUE : Collections.max(ids);
        for (int i = 0; i < messages.size(); i++) {
            // A load-more button goes above the oldest message only when the response held exactly
            // count items, meaning older history may exist. With no messages the loop never runs
            // and no button is shown.
            if (i == 0 && messagesIds.size() == count) {
                View button = layoutInflater.inflate(R.layout.chat_button, null);
                Button chat_button = (Button) button.findViewById(R.id.chat_load_more);
                chat_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks for ten more messages; the refetch is still dropped by the
                        // one-second limit if it comes within a second of the last success, while
                        // the toast shows either way.
                        count = count + 10;
                        getMessages(activity, messages);
                        Toast.makeText(activity, activity.getString(R.string.loading), Toast.LENGTH_SHORT).show();
                    }
                });
                activity.content.addView(button);
            }
            final Message message = messages.get(i);

            final View view = layoutInflater.inflate(R.layout.item_message, activity.content, false);

            // Long press shows the message time as a toast; a ParseException only prints its stack
            // trace.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        Toast.makeText(activity, Utils.timeToString(activity, message.getDate(), false), Toast.LENGTH_SHORT).show();
                    } catch (ParseException ex) {
                        ex.printStackTrace();
                    }
                    return true;
                }
            });

            // ObjectAnimator needs API 11, so on older devices messages are neither highlighted
            // nor tracked in ids.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Ids at or below the previous maximum are marked seen without animation, which
                // covers older messages brought in by load-more. Example: with ids {10, 11, 12},
                // message 9 is just recorded, while message 13 is not, so the next check
                // highlights it.
                if (message.getId() <= newest) {
                    ids.add(message.getId());
                }
                if (!ids.contains(message.getId())) {
                    // Fades the row background from white to the highlight colour over one second;
                    // onAnimationEnd then fades it back over another second.
                    final ObjectAnimator objectAnimator = ObjectAnimator.ofObject(view, "backgroundColor", new ArgbEvaluator(), Color.WHITE, 0xff78c5f9);
                    objectAnimator.setDuration(1000);
                    objectAnimator.start();

                    objectAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            ObjectAnimator fadeBack = ObjectAnimator.ofObject(view, "backgroundColor", new ArgbEvaluator(), 0xff78c5f9, Color.WHITE);
                            fadeBack.setDuration(1000);
                            fadeBack.start();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    // Recorded after animating, so the same message is not highlighted again on
                    // the next refresh.
                    ids.add(message.getId());
                }
            }
            final LinearLayout in = (LinearLayout) view.findViewById(R.id.item_message_in);
            final LinearLayout out = (LinearLayout) view.findViewById(R.id.item_message_out);
            TextView in_text = (TextView) view.findViewById(R.id.item_message_text_in);
            TextView out_text = (TextView) view.findViewById(R.id.item_message_text_out);
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.item_message_progress);

            if (message.isOut()) {
                in.setVisibility(View.GONE);
                // Unread outgoing messages get the active bubble background.
                if (message.isReadState()) {
                    out.setBackgroundResource(R.drawable.bg_msg_out_full);
                } else {
                    out.setBackgroundResource(R.drawable.bg_msg_out_full_active);
                }

                // The progress indicator stays visible on outgoing messages that are not yet sent.
                if (message.isSent()) {
                    progressBar.setVisibility(View.GONE);
                }

                // An empty body hides the text view, so a message with only attachments shows no
                // empty text row.
                if (message.getBody().length() > 0) {
                    out_text.setText(message.getBody());
                } else {
                    out_text.setVisibility(View.GONE);
                }
                // Attachments and forwarded messages go into the same bubble as the text.
                Attachments.parse(activity, out, message.getAttachments());
                Attachments.parseFwd(activity, out, message.getFwdMessages());
            } else {
                out.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                if (message.getBody().length() > 0) {
                    in_text.setText(message.getBody());
                } else {
                    in_text.setVisibility(View.GONE);
                }
                Attachments.parse(activity, in, message.getAttachments());
                Attachments.parseFwd(activity, in, message.getFwdMessages());
            }

            activity.content.addView(view);
        }

        // Scrolls to the bottom once, after 300 ms so the new rows can be laid out first. Later
        // refreshes keep the user's scroll position until the progress-dialog path re-arms it.
        if (!scrolledToBottom) {
            activity.scroll.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.scroll.fullScroll(ScrollView.FOCUS_DOWN);
                    scrolledToBottom = true;
                }
            }, 300);
        }
    }

}
