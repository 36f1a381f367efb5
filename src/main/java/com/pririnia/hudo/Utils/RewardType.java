package com.pririnia.hudo.Utils;

/**
 * What a reward is earned for. The percentage is a fraction of the amount involved (0.01 is 1%),
 * and the description is the title of the reward history entry.
 */
public enum RewardType {
    BUY_TRADE(0.01, "Buy trade reward"),
    SELL_TRADE(0.01, "Sell trade reward"),
    FUND_BADGE(0.01, "Badge funding reward"),
    FUND_WALLET(0.01, "Wallet top-up reward");

    private final double percentage;
    private final String description;

    RewardType(double percentage, String description) {
        this.percentage = percentage;
        this.description = description;
    }

    public double getPercentage() {
        return percentage;
    }

    public String getDescription() {
        return description;
    }
}
