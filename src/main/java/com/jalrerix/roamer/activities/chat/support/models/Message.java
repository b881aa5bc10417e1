/*
 * Holds one support chat message in the shape SupportChatDatabase stores it, with each flag kept
 * as an int to match the table's INTEGER columns. id is the local row key; it stays 0 until
 * addMessage stores the message and sets it. idRemote is the server's id, which addMessage uses to
 * match an incoming message against a stored one. The constructors fill only remote id, timestamp,
 * answer, push and body, leaving flash, sent, read and error at 0.
 */
package com.jalrerix.roamer.activities.chat.support.models;

public class Message {

    private long id = 0;

    private int idRemote = 0;

    private long timestamp = 0;

    private int isAnswer = 0;

    private int isFlash = 0;

    private int isSent = 0;

    private int isRead = 0;

    private int isFromPush = 0;

    private int error = 0;

    /**
     * Starts empty, not null, so a Message made with the no-argument constructor stores an empty
     * body.
     */
    private String body = "";

    public Message() {

    }

    public Message(
        int idRemote,
        long timestamp,
        int isAnswer,
        int isFromPush,
        String body
    ) {
        this.idRemote = idRemote;
        this.timestamp = timestamp;
        this.isAnswer = isAnswer;
        this.isFromPush = isFromPush;
        this.body = body;
    }

    /**
     * Shorthand for a message that did not come from a push: isFromPush is fixed at 0.
     */
    public Message(
        int idRemote,
        long timestamp,
        int isAnswer,
        String body
    ) {
        this(idRemote, timestamp, isAnswer, 0, body);
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getIdRemote() {
        return idRemote;
    }

    public void setIdRemote(int idRemote) {
        this.idRemote = idRemote;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getIsAnswer() {
        return isAnswer;
    }

    public void setIsAnswer(int isAnswer) {
        this.isAnswer = isAnswer;
    }

    public int getIsFlash() {
        return isFlash;
    }

    public void setIsFlash(int isFlash) {
        this.isFlash = isFlash;
    }

    public int getIsSent() {
        return isSent;
    }

    public void setIsSent(int isSent) {
        this.isSent = isSent;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public int getIsFromPush() {
        return isFromPush;
    }

    public void setIsFromPush(int isFromPush) {
        this.isFromPush = isFromPush;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

}
