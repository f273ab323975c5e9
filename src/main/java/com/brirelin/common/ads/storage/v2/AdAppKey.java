/*
 * Plain value holder for two keys, a type string, a minSdk/maxSdk pair and two free parameters. It
 * is filled only by the full constructor because there are no setters, and the empty constructor
 * leaves the strings null and both ints 0.
 */
package com.brirelin.common.ads.storage.v2;

public class AdAppKey {
    private String key;
    private String key2;
    private String type;
    /**
     * Protected rather than private, so subclasses and same-package classes can write these two
     * fields even though there are no setters.
     */
    protected int minSdk;
    protected int maxSdk;
    private String param1;
    private String param2;

    public AdAppKey() {
    }

    public AdAppKey(String key, String key2, String type, int minSdk, int maxSdk, String param1, String param2) {
        this.key = key;
        this.key2 = key2;
        this.type = type;
        this.minSdk = minSdk;
        this.maxSdk = maxSdk;
        this.param1 = param1;
        this.param2 = param2;
    }

    public String getKey() {
        return key;
    }

    public String getKey2() {
        return key2;
    }

    public String getType() {
        return type;
    }

    public int getMinSdk() {
        return minSdk;
    }

    public int getMaxSdk() {
        return maxSdk;
    }

    public String getParam1() {
        return param1;
    }

    public String getParam2() {
        return param2;
    }

    @Override
    public String toString() {
        // Wraps the int fields in quotes as well, so the output reads like minSdk='0'.
        return "AdAppKey{" +
                "key='" + key + '\'' +
                ", key2='" + key2 + '\'' +
                ", type='" + type + '\'' +
                ", minSdk='" + minSdk + '\'' +
                ", maxSdk='" + maxSdk + '\'' +
                ", param1='" + param1 + '\'' +
                ", param2='" + param2 + '\'' +
                '}';
    }
}
