/*
 * Holds one trade read from Firestore through the no-argument constructor and setters. It stores
 * two times, timestamp and createdAt, and getEffectiveTimestamp picks the first that is set, so a
 * document carrying either field still yields a trade time.
 */
package com.pririnia.hudo.Model;

import com.google.firebase.Timestamp;

/**
 * One completed trade of the "trades" collection: the badge, BUY or SELL, quantity,
 * price, total, status and when it happened.
 */
public class PostOrderModel {
    private String orderId;
    private String badgeCode;
    private String badgeName;
    private String type;
    /**
     * A double here, unlike the long quantity of an open order.
     */
    private double quantity;
    private double price;
    /**
     * Stored as read from the document; nothing here computes or checks it against price times
     * quantity.
     */
    private double total;
    private String status;
    /**
     * Preferred over createdAt when both are set, e.g. a trade with both gives timestamp from
     * getEffectiveTimestamp.
     */
    private Timestamp timestamp;
    private Timestamp createdAt;

    /**
     * Needed by Firestore's toObject, which fills the object through the setters.
     */
    public PostOrderModel() {
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getBadgeCode() {
        return badgeCode;
    }

    public void setBadgeCode(String badgeCode) {
        this.badgeCode = badgeCode;
    }

    public String getBadgeName() {
        return badgeName;
    }

    public void setBadgeName(String badgeName) {
        this.badgeName = badgeName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public Timestamp getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Timestamp createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * The trade time: timestamp when set, otherwise createdAt, otherwise null.
     */
    public Timestamp getEffectiveTimestamp() {
        return timestamp != null ? timestamp : createdAt;
    }
}
