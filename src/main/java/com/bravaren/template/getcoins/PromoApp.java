/*
 * Holds one promoted app's id, icon, name, description and two flags, with getters for id, name
 * and description and a getter and setter for availability.
 */
package com.bravaren.template.getcoins;

public class PromoApp {

    private String appId;
    private String icon;
    private String name;
    private String description;

    /**
     * volatile makes a value set on one thread visible to reads on other threads without extra
     * locking.
     */
    private volatile boolean available;

    private boolean hide;

    public String getName() {
        return name;
    }

    public String getAppId() {
        return appId;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "SelfPromoApp{" +
                "name='" + name + '\'' +
                ", id='" + appId + '\'' +
                ", description='" + description + '\'' +
                ", icon='" + icon + '\'' +
                ", available=" + available +
                ", hide=" + hide +
                '}';
    }
}
