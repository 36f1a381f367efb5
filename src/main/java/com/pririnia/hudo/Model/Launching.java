package com.pririnia.hudo.Model;

/**
 * One badge of the "launching_badges" collection. badgeId is the document id, set after reading;
 * status is "upcoming" or "live"; createdAt and launchingAt are "yyyy-MM-dd HH:mm" strings.
 */
public class Launching {
    private String badgeId;
    private String code;
    private String name;
    private double price;
    private Long quantity;
    private String createdAt;
    private String launchingAt;
    private String imageUrl;
    private String status;

    /**
     * Needed by Firestore's toObject, which fills the object through the setters.
     */
    public Launching() {
    }

    public String getBadgeId() {
        return badgeId;
    }

    public void setBadgeId(String badgeId) {
        this.badgeId = badgeId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * Null when the document has no quantity.
     */
    public Long getQuantity() {
        return quantity;
    }

    public void setQuantity(Long quantity) {
        this.quantity = quantity;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getLaunchingAt() {
        return launchingAt;
    }

    public void setLaunchingAt(String launchingAt) {
        this.launchingAt = launchingAt;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
