package com.pririnia.hudo.Model;

/**
 * One message of the "feedback" collection: its text, when it was sent in epoch milliseconds and
 * the sender's name.
 */
public class FeedbackMessage {
    private String message;
    private long timestamp;
    private String userName;

    /**
     * Needed by Firestore's toObject, which fills the object through the setters.
     */
    public FeedbackMessage() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
