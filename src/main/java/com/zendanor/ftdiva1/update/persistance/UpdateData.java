/*
 * Server update reply filled by Gson: the level count and an optional nv string, null when absent.
 */
package com.zendanor.ftdiva1.update.persistance;

public class UpdateData {
    private int count;
    private String nv;

    public int getCount() {
        return count;
    }

    public String getNv() {
        return nv;
    }

    @Override
    public String toString() {
        return "UpdateData{" +
                "count=" + count +
                ", nv='" + nv + '\'' +
                '}';
    }
}
