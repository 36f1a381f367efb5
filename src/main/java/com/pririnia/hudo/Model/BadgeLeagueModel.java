/*
 * Holds the figures of one badge of a league, all set once by one sixteen-argument constructor;
 * the favorite flag is the only value that can change later. It has no no-argument constructor, so
 * Firestore's toObject cannot create it and callers must pass every value themselves.
 */
package com.pririnia.hudo.Model;

/**
 * One badge of a league as read from a "badge_leagues" document: its id, image, code, name,
 * price, trade counts, price range, quantity, dates, change, volume and whether it is a favorite.
 */
public class BadgeLeagueModel {
    private String badgeId;
    private String imageUrl;
    private String badgeCode;
    private String badgeName;
    private double badgePrice;
    private int buyCount;
    private int sellCount;
    private double maxPrice;
    private double minPrice;
    private long quantity;
    private String createdAt;
    private String launchingAt;
    private double changePercent;
    private double volume;
    private long lastUpdated;
    private boolean favorite;

    /**
     * Arguments are positional and several share a type, so swapping two, such as maxPrice and
     * minPrice, still compiles without any warning.
     */
    public BadgeLeagueModel(String badgeId, String imageUrl, String badgeCode, String badgeName, double badgePrice,
                            int buyCount, int sellCount, double maxPrice, double minPrice, long quantity,
                            String createdAt, String launchingAt, double changePercent, double volume,
                            long lastUpdated, boolean favorite) {
        this.badgeId = badgeId;
        this.imageUrl = imageUrl;
        this.badgeCode = badgeCode;
        this.badgeName = badgeName;
        this.badgePrice = badgePrice;
        this.buyCount = buyCount;
        this.sellCount = sellCount;
        this.maxPrice = maxPrice;
        this.minPrice = minPrice;
        this.quantity = quantity;
        this.createdAt = createdAt;
        this.launchingAt = launchingAt;
        this.changePercent = changePercent;
        this.volume = volume;
        this.lastUpdated = lastUpdated;
        this.favorite = favorite;
    }

    public String getBadgeId() {
        return badgeId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getBadgeCode() {
        return badgeCode;
    }

    public String getBadgeName() {
        return badgeName;
    }

    public double getBadgePrice() {
        return badgePrice;
    }

    public long getQuantity() {
        return quantity;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getLaunchingAt() {
        return launchingAt;
    }

    public double getChangePercent() {
        return changePercent;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * The only mutator; every other value stays as the constructor set it.
     */
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
