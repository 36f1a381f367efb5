package com.pririnia.hudo.Model;

/**
 * One entry of rewards/{phone}/history: its title, the points earned or redeemed, the amount they
 * were worth, the rate as text (e.g. "1.0%"), the date in epoch milliseconds and the type, "earn"
 * or "redeem".
 */
public class RewardHistory {
    private String title;
    private long points;
    private double baseAmount;
    private String percentage;
    private long date;
    private String type;

    /**
     * Needed by Firestore's toObject, which fills the object through the setters.
     */
    public RewardHistory() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getPoints() {
        return points;
    }

    public void setPoints(long points) {
        this.points = points;
    }

    public double getBaseAmount() {
        return baseAmount;
    }

    public void setBaseAmount(double baseAmount) {
        this.baseAmount = baseAmount;
    }

    public String getPercentage() {
        return percentage;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
