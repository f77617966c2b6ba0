/*
 * Holds one chat message as values fixed in the constructor: id, text, unix date, direction, read
 * and sent flags, plus attachments and forwarded messages as JSONArray objects. The getters return
 * the same JSONArray references that were passed in, so a caller that changes them also changes
 * this message.
 */
package com.zalnelor.chat_invisible.model;

import org.json.JSONArray;

public class Message {
    private int id;
    private String body;
    private long date;
    private boolean out;
    private boolean read_state;
    private boolean sent;
    private JSONArray attachments;
    private JSONArray fwd_messages;

    public Message(int id, String body, long date, boolean out, boolean read_state, boolean sent, JSONArray attachments, JSONArray fwd_messages) {
        this.id = id;
        this.body = body;
        this.date = date;
        this.out = out;
        this.read_state = read_state;
        this.sent = sent;
        this.attachments = attachments;
        this.fwd_messages = fwd_messages;
    }

    public int getId() { return this.id; }

    public String getBody() { return this.body; }

    public long getDate() { return this.date; }

    public boolean isOut() { return this.out; }

    public boolean isReadState() { return this.read_state; }

    public boolean isSent() { return this.sent; }

    public JSONArray getAttachments() { return this.attachments; }

    public JSONArray getFwdMessages() { return this.fwd_messages; }
}
