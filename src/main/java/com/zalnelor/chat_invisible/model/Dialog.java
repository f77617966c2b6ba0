/*
 * Holds one conversation entry as values fixed in the constructor and read through getters.
 * CacheManager stores and restores it field by field. getOnlineR turns the stored online code into
 * a drawable resource id for display.
 */
package com.zalnelor.chat_invisible.model;

import com.zalnelor.chat_invisible.R;

public class Dialog {
    private long date;
    private long user_id;
    private String title;
    private String fullTitle;
    private String body;
    private int photo;
    private int online;
    private boolean out;
    private boolean read_state;

    public Dialog(long date, long user_id, String title, String fullTitle, String body, int photo, int online, boolean out, boolean read_state) {
        this.date = date;
        this.user_id = user_id;
        this.title = title;
        this.fullTitle = fullTitle;
        this.body = body;
        this.photo = photo;
        this.online = online;
        this.out = out;
        this.read_state = read_state;
    }

    public long getDate() { return this.date; }

    public long getUserId() { return this.user_id; }

    public String getTitle() { return this.title; }

    public String getFullTitle() { return this.fullTitle; }

    public String getBody() { return this.body; }

    public int getPhoto() { return this.photo; }

    /**
     * Code 1 maps to ic_online and 2 to ic_online_mobile. Any other value returns 0.
     */
    public int getOnlineR() {
        int res = 0;
        switch (this.online) {
            case 1:
                res = R.drawable.ic_online;
                break;
            case 2:
                res = R.drawable.ic_online_mobile;
                break;
        }
        return res;
    }

    /**
     * Returns the raw code, not the drawable, so the cache can store it and getOnlineR still works
     * after a restore.
     */
    public int getOnline() { return this.online; }

    public boolean isOut() { return this.out; }

    public boolean isReadState() { return this.read_state; }
}
