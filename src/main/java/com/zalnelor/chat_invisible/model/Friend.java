/*
 * Holds one friend's id, name, photo string, online code and sex code, all fixed at construction.
 * getOnlineR maps the online code to a status drawable the same way Dialog does: 1 gives
 * ic_online, 2 gives ic_online_mobile, anything else 0.
 */
package com.zalnelor.chat_invisible.model;

import com.zalnelor.chat_invisible.R;

public class Friend {
    private long id;
    private String title;
    private String photo;
    private int online;
    private int sex;

    public Friend(long id, String title, String photo, int online, int sex) {
        this.id = id;
        this.title = title;
        this.photo = photo;
        this.online = online;
        this.sex = sex;
    }

    public long getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * photo is kept as a String here, while Dialog keeps its photo as an int.
     */
    public String getPhoto() {
        return this.photo;
    }

    public int getOnline() { return online; }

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

    public int getSex() {
        return this.sex;
    }
}
