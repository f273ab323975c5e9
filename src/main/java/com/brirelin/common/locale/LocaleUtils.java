/*
 * Chooses and applies the app's display language from the device locale. getLocale reduces the
 * device's three-letter language code to "ru" or "en". applyResoucesAliaces looks that code up in
 * an alias map and passes the matching key to applyResoucesLocale, which writes it into the
 * Resources configuration. build and localize pair keys with values, then pick one value by locale
 * with a fallback. RU_MAPPING feeds both getLocale and, through RES_MAPPING, the alias lookup, so
 * a code added there affects both paths.
 */
package com.brirelin.common.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LocaleUtils {
    /**
     * Holds lower-case three-letter codes in the form Locale.getISO3Language returns them; any
     * device language found here is treated as "ru".
     */
    public static Set<String> RU_MAPPING = new HashSet<>();

    static {
        RU_MAPPING.add("rus");
        RU_MAPPING.add("hye");
        RU_MAPPING.add("arm");
        RU_MAPPING.add("aze");
        RU_MAPPING.add("bel");
        RU_MAPPING.add("blr");
        RU_MAPPING.add("kat");
        RU_MAPPING.add("geo");
        RU_MAPPING.add("kaz");
        RU_MAPPING.add("kir");
        RU_MAPPING.add("kgz");
        RU_MAPPING.add("lav");
        RU_MAPPING.add("lit");
        RU_MAPPING.add("ltu");
        RU_MAPPING.add("mol");
        RU_MAPPING.add("mda");
        RU_MAPPING.add("ron");
        RU_MAPPING.add("rum");
        RU_MAPPING.add("ukr");
        RU_MAPPING.add("uzb");
        RU_MAPPING.add("est");
        RU_MAPPING.add("tgk");
        RU_MAPPING.add("tuk");
    }

    /**
     * Maps a resource locale key to the device codes that should use it, and serves as the usual
     * argument for applyResoucesAliaces.
     */
    public static Map<String, Set<String>> RES_MAPPING = new HashMap<>();

    static {
        RES_MAPPING.put("ru", RU_MAPPING);
    }

    /**
     * Pairs the two lists by position and stops at the shorter one, e.g. keys [en, ru, de] with
     * values [a, b] give {en=a, ru=b}; a repeated key keeps its last value.
     */
    public static <T> Map<String, T> build(List<String> translations, List<T> adInfo) {
        Map<String, T> result = new HashMap<>();
        Iterator<T> iterator = adInfo.iterator();
        Iterator<String> iteratorT = translations.iterator();
        while (iterator.hasNext() && iteratorT.hasNext()) {
            result.put(iteratorT.next(), iterator.next());
        }
        return result;
    }

    /**
     * A missing key or a null value yields def, but a null map yields null rather than def.
     */
    public static <T> T localize(String locale, Map<String, T> results, T def) {
        if (results == null) {
            return null;
        }
        T res = results.get(locale);
        return res != null ? res : def;
    }

    public static String getLocale(Context ctx) {
        String lenguage = "en";
        try {
            // getISO3Language throws MissingResourceException when the locale has no three-letter
            // code, and the catch then keeps the "en" default; any code outside RU_MAPPING also
            // gives "en".
            String iso3Language = ctx.getResources().getConfiguration().locale.getISO3Language();
            lenguage = RU_MAPPING.contains(iso3Language.toLowerCase()) ? "ru" : "en";
        } catch (Exception e) {
            Log.e("varrav_cmn", "in getLocale: " + e, e);
        }
        return lenguage;
    }

    /**
     * Sets the language on both the given context's Resources and the application's, since they
     * can be separate objects and each is updated only through its own configuration. A null
     * locale changes nothing, and failures are only logged.
     */
    public static void applyResoucesLocale(final String locale, Context ctx) {
        if (locale == null) {
            return;
        }
        try {
            Resources res = ctx.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale(locale.toLowerCase());
            res.updateConfiguration(conf, dm);
            Resources appRes = ctx.getApplicationContext().getResources();
            DisplayMetrics appDm = appRes.getDisplayMetrics();
            Configuration appCon;
            appCon = appRes.getConfiguration();
            appCon.locale = new Locale(locale.toLowerCase());

            appRes.updateConfiguration(appCon, appDm);
            Log.e("varrav_cmn", "applyResoucesLocale: " + locale);
        } catch (Exception e) {
            Log.e("varrav_cmn", "in applyResoucesLocale: " + e, e);
        }
    }

    /**
     * The parameter shadows the static RES_MAPPING field. The first entry whose set holds the
     * current device code is applied and the loop stops. If several sets match, HashMap order
     * decides which key wins, and no match leaves resources unchanged.
     */
    public static void applyResoucesAliaces(final Map<String, Set<String>> RES_MAPPING, Context ctx) {
        if (RES_MAPPING == null) {
            return;
        }
        try {
            String iso3Language = ctx.getResources().getConfiguration().locale.getISO3Language();
            for (Map.Entry<String, Set<String>> entry : RES_MAPPING.entrySet()) {
                String key = entry.getKey();
                Set<String> vals = entry.getValue();
                if (vals.contains(iso3Language.toLowerCase())) {
                    Log.e("varrav_cmn", "applyResoucesAliaces: " + iso3Language + " -> " + key);
                    applyResoucesLocale(key, ctx);
                    return;
                }
            }
        } catch (Exception e) {
            Log.e("varrav_cmn", "in applyResoucesAliaces: " + e, e);
        }
    }
}
