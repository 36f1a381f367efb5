package com.pririnia.hudo.Model;

import java.util.List;
import java.util.Map;

/**
 * One document of the "notifications" collection. userId is a uid or "all"; timestamp is epoch
 * milliseconds; readBy maps a uid to true once that user has read it; delivery lists the channels,
 * e.g. "in_app". id is the document id, set after reading.
 */
public class NotificationModel {
    private String id;
    private String title;
    private String message;
    private String userId;
    private long timestamp;
    private Map<String, Boolean> readBy;
    private List<String> delivery;

    /**
     * Needed by Firestore's toObject, which fills the object through the setters.
     */
    public NotificationModel() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Map<String, Boolean> getReadBy() {
        return readBy;
    }

    public void setReadBy(Map<String, Boolean> readBy) {
        this.readBy = readBy;
    }

    public List<String> getDelivery() {
        return delivery;
    }

    public void setDelivery(List<String> delivery) {
        this.delivery = delivery;
    }
}
