/*
 * Turns the JSON attachment and forwarded-message arrays of a chat message into Android views,
 * which are appended to a LinearLayout. parse sends each attachment to a private builder based on
 * its type string. parseFwd draws forwarded messages as colored boxes, calls parse for their
 * attachments, and calls parseMsg for deeper forwards. The builders use the static activity,
 * target layout and inflater that parse and parseFwd store, so they only work after one of these
 * has run, and they append to whichever layout was stored last. Images load through Picasso, and a
 * tap on a document, wall post or video opens its web address in another activity.
 */
package com.zalnelor.chat_invisible.parser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconTextView;
import com.squareup.picasso.Picasso;
import com.zalnelor.chat_invisible.ChatActivity;
import com.zalnelor.chat_invisible.R;
import com.zalnelor.chat_invisible.addons.AdjustableImageView;
import com.zalnelor.chat_invisible.addons.Network;
import com.zalnelor.chat_invisible.addons.Preferences;
import com.zalnelor.chat_invisible.addons.Utils;
import com.zalnelor.lockmanager.LockManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class Attachments {

    /**
     * Used by every builder. parse and parseFwd set it and overwrite it on each call, including
     * the nested parse calls made for forwarded messages.
     */
    private static ChatActivity act;
    /**
     * The layout the builders append to. Only parse sets it, so while forwarded messages are drawn
     * it points at the box most recently passed to parse.
     */
    private static LinearLayout lay;
    private static LayoutInflater inflater;

    /**
     * Does nothing for a null array and skips entries that are not objects. The checks are
     * independent ifs that use contains, so a type string matching several keywords produces
     * several views. An attachment whose nested object is missing adds nothing.
     */
    public static void parse(ChatActivity activity, LinearLayout layout, JSONArray attachments) {
        if (attachments != null) {
            act = activity;
            lay = layout;
            // Fetched on each call from the current activity, so views inflate with that
            // activity's context.
            inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (int i = 0; i < attachments.length(); i++) {
                JSONObject att = attachments.optJSONObject(i);

                if (att != null) {
                    if (att.optString("type").contains("photo")) {
                        JSONObject photo = att.optJSONObject("photo");
                        if (photo != null) {
                            parsePhoto(photo);
                        }
                    }
                    if (att.optString("type").contains("sticker")) {
                        JSONObject sticker = att.optJSONObject("sticker");
                        if (sticker != null) {
                            // Stickers and gifts share one builder and differ only in which key
                            // holds the image address.
                            parseSticker(sticker, "photo_256");
                        }
                    }
                    if (att.optString("type").contains("gift")) {
                        JSONObject gift = att.optJSONObject("gift");
                        if (gift != null) {
                            parseSticker(gift, "thumb_256");
                        }
                    }
                    if (att.optString("type").contains("link")) {
                        JSONObject link = att.optJSONObject("link");
                        if (link != null) {
                            parseLink(link);
                        }
                    }
                    if (att.optString("type").contains("doc")) {
                        JSONObject doc = att.optJSONObject("doc");
                        if (doc != null) {
                            parseDoc(doc);
                        }
                    }
                    if (att.optString("type").contains("wall")) {
                        JSONObject wall = att.optJSONObject("wall");
                        if (wall != null) {
                            parseWall(wall);
                        }
                    }
                    if (att.optString("type").contains("video")) {
                        JSONObject video = att.optJSONObject("video");
                        if (video != null) {
                            parseVideo(video);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws every forwarded message in fwd as a box inside one outer view, which is added to
     * layout at the end. A null array adds nothing.
     */
    public static void parseFwd(ChatActivity activity, LinearLayout layout, JSONArray fwd) {
        if (fwd != null) {
            act = activity;
            inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The nine light background colors that forwarded authors can receive.
            List<Integer> colors = new ArrayList<>();
            colors.add(Color.parseColor("#FFEBEE"));
            colors.add(Color.parseColor("#F3E5F5"));
            colors.add(Color.parseColor("#E8EAF6"));
            colors.add(Color.parseColor("#E3F2FD"));
            colors.add(Color.parseColor("#E0F2F1"));
            colors.add(Color.parseColor("#E8F5E9"));
            colors.add(Color.parseColor("#F9FBE7"));
            colors.add(Color.parseColor("#FFFDE7"));
            colors.add(Color.parseColor("#FFF3E0"));

            List<Integer> colorsUsed = new ArrayList<>();
            Random rand = new Random();

            // Maps each author's user_id to a color, so all of one author's texts share a
            // background at every nesting depth.
            HashMap<Long, Integer> userColors = new HashMap<>();

            // This first pass assigns colors before any view is built. If the random pick is
            // already used, up to 90 more random picks are tried (ten times the palette size). If
            // all of them hit used colors, the author gets no entry and their text keeps its
            // default background. Only top-level authors are colored here, and once nine authors
            // hold all nine colors, every further author gets no entry.
            for (int i = 0; i < fwd.length(); i++) {
                JSONObject message = fwd.optJSONObject(i);
                if (!userColors.containsKey(message.optLong("user_id"))) {
                    int color = colors.get(rand.nextInt(colors.size()));
                    if (colorsUsed.contains(color)) {
                        for (int j = 0; j < colors.size() * 10; j++) {
                            int c = colors.get(rand.nextInt(colors.size()));
                            if (!colorsUsed.contains(c)) {
                                colorsUsed.add(c);
                                userColors.put(message.optLong("user_id"), c);
                                break;
                            }
                        }
                    } else {
                        colorsUsed.add(color);
                        userColors.put(message.optLong("user_id"), color);
                    }
                }
            }

            // The outer view collects all top-level boxes and is attached to layout only after
            // every box is filled.
            View v = inflater.inflate(R.layout.item_attach_messages, layout, false);

            LinearLayout parent = (LinearLayout) v.findViewById(R.id.item_attach_messages);

            for (int i = 0; i < fwd.length(); i++) {
                JSONObject message = fwd.optJSONObject(i);
                LinearLayout container = (LinearLayout) inflater.inflate(R.layout.item_attach_messages_box, lay, false);

                // An empty body adds no text view, so a box may hold only attachments or nested
                // forwards.
                if (message.optString("body").length() > 0) {
                    EmojiconTextView tv = (EmojiconTextView) inflater.inflate(R.layout.item_attach_text, lay, false);
                    tv.setText(message.optString("body"));
                    if (userColors.containsKey(message.optLong("user_id"))) {
                        tv.setBackgroundColor(userColors.get(message.optLong("user_id")));
                    }
                    container.addView(tv);
                }

                if (message.optJSONArray("attachments") != null) {
                    // This call sets lay to container, so the builders put this message's
                    // attachments inside its own box.
                    Attachments.parse(act, container, message.optJSONArray("attachments"));
                }

                if (message.optJSONArray("fwd_messages") != null) {
                    // Nested forwards start at a 10dp left margin and grow by a 5dp step per
                    // level. Both values are converted to pixels once, here.
                    parseMsg(layout, container, new int[]{Utils.dpToPx(act, 5), Utils.dpToPx(act, 10)},
                            userColors, message.optJSONArray("fwd_messages"));
                }

                parent.addView(container);
            }

            layout.addView(v);
        }
    }

    /**
     * Draws one level of nested forwards into cont, each in its own box with a left margin of
     * indent[1] pixels; indent[0] is the step per level. It recurses while the next margin stays
     * within 20dp. Starting from {5dp, 10dp}: 10+5=15 passes, 15+5=20 passes, 20+5=25 fails. Boxes
     * therefore sit at 10, 15 and 20dp, and forwards inside a 20dp box are not drawn.
     */
    private static void parseMsg(LinearLayout layout, LinearLayout cont, int[] indent, HashMap<Long, Integer> colors,
                                 JSONArray msg) {
        for (int i = 0; i < msg.length(); i++) {
            JSONObject message = msg.optJSONObject(i);
            LinearLayout container = (LinearLayout) inflater.inflate(R.layout.item_attach_messages_box, layout, false);

            // The params come from inflating against layout, which lets the box get its left
            // margin before it is attached to cont.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
            params.setMargins(indent[1], 0, 0, 0);

            if (message.optString("body").length() > 0) {
                EmojiconTextView tv = (EmojiconTextView) inflater.inflate(R.layout.item_attach_text, layout, false);
                tv.setText(message.optString("body"));
                if (colors.containsKey(message.optLong("user_id"))) {
                    tv.setBackgroundColor(colors.get(message.optLong("user_id")));
                }
                container.addView(tv);
            }

            if (message.optJSONArray("attachments") != null) {
                Attachments.parse(act, container, message.optJSONArray("attachments"));
            }

            if (message.optJSONArray("fwd_messages") != null && indent[1] + indent[0] <= Utils.dpToPx(act, 20)) {
                parseMsg(layout, container, new int[]{indent[0], indent[1] + indent[0]}, colors, message.optJSONArray("fwd_messages"));
            }

            cont.addView(container);
        }
    }

    /**
     * Keeps the largest available size: each later non-empty key overwrites the earlier choice, so
     * photo_604 wins over photo_130, which wins over photo_75. If none is present, no view is
     * added.
     */
    private static void parsePhoto(JSONObject photo) {
        String src = "";
        if (photo.optString("photo_75").length() > 0) {
            src = photo.optString("photo_75");
        }
        if (photo.optString("photo_130").length() > 0) {
            src = photo.optString("photo_130");
        }
        if (photo.optString("photo_604").length() > 0) {
            src = photo.optString("photo_604");
        }

        if (src.length() > 0) {
            View v = inflater.inflate(R.layout.item_attach_photo, lay, false);
            final AdjustableImageView iv = (AdjustableImageView) v.findViewById(R.id.item_attach_photo);
            final AdjustableImageView ivLock = (AdjustableImageView) v.findViewById(R.id.item_attach_photo_lock);

            // With the lockPhotos preference on, only the lock image shows, and the photo is not
            // requested until the password is accepted.
            if (Preferences.getBool(act, "lockPhotos")) {
                iv.setVisibility(View.GONE);
                final String finalSrc = src;
                ivLock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps are ignored while the photo is already visible.
                        if (iv.getVisibility() == View.GONE) {
                            // Replaces the dialog's main layout with the lock area.
                            // correctPassword hides and clears the lock area, shows the main
                            // layout again and loads the photo. incorrectPassword changes nothing,
                            // so the lock area stays up.
                            final LinearLayout mainLayout = (LinearLayout) act.findViewById(R.id.dialog_layout);
                            final LinearLayout dialogLayout = (LinearLayout) act.findViewById(R.id.dialog_lock);

                            LockManager lockManager = new LockManager(act, new LockManager.Callback() {
                                @Override
                                public void correctPassword() {
                                    dialogLayout.setVisibility(View.GONE);
                                    dialogLayout.removeAllViews();
                                    mainLayout.setVisibility(View.VISIBLE);

                                    iv.setVisibility(View.VISIBLE);
                                    ivLock.setVisibility(View.GONE);

                                    Picasso.with(act).load(finalSrc).placeholder(R.drawable.attach).into(iv);
                                }

                                @Override
                                public void incorrectPassword() {

                                }
                            });

                            mainLayout.setVisibility(View.GONE);
                            dialogLayout.setVisibility(View.VISIBLE);
                            View lock = lockManager.show();
                            // The lock view is attached only if the lock area is still visible
                            // after show() returns.
                            if (dialogLayout.getVisibility() == View.VISIBLE) dialogLayout.addView(lock);
                        }
                    }
                });
                // A long press locks the photo again by hiding it and showing the lock image, so
                // the next tap asks for the password again.
                iv.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        iv.setVisibility(View.GONE);
                        ivLock.setVisibility(View.VISIBLE);
                        return true;
                    }
                });
            } else {
                ivLock.setVisibility(View.GONE);

                Picasso.with(act).load(src).placeholder(R.drawable.attach).into(iv);
            }

            lay.addView(v);
        }
    }

    /**
     * An empty value under key adds nothing.
     */
    private static void parseSticker(JSONObject sticker, String key) {
        String src = sticker.optString(key);

        if (src.length() > 0) {
            AdjustableImageView sticker256 = (AdjustableImageView) inflater.inflate(R.layout.item_attach_image, lay, false);
            Picasso.with(act).load(src).placeholder(R.drawable.attach256).into(sticker256);
            lay.addView(sticker256);
        }
    }

    /**
     * Shows the address as plain text; no click listener is set here.
     */
    private static void parseLink(JSONObject link) {
        if (link.optString("url").length() > 0) {
            EmojiconTextView tv = (EmojiconTextView) inflater.inflate(R.layout.item_attach_text, lay, false);
            tv.setText(link.optString("url"));
            lay.addView(tv);
        }
    }

    /**
     * Needs both url and title. A tap opens url with ACTION_VIEW in whichever app handles it. The
     * title goes through Html.fromHtml with the label, so any markup in it is rendered.
     */
    private static void parseDoc(final JSONObject doc) {
        if (doc.optString("url").length() > 0 && doc.optString("title").length() > 0) {
            EmojiconTextView tv = (EmojiconTextView) inflater.inflate(R.layout.item_attach_doc, lay, false);

            Spanned span = Html.fromHtml("<font color=#3F51B5>" + act.getString(R.string.doc) + "</font><br>" +
                    doc.optString("title"));
            tv.setText(span);

            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(doc.optString("url"))));
                }
            });
            lay.addView(tv);
        }
    }

    /**
     * Always adds a view, even when the post has no text. Text over 64 characters is cut to 64 and
     * followed by "...", so a 100-character post shows 67 characters. Non-empty text goes on a new
     * line under the label, and both pass through Html.fromHtml.
     */
    private static void parseWall(final JSONObject wall) {
        String text = wall.optString("text");
        if (text.length() > 64) {
            text = wall.optString("text").substring(0, 64) + "...";
        }
        if (text.length() > 0) text = "<br>" + text;
        // The post address joins from_id and id with an underscore.
        final String url = "http://vk.com/wall" + wall.optLong("from_id") + "_" + wall.optLong("id");

        EmojiconTextView tv = (EmojiconTextView) inflater.inflate(R.layout.item_attach_doc, lay, false);
        tv.setText(Html.fromHtml("<font color=#3F51B5>" + act.getString(R.string.wall) + "</font>" + text));

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });

        lay.addView(tv);
    }

    /**
     * As in parsePhoto, later keys overwrite earlier ones, but photo_800 is taken only when
     * Network.isConnectedFast reports a fast connection; otherwise photo_320 is used, then
     * photo_130. With no preview image no view is added, even though the address can be built.
     */
    private static void parseVideo(JSONObject video) {
        String src = "";
        if (video.optString("photo_130").length() > 0) {
            src = video.optString("photo_130");
        }
        if (video.optString("photo_320").length() > 0) {
            src = video.optString("photo_320");
        }
        if (video.optString("photo_800").length() > 0 && Network.isConnectedFast(act)) {
            src = video.optString("photo_800");
        }

        // Joins owner_id and id with an underscore; for example, owner_id -5 and id 12 end the
        // address in "-5_12".
        final String url = "http://vk.com/video" + video.optLong("owner_id") + "_" + video.optLong("id");

        if (src.length() > 0) {
            View v = inflater.inflate(R.layout.item_attach_video, lay, false);
            AdjustableImageView iv = (AdjustableImageView) v.findViewById(R.id.item_attach_video);
            Picasso.with(act).load(src).placeholder(R.drawable.attach).into(iv);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            });

            // The title is set as given and may be empty.
            TextView tv = (TextView) v.findViewById(R.id.item_attach_video_title);
            tv.setText(video.optString("title"));

            lay.addView(v);
        }
    }

}
