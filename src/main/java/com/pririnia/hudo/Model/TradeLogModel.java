package com.pririnia.hudo.Model;

/**
 * One trade log row: the badge id, "Buy" or "Sell", price (may be null), quantity, total and time
 * in epoch milliseconds.
 */
public class TradeLogModel {
    private String badgeId;
    private String tradeType;
    private Double price;
    private double quantity;
    private double total;
    private long timestamp;

    public String getBadgeId() {
        return badgeId;
    }

    public String getTradeType() {
        return tradeType;
    }

    public Double getPrice() {
        return price;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getTotal() {
        return total;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
