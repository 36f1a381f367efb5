package com.pririnia.hudo.Model;

/**
 * One entry of a wallet's transactions map: the map key as reference id, credit or debit, the
 * method, amount, time in epoch milliseconds, status, the reason when rejected, and the badge name
 * when it paid for a badge.
 */
public class WalletTransaction {
    private String referenceId;
    private String type;
    private String method;
    private double amount;
    private long timestamp;
    private String status;
    private String rejectionReason;
    private String badgeName;

    public WalletTransaction() {
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRejectionReason() {
        return rejectionReason;
    }

    public void setRejectionReason(String rejectionReason) {
        this.rejectionReason = rejectionReason;
    }

    public void setBadgeName(String badgeName) {
        this.badgeName = badgeName;
    }
}
