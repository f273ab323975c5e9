/*
 * Holds one ad's data, its view and an untyped controller together; hasAdData tests only the data,
 * and clear drops all three references so the container can be refilled.
 */
package com.brirelin.advar.core.ad;

import android.view.View;

import com.brirelin.common.ads.storage.v2.AdPart;

public class AdDataAndViewContainer {
    View view;
    AdPart adData;
    /**
     * Package-private like the other fields, with no getter or setter; only clear and toString
     * touch it here.
     */
    Object controller;

    public boolean hasAdData() {
        return adData != null;
    }

    public void clear() {
        adData = null;
        view = null;
        controller = null;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public AdPart getAdData() {
        return adData;
    }

    public void setAdData(AdPart adData) {
        this.adData = adData;
    }

    @Override
    public String toString() {
        return "AdDataAndViewContainer{" +
                "view=" + view +
                ", adData=" + adData +
                ", controller=" + controller +
                '}';
    }
}
