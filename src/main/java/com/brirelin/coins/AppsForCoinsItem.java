/*
 * Immutable value holder: the constructor stores all four fields unchanged and the getters only
 * return them, with no setters and no validation, so a null name or a negative coin count passes
 * straight through.
 */
package com.brirelin.coins;

/**
 * One row of the apps-for-coins list: the promoted package, the coins for installing it and its
 * localized name and description.
 */
public class AppsForCoinsItem {
    private String packageName;
    private int coins;
    private String name;
    private String description;

    public AppsForCoinsItem(String packageName, int coins, String name, String description) {
        this.packageName = packageName;
        this.coins = coins;
        this.name = name;
        this.description = description;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getCoins() {
        return coins;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
