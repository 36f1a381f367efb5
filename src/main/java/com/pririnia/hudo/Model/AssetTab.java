/*
 * Holds one badge holding as plain fields. Each field is read and written through its own getter
 * and setter: the badge's name and code, the quantity held, the amount invested, the ids of its
 * badge document, league and order, and whether it is sold.
 */
package com.pririnia.hudo.Model;

public class AssetTab {
    private String badgeName;
    private String badgeCode;
    private double quantity;
    private double investedAmount;
    private String badgeDocId;
    private String leagueId;
    private String orderId;
    /**
     * Its getter is isSold() and its setter is setSold(boolean), not getIsSold or setIsSold.
     */
    private boolean isSold;
    /**
     * Leaves every field at its default: null for the strings, 0.0 for quantity and
     * investedAmount, and false for isSold.
     */
    public AssetTab() {
    }

    /**
     * Takes the values in field order and stores them as given, with no checks, so null ids and
     * negative amounts pass through unchanged.
     */
    public AssetTab(String badgeName,String badgeCode,double quantity,double investedAmount, String badgeDocId, String leagueId, String orderId, boolean isSold){
        this.badgeName = badgeName;
        this.badgeCode=badgeCode;
        this.quantity = quantity;
        this.investedAmount = investedAmount;
        this.badgeDocId = badgeDocId;
        this.leagueId = leagueId;
        this.orderId = orderId;
        this.isSold = isSold;
    }

    public String getBadgeName() {
        return badgeName;
    }

    public void setBadgeName(String badgeName) {
        this.badgeName = badgeName;
    }

    public String getBadgeCode() {
        return badgeCode;
    }

    public void setBadgeCode(String badgeCode) {
        this.badgeCode = badgeCode;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public double getInvestedAmount() {
        return investedAmount;
    }

    public void setInvestedAmount(double investedAmount) {
        this.investedAmount = investedAmount;
    }

    public String getBadgeDocId() {
        return badgeDocId;
    }

    public void setBadgeDocId(String badgeDocId) {
        this.badgeDocId = badgeDocId;
    }

    public String getLeagueId() {
        return leagueId;
    }

    public void setLeagueId(String leagueId) {
        this.leagueId = leagueId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public boolean isSold() {
        return isSold;
    }

    public void setSold(boolean sold) {
        isSold = sold;
    }
}
