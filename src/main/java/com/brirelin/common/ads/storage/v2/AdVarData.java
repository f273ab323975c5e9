/*
 * Holds one app's ad configuration: the app id and version, server lists, per-type ad keys,
 * per-placement ad blocks, and a set of flags and tuning numbers. The typed constructor turns enum
 * keys and enum settings into their getId() strings, so every stored map and type field is keyed
 * or valued by string, and the enum lookups convert back through getId(). The no-arg constructor
 * sets only the two coefficients, to -1, which setLostValues treats as "missing" and fills from
 * another instance. Aliased blocks receive their target's parts only when resolveAliases runs.
 */
package com.brirelin.common.ads.storage.v2;

import android.util.Log;

import com.brirelin.common.Constants;
import com.brirelin.common.storage.ServerInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdVarData {

    private String appId;
    private int version;

    private List<ServerInfo> adVarServers;
    private List<ServerInfo> adVarStatServers;

    /**
     * Keyed by Constants.AD_TYPE id strings; null when the typed constructor was given a null map,
     * in which case getAppKey returns null.
     */
    private Map<String, AdAppKey> keys;
    /**
     * Keyed by Constants.AD_WHERE id strings; block aliases are looked up in this same map by
     * resolveAliases.
     */
    private Map<String, AdBlock> blocks;

    private boolean prvtIntstInGp;
    private boolean preloadIntst;
    private boolean loadAnthrAdIfFail;
    private int pausePreloadMin;
    private int pausePreloadMax;

    private String blankBannerType;
    private String blankBannerUrl;
    /**
     * This field and the next and interstitialMgrType hold the getId() string of the enum passed
     * to the typed constructor, not the enum itself.
     */
    private String appsForCoinsListType;
    private String ingamePromoDlgType;
    private int ingamePromoDlgFrequency;

    private boolean usePcBanners;

    private String interstitialMgrType;

    /**
     * A negative value in either coefficient means "not set"; both start at -1 in the no-arg
     * constructor.
     */
    private float monetaryCoeffIfWasMonetary;
    private float nonmonetaryCoeffIfWasMonetary;

    private int showInterstFromLevelNum;

    /**
     * Every other field keeps its Java default (null, 0 or false); only the coefficients get the
     * -1 marker that setLostValues checks.
     */
    public AdVarData() {
        monetaryCoeffIfWasMonetary = -1f;
        nonmonetaryCoeffIfWasMonetary = -1f;
    }

    /**
     * Fills each coefficient independently from initialData when it is negative and keeps it
     * otherwise. Example: this has monetary -1 and nonmonetary 0.5, initialData has 2.0 and 1.0;
     * the result is 2.0 and 0.5. The copied value can still be negative if initialData is unset
     * too.
     */
    public void setLostValues(AdVarData initialData) {
        if (initialData == null) {
            Log.e("varrav_cmn", "AdVarData setLostValues initialData == null");
            // With no source to copy from, both coefficients stay as they are, possibly still
            // negative.
            return;
        }

        // Any negative value counts as missing, not only the -1 default; zero is kept.
        if (monetaryCoeffIfWasMonetary < 0) {
            Log.e("varrav_cmn", "AdVarData setLostValues monetaryCoeffIfWasMonetary:" + monetaryCoeffIfWasMonetary + " initial : " + initialData.getMonetaryCoeffIfWasMonetary());
            monetaryCoeffIfWasMonetary = initialData.getMonetaryCoeffIfWasMonetary();
        }

        if (nonmonetaryCoeffIfWasMonetary < 0) {
            Log.e("varrav_cmn", "AdVarData setLostValues nonmonetaryCoeffIfWasMonetary:" + nonmonetaryCoeffIfWasMonetary + " initial : " + initialData.getNonmonetaryCoeffIfWasMonetary());
            nonmonetaryCoeffIfWasMonetary = initialData.getNonmonetaryCoeffIfWasMonetary();
        }
    }

    /**
     * appsForCoinsListType, ingamePromoDlgType and interstitialManagerType must be non-null
     * because getId() is called on each; keys and blocks may be null. The server lists are stored
     * as the given references.
     */
    public AdVarData(String appId, int version, List<ServerInfo> adVarServers, Map<Constants.AD_TYPE, AdAppKey> keys, Map<Constants.AD_WHERE, AdBlock> blocks,
                     boolean prvtIntstInGp, boolean preloadIntst, boolean loadAnthrAdIfFail,
                     int pausePreloadMin, int pausePreloadMax, String blankBannerType, String blankBannerUrl, Constants.AppsForCoinsListType appsForCoinsListType,
                     Constants.IngamePromoDlgType ingamePromoDlgType, int ingamePromoDlgFrequency, boolean usePcBanners, List<ServerInfo> adVarStatServers,
                     Constants.InterstitialManagerType interstitialManagerType, float monetaryCoeffIfWasMonetary, float nonmonetaryCoeffIfWasMonetary,
                     int showInterstFromLevelNum) {
        this.appId = appId;
        this.version = version;

        this.adVarServers = adVarServers;

        // Both maps are re-keyed here; if two enum constants return the same id, the later entry
        // in the source map's iteration order wins.
        this.keys = makeKeys(keys);
        this.blocks = makeBlocks(blocks);

        this.prvtIntstInGp = prvtIntstInGp;
        this.preloadIntst = preloadIntst;
        this.loadAnthrAdIfFail = loadAnthrAdIfFail;

        this.pausePreloadMin = pausePreloadMin;
        this.pausePreloadMax = pausePreloadMax;

        this.blankBannerType = blankBannerType;
        this.blankBannerUrl = blankBannerUrl;
        this.appsForCoinsListType = appsForCoinsListType.getId();
        this.ingamePromoDlgType = ingamePromoDlgType.getId();
        this.ingamePromoDlgFrequency = ingamePromoDlgFrequency;

        this.usePcBanners = usePcBanners;

        this.adVarStatServers = adVarStatServers;

        this.interstitialMgrType = interstitialManagerType.getId();

        this.monetaryCoeffIfWasMonetary = monetaryCoeffIfWasMonetary;
        this.nonmonetaryCoeffIfWasMonetary = nonmonetaryCoeffIfWasMonetary;

        this.showInterstFromLevelNum = showInterstFromLevelNum;
    }

    /**
     * For every block that reports an unresolved alias, looks up the alias name in this object's
     * blocks and hands that block's parts to setParts. If the alias names no block, the block is
     * left unchanged. A null blocks map makes this a no-op.
     */
    public void resolveAliases() {
        if (blocks != null) {
            AdBlock block;
            AdBlock aliasBlock;
            for (Map.Entry<String, AdBlock> entry : blocks.entrySet()) {
                block = entry.getValue();
                if (block.needResolveAlias()) {
                    String alias = block.getAlias();
                    aliasBlock = getAdBlock(alias);
                    if (aliasBlock != null) {
                        block.setParts(aliasBlock.getParts());
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null source so getAppKey can tell "no keys" apart from an empty map;
     * otherwise each enum key becomes its getId() string.
     */
    private Map<String, AdAppKey> makeKeys(Map<Constants.AD_TYPE, AdAppKey> source) {
        if (source == null) {
            return null;
        }
        Map<String, AdAppKey> result = new HashMap<>();
        for (Map.Entry<Constants.AD_TYPE, AdAppKey> entry : source.entrySet()) {
            result.put(entry.getKey().getId(), entry.getValue());
        }
        return result;
    }

    /**
     * Same conversion as makeKeys, for placements: a null source stays null and each AD_WHERE key
     * becomes its getId() string.
     */
    private Map<String, AdBlock> makeBlocks(Map<Constants.AD_WHERE, AdBlock> source) {
        if (source == null) {
            return null;
        }
        Map<String, AdBlock> result = new HashMap<>();
        for (Map.Entry<Constants.AD_WHERE, AdBlock> entry : source.entrySet()) {
            result.put(entry.getKey().getId(), entry.getValue());
        }
        return result;
    }

    public AdBlock getAdBlock(Constants.AD_WHERE where) {
        // A null placement gives null instead of a lookup; otherwise the enum is converted to its
        // id and the string overload does the lookup.
        return where == null ? null : getAdBlock(where.getId());
    }

    public AdBlock getAdBlock(String where) {
        return blocks == null ? null : blocks.get(where);
    }

    public AdAppKey getAppKey(Constants.AD_TYPE adType) {
        // Unlike getAdBlock, adType is not null-checked, so whenever keys is set a null adType
        // throws NullPointerException.
        return keys == null ? null : keys.get(adType.getId());
    }

    public String getAppId() {
        return appId;
    }

    public int getVersion() {
        return version;
    }

    public Map<String, AdBlock> getBlocks() {
        // Returns the internal map itself, so changes made through it affect getAdBlock and
        // resolveAliases.
        return blocks;
    }

    public boolean isPrvtIntstInGp() {
        return prvtIntstInGp;
    }

    public boolean isPreloadIntst() {
        return preloadIntst;
    }

    public boolean isLoadAnthrAdIfFail() {
        return loadAnthrAdIfFail;
    }

    public List<ServerInfo> getAdVarServers() {
        return adVarServers;
    }

    public int getPausePreloadMin() {
        return pausePreloadMin;
    }

    public int getPausePreloadMax() {
        return pausePreloadMax;
    }

    public String getBlankBannerType() {
        return blankBannerType;
    }

    public String getBlankBannerUrl() {
        return blankBannerUrl;
    }

    public String getAppsForCoinsListType() {
        return appsForCoinsListType;
    }

    public String getIngamePromoDlgType() {
        return ingamePromoDlgType;
    }

    public int getIngamePromoDlgFrequency() {
        return ingamePromoDlgFrequency;
    }

    public boolean usePcBanners() {
        return usePcBanners;
    }

    public String getInterstitialMgrType() {
        return interstitialMgrType;
    }

    public List<ServerInfo> getAdVarStatServers() {
        return adVarStatServers;
    }

    public float getMonetaryCoeffIfWasMonetary() {
        return monetaryCoeffIfWasMonetary;
    }

    public float getNonmonetaryCoeffIfWasMonetary() {
        return nonmonetaryCoeffIfWasMonetary;
    }

    public int getShowInterstFromLevelNum() {
        return showInterstFromLevelNum;
    }

    @Override
    public String toString() {
        return "AdVarData{" +
                "appId='" + appId + '\'' +
                ", version=" + version +
                ", adVarServers=" + adVarServers +
                ", adVarStatServers=" + adVarStatServers +
                ", keys=" + keys +
                ", blocks=" + blocks +
                ", prvtIntstInGp=" + prvtIntstInGp +
                ", preloadIntst=" + preloadIntst +
                ", loadAnthrAdIfFail=" + loadAnthrAdIfFail +
                ", pausePreloadMin=" + pausePreloadMin +
                ", pausePreloadMax=" + pausePreloadMax +
                ", blankBannerType=" + blankBannerType +
                ", blankBannerUrl=" + blankBannerUrl +
                ", interstitialMgrType=" + interstitialMgrType +
                ", monetaryCoeffIfWasMonetary=" + monetaryCoeffIfWasMonetary +
                ", nonmonetaryCoeffIfWasMonetary=" + nonmonetaryCoeffIfWasMonetary +
                ", showInterstFromLevelNum=" + showInterstFromLevelNum +
                '}';
    }
}
