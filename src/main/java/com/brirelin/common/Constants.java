/*
 * Shared constants and short-code enums. Six of the seven enums map between a constant and a
 * stored string id through a linear scan over values(). The AD_* lookups compare case-sensitively
 * and return null when nothing matches, while the later ones ignore case and return the caller's
 * default. NOT_REWARDABLE_PROCESS has no ids and no lookup.
 */
package com.brirelin.common;

public interface Constants {

    /**
     * Interface fields are implicitly public, static and final, so any class implementing
     * Constants can use LOG_TAG unqualified.
     */
    public static final String LOG_TAG = "varrav_cmn";

    public static final boolean __DBG_TRACE_REST = false;

    static public enum AD_BLOCK_TYPE {
        INTERSTITIAL("interstitial"),
        BANNER("banner"),
        DIALOG("dialog"),
        LIST("list"),
        ;

        String id;

        AD_BLOCK_TYPE(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        static public AD_BLOCK_TYPE getValueById(String id) {
            for (AD_BLOCK_TYPE value : values()) {
                // Exact, case-sensitive match: getValueById("banner") gives BANNER, while "Banner"
                // or null gives null.
                if (value.getId().equals(id)) {
                    return value;
                }
            }
            return null;
        }
    }


    /**
     * Each constant has a two-letter id; only SITE and SELF_GAME set both flags to false, and
     * every other constant sets both to true.
     */
    static public enum AD_TYPE {
        SITE("si", false, false),
        SELF_GAME("sg", false, false),
        ADMOB("am", true, true),
        FLURRY("fl", true, true),
        TAPJOY("tj", true, true),
        LEADBOLT("lb", true, true),
        APPFLOOD("af", true, true),
        INMOBI("im", true, true),
        VUNGLE("vu", true, true),
        CHARTBOOST("cb", true, true),
        REVMOB("rm", true, true),
        MOBFOX("mf", true, true),
        MOPUB("mp", true, true),
        MOBCLIX("mc", true, true),
        ADBUDDIZ("ab", true, true),
        STARTAPP("sa", true, true),
        MMEDIA("mm", true, true),
        APPLOVIN("al", true, true),
        UPSIGHT("us", true, true),
        SMAATO("sm", true, true),
        OGURY("og", true, true),
        APPODEAL("ad", true, true),
        ADTOAPP("at", true, true),
        AMAZON("az", true, true),
        MYTARGET("mt", true, true),
        UNITY("un", true, true),
        ;

        String id;
        boolean requiredOnline;
        boolean isMonetary;

        AD_TYPE(String id, boolean requiredOnline, boolean isMonetary) {
            this.id = id;
            this.requiredOnline = requiredOnline;
            this.isMonetary = isMonetary;
        }

        public String getId() {
            return id;
        }

        public boolean isRequiredOnline() {
            return requiredOnline;
        }

        public boolean isMonetary() {
            return isMonetary;
        }

        /**
         * Same lookup as AD_BLOCK_TYPE: getValueById("am") gives ADMOB, and an unknown or
         * differently cased id gives null. The first match wins, so the 26 ids must stay unique.
         */
        static public AD_TYPE getValueById(String id) {
            for (AD_TYPE value : values()) {
                if (value.getId().equals(id)) {
                    return value;
                }
            }
            return null;
        }
    }


    static public enum AD_WHERE {
        LEVEL_PACKS_LIST_BANNER("pl_b"),
        GAME_WIN_SCREEN_BANNER("ws_b"),
        GAME_WIN_SCREEN_INTERSTITIAL("ws_i"),
        GAME_DEFAULT_BANNER("def_b"),
        IN_GAME_TEXT_DIALOG("ig_td"),
        END_PACK_TEXT_DIALOG("ep_td"),
        EXIT_GAME_TEXT_DIALOG("eg_td"),
        COINS_FOR_APPS_LIST("cfa_li"),
        MAIN_MENU_NOTICE("mm_no"),
        NEW_VER_NOTICE("nv_no"),
        MORE_LEVELS_LIST_BUTTON("ml_lb"),
        MAIN_MENU_BANNER("mm_b"),
        ;

        String id;

        AD_WHERE(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /**
         * Returns null when no id matches, so callers must handle an unknown placement.
         */
        static public AD_WHERE getValueById(String id) {
            for (AD_WHERE value : values()) {
                if (value.getId().equals(id)) {
                    return value;
                }
            }
            return null;
        }
    }

    public static enum IngamePromoDlgType {
        NONE("none"),
        ANCLIX("anclix"),
        ADVAR("advar"),
        ;

        String id;

        IngamePromoDlgType(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        static public IngamePromoDlgType getValue(String id, IngamePromoDlgType defaultValue) {
            for (IngamePromoDlgType value : IngamePromoDlgType.values()) {
                // Ignores case, and a null id matches nothing because equalsIgnoreCase(null) is
                // false: getValue("ADVAR", NONE) gives ADVAR, and getValue(null, NONE) gives NONE.
                if (value.getId().equalsIgnoreCase(id)) {
                    return value;
                }
            }
            return defaultValue;
        }
    }

    public static enum AppsForCoinsListType {
        ANCLIX("anclix"),
        ADVAR("advar"),
        ;

        String id;

        AppsForCoinsListType(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /**
         * Same case-insensitive lookup as IngamePromoDlgType; with only two constants, anything
         * else, such as "none", falls back to the default.
         */
        static public AppsForCoinsListType getValue(String id, AppsForCoinsListType defaultValue) {
            for (AppsForCoinsListType value : AppsForCoinsListType.values()) {
                if (value.getId().equalsIgnoreCase(id)) {
                    return value;
                }
            }
            return defaultValue;
        }
    }

    /**
     * Has no id field and no lookup; like every member type of an interface, it is implicitly
     * public and static.
     */
    enum NOT_REWARDABLE_PROCESS {
        SKIP, DEVIDE, USE_AS_IS
    }


    public static enum InterstitialManagerType {
        WITH_PRELOAD("withPreload"),
        AUTO_CACHE("autoCache"),
        ;

        String id;

        InterstitialManagerType(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public static InterstitialManagerType getValue(String id, InterstitialManagerType defaultValue) {
            for (InterstitialManagerType value : InterstitialManagerType.values()) {
                if (value.getId().equalsIgnoreCase(id)) {
                    // Breaking out with the match stored in defaultValue gives the same result as
                    // returning directly, as the other getValue methods do.
                    defaultValue = value;
                    break;
                }
            }
            return defaultValue;
        }
    }

}
