package com.zalnelor.chat_invisible.model;

/**
 * A favourite sticker: its asset number and the time it was last sent.
 */
public class Sticker {
    private int id;
    private long time;

    public Sticker(int id, long time) {
        this.id = id;
        this.time = time;
    }

    public int getId() { return this.id; }

    public long getTime() { return this.time; }
}
