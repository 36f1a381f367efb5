/*
 * Carries one open order as it is read from or written to Firestore through the no-argument
 * constructor and setters. The type and status stay the raw stored strings, and the two enum
 * getters turn them into OrderType and OrderStatus on each call, with null for anything unknown.
 * The quantity, remaining and matched counts are plain stored values; nothing here checks how they
 * relate.
 */
package com.pririnia.hudo.Model;

import com.google.firebase.Timestamp;

/**
 * One order of user_orders/{phone}/user_orders that is still open: the badge, BUY or SELL, price,
 * quantities, status and times. The type and status are kept as the stored strings; getTypeEnum
 * and getStatusEnum map them.
 */
public class OpenOrderModel {

    public enum OrderType {
        BUY,
        SELL
    }

    /**
     * Enum names differ from the stored words: "PARTIAL" maps to PARTIALLY_FILLED and "COMPLETED"
     * to FILLED.
     */
    public enum OrderStatus {
        OPEN,
        PARTIALLY_FILLED,
        FILLED,
        CANCELLED,
        PENDING
    }

    private String orderId;
    private String badgeId;
    private String badgeName;
    private String badgeCode;
    /**
     * Kept as a string so any stored value can be read; only getTypeEnum turns it into an enum.
     */
    private String type;
    private String status;
    private double price;
    private long quantity;
    private long remainingQty;
    private long matchedQty;
    /**
     * Firebase Timestamp values, separate from the text in time.
     */
    private Timestamp createdAt;
    private Timestamp updatedAt;
    private String time;
    private double investedAmount;

    /**
     * Needed by Firestore's toObject, which fills the object through the setters.
     */
    public OpenOrderModel() {
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getBadgeId() {
        return badgeId;
    }

    public void setBadgeId(String badgeId) {
        this.badgeId = badgeId;
    }

    public String getBadgeName() {
        return badgeName;
    }

    public void setBadgeName(String badgeName) {
        this.badgeName = badgeName;
    }

    public void setBadgeCode(String badgeCode) {
        this.badgeCode = badgeCode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public long getQuantity() {
        return quantity;
    }

    public void setQuantity(long quantity) {
        this.quantity = quantity;
    }

    public long getRemainingQty() {
        return remainingQty;
    }

    public void setRemainingQty(long remainingQty) {
        this.remainingQty = remainingQty;
    }

    public long getMatchedQty() {
        return matchedQty;
    }

    public void setMatchedQty(long matchedQty) {
        this.matchedQty = matchedQty;
    }

    public Timestamp getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Timestamp createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(Timestamp updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setInvestedAmount(double investedAmount) {
        this.investedAmount = investedAmount;
    }

    /**
     * "BUY" or "SELL"; null for any other stored type.
     */
    public OrderType getTypeEnum() {
        // Calling equals on the literals makes a null type give null rather than throw; the match
        // is case-sensitive, so "buy" also gives null.
        if ("BUY".equals(type)) return OrderType.BUY;
        if ("SELL".equals(type)) return OrderType.SELL;
        return null;
    }

    /**
     * Maps "OPEN", "PARTIAL", "COMPLETED", "CANCELLED" and "PENDING"; null for any other stored
     * status.
     */
    public OrderStatus getStatusEnum() {
        // Switching on a null string throws NullPointerException, so null is answered here first.
        if (status == null) return null;
        // Case-sensitive: "open" or "Partial" falls to default and gives null.
        switch (status) {
            case "OPEN":
                return OrderStatus.OPEN;
            case "PARTIAL":
                return OrderStatus.PARTIALLY_FILLED;
            case "COMPLETED":
                return OrderStatus.FILLED;
            case "CANCELLED":
                return OrderStatus.CANCELLED;
            case "PENDING":
                return OrderStatus.PENDING;
            default:
                return null;
        }
    }
}
