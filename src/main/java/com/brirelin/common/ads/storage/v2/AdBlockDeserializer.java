/*
 * Turns a JSON ad block into an AdBlock, building each entry of its parts array into an AdPart or
 * one of the self-promo subclasses. deserialize reads the block fields and resolves the block
 * type, then passes that type to loadAdPart for each part. That is needed because the subclass
 * built, and the localized maps read, depend on both the block type and the part's ad type. Parts
 * that can't be built are dropped, and a block with an unresolvable type comes back as null.
 * getStringMap turns nested JSON objects into the string maps the self-promo parts hold.
 */
package com.brirelin.common.ads.storage.v2;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.brirelin.common.Constants;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdBlockDeserializer implements JsonDeserializer<AdBlock> {
    @Override
    public AdBlock deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        AdBlock adBlock = null;

        JsonObject jAdBlock = json.getAsJsonObject();

        // Missing members fall back to 0 or null. A missing parts array leaves parts null rather
        // than empty, which is what lets AdBlock.needResolveAlias report an alias-only block.
        int probability = jAdBlock.get("probability") == null ? 0 : jAdBlock.get("probability").getAsInt();
        String typeId = jAdBlock.get("type") == null ? null : jAdBlock.get("type").getAsString();
        JsonArray jParts = jAdBlock.get("parts") == null ? null : jAdBlock.get("parts").getAsJsonArray();
        String alias = jAdBlock.get("alias") == null ? null : jAdBlock.get("alias").getAsString();

        Constants.AD_BLOCK_TYPE type = Constants.AD_BLOCK_TYPE.getValueById(typeId);
        // When the type id is missing or the lookup finds nothing, the whole block is skipped and
        // null is returned.
        if (type != null) {
            List<AdPart> parts = null;
            if (jParts != null) {
                parts = new ArrayList<>();
                for (int i = 0; i < jParts.size(); i++) {
                    AdPart adPart = loadAdPart(type, jParts.get(i).getAsJsonObject());
                    // Entries with an unresolvable adType, or a SELF_GAME part in a block type
                    // that has no case in the switch, come back null and are left out. The list
                    // can therefore be shorter than the JSON array.
                    if (adPart != null) {
                        parts.add(adPart);
                    }
                }
            }

            adBlock = new AdBlock(probability, type, parts, alias);
        }

        return adBlock;
    }

    private AdPart loadAdPart(Constants.AD_BLOCK_TYPE adBlockType, JsonObject jAdPart) {
        AdPart result = null;

        String adTypeId = jAdPart.get("adType") == null ? null : jAdPart.get("adType").getAsString();
        Constants.AD_TYPE adType = Constants.AD_TYPE.getValueById(adTypeId);

        if (adType != null) {
            String subType = jAdPart.get("subType") == null ? null : jAdPart.get("subType").getAsString();
            int weight = jAdPart.get("weight") == null ? 0 : jAdPart.get("weight").getAsInt();
            String id = jAdPart.get("id") == null ? null : jAdPart.get("id").getAsString();
            // Absent SDK bounds become 0, the same default that AdPart's short constructor uses.
            int minSdk = jAdPart.get("minSdk") == null ? 0 : jAdPart.get("minSdk").getAsInt();
            int maxSdk = jAdPart.get("maxSdk") == null ? 0 : jAdPart.get("maxSdk").getAsInt();

            AdPartLoc loc = null;
            // Any failure while reading loc, such as loc not being an object or an entry not being
            // a string, is swallowed and leaves loc null. A bad loc therefore never rejects the
            // part.
            try {
                JsonObject jLoc = jAdPart.getAsJsonObject("loc");

                if (jLoc != null) {
                    JsonArray jLocs = jLoc.getAsJsonArray("locs");
                    String locType = jLoc.get("locType") == null ? null : jLoc.get("locType").getAsString().toLowerCase();

                    // A loc is built only when there is a locType and at least one entry, and both
                    // are lowercased. Example: {"locType":"IN","locs":["US","De"]} becomes locType
                    // in with locs us and de, matching AdPartLoc.LOC_TYPE_IN.
                    if (jLocs != null && jLocs.size() > 0 && locType != null) {
                        List<String> locs = new ArrayList<>();
                        for (JsonElement o : jLocs) {
                            locs.add(o.getAsString().toLowerCase());
                        }

                        loc = new AdPartLoc(locs, locType);
                    }
                }
            } catch (Exception e) {
                // continue
            }

            // Only SELF_GAME parts get a subclass carrying a package id, a reward, a default
            // locale and localized maps. Every other ad type yields a plain AdPart, and those
            // extra members are ignored.
            if (adType == Constants.AD_TYPE.SELF_GAME) {
                String packageId = jAdPart.get("packageId") == null ? null : jAdPart.get("packageId").getAsString();
                String defLocale = jAdPart.get("defLocale") == null ? null : jAdPart.get("defLocale").getAsString();
                int reward = jAdPart.get("reward") == null ? 0 : jAdPart.get("reward").getAsInt();

                switch (adBlockType) {
                    case INTERSTITIAL: {
                        // An interstitial with subtype dialog keeps only the base fields; the
                        // packageId, reward and defLocale read above go unused.
                        if ("dialog".equals(subType)) {
                            result = new AdSelfPromoInterstitialToDialogPart(adType, subType, id, weight, loc, minSdk, maxSdk);
                        } else {
                            Map<String, String> port = getStringMap(jAdPart.getAsJsonObject("port"));
                            Map<String, String> land = getStringMap(jAdPart.getAsJsonObject("land"));

                            result = new AdSelfPromoInterstitialPart(adType, subType, id, weight, packageId, reward, defLocale, port, land, loc, minSdk, maxSdk);
                        }
                    }
                    break;
                    case BANNER: {
                        Map<String, String> port = getStringMap(jAdPart.getAsJsonObject("port"));
                        Map<String, String> portPc = getStringMap(jAdPart.getAsJsonObject("portPc"));
                        Map<String, String> land = getStringMap(jAdPart.getAsJsonObject("land"));

                        result = new AdSelfPromoBannerPart(adType, subType, id, weight, packageId, reward, defLocale, port, portPc, land, loc, minSdk, maxSdk);
                    }
                    break;
                    case DIALOG: {
                        Map<String, String> icon = getStringMap(jAdPart.getAsJsonObject("icon"));
                        Map<String, String> title = getStringMap(jAdPart.getAsJsonObject("title"));
                        Map<String, String> titleNR = getStringMap(jAdPart.getAsJsonObject("titleNR"));
                        Map<String, String> body = getStringMap(jAdPart.getAsJsonObject("body"));
                        Map<String, String> bodyNR = getStringMap(jAdPart.getAsJsonObject("bodyNR"));
                        Map<String, String> name = getStringMap(jAdPart.getAsJsonObject("name"));

                        result = new AdSelfPromoDialogPart(adType, subType, id, weight, packageId, reward, defLocale, icon, title, body, titleNR, bodyNR, name, loc, minSdk, maxSdk);
                    }
                    break;
                    case LIST: {
                        Map<String, String> icon = getStringMap(jAdPart.getAsJsonObject("icon"));
                        Map<String, String> title = getStringMap(jAdPart.getAsJsonObject("title"));
                        Map<String, String> body = getStringMap(jAdPart.getAsJsonObject("body"));

                        result = new AdSelfPromoListPart(adType, subType, id, weight, packageId, reward, defLocale, icon, title, body, loc, minSdk, maxSdk);
                    }
                    break;
                }
            } else {
                result = new AdPart(adType, subType, id, weight, loc, minSdk, maxSdk);
            }
        }

        return result;
    }

    /**
     * Returns null for an absent object. Each value goes through getAsString, so a nested object
     * value throws, and outside the loc block nothing catches that, which fails the whole block.
     */
    private Map<String, String> getStringMap(JsonObject object) {
        Map<String, String> map = null;

        if (object != null) {
            map = new HashMap<>();

            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                map.put(entry.getKey(), entry.getValue().getAsString());
            }
        }

        return map;
    }
}
