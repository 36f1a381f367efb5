package com.pririnia.hudo.Model;

/**
 * One post of the "community_posts" collection: who wrote it, its text and when it was posted in
 * epoch milliseconds.
 */
public class CommunityPost {
    private String userName;
    private String content;
    private long timestamp;

    /**
     * Needed by Firestore's toObject, which fills the object through the setters.
     */
    public CommunityPost() {
    }

    public CommunityPost(String userName, String content, long timestamp) {
        this.userName = userName;
        this.content = content;
        this.timestamp = timestamp;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
