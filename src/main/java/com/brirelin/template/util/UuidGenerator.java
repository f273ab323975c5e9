/*
 * Reads the stored UUID, and creates and saves one only when none exists. Every call after the
 * first, from any instance, therefore returns the same string until the app's data is cleared.
 */
package com.brirelin.template.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A per-install identifier: a random UUID made on first use and kept in prefs.
 */
public class UuidGenerator {
    private static final String PREFS_NAME = "uuid_prefs";
    private static final String KEY_UUID = "uuid";

    private final SharedPreferences prefs;

    public UuidGenerator(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String generateUuid() {
        // A null default marks the first call; a stored value is returned unchanged.
        String uuid = prefs.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so the value is persisted before it is returned.
            prefs.edit().putString(KEY_UUID, uuid).commit();
        }
        return uuid;
    }
}
