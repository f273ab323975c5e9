/*
 * Holds a set of settings: ad-free prices, server lists for downloads, stats and updates,
 * more-levels entries, an update period and hour window, an in-app flag and a privacy link.
 * createInitial is the only way to reach the all-argument constructor and marks the result as
 * initial, while the public no-arg constructor leaves every field at its default. The two enum
 * arguments are reduced to their label strings at construction, and afterwards only the update
 * period, update servers and update hour bounds have setters.
 */
package com.zendanor.ftdiva1.levelpack.storage;

import com.bravaren.template.Unlocking;
import com.brirelin.common.storage.IGameData;
import com.brirelin.common.storage.MoreLevelsInfo;
import com.brirelin.common.storage.ServerInfo;
import com.brirelin.template.AdDefaults;

import java.util.List;
import java.util.Map;

public class GameData implements IGameData {
    /**
     * availableLevels, expectedLevels and expectedUpdateDate are set by neither constructor, so an
     * object from createInitial reports 0, 0 and null for them.
     */
    private int availableLevels;
    private int expectedLevels;
    private Map<String, String> expectedUpdateDate;
    private boolean useAdFree;
    private int adFreeCost;
    private int adFreePCost;
    private int adFreePPCost;
    private int contBttnDelay;

    private List<ServerInfo> downloadServers;
    private List<ServerInfo> statServers;
    /**
     * transient, so serialization drops it and a restored copy reads false; only the private
     * constructor sets it to true, which lets isInitial tell a createInitial object from any
     * other.
     */
    private transient boolean isInitial = false;
    private boolean showVGLogo;
    private String newVerId;
    private String downloadType;
    private int maxMoreLevels;
    private List<MoreLevelsInfo> moreLevels;
    /**
     * -1 here and for the two hour bounds below is what an object from the no-arg constructor
     * holds until a setter changes it; the initializers run in both constructors, but the private
     * one overwrites them.
     */
    private long updateSleepPeriod = -1;
    private List<ServerInfo> updateServers = null;
    private int minUpdateHour = -1;
    private int maxUpdateHour = -1;
    private boolean hasInapp;
    private String getCoinsPriority;
    private String privacyUrl;

    /**
     * Private, so callers go through createInitial.
     */
    private GameData(boolean useAdFree,
                     int adFreeCost,
                     int adFreePCost,
                     int adFreePPCost,
                     int contBttnDelay,
                     List<ServerInfo> downloadServers,
                     List<ServerInfo> statServers,
                     boolean showVGLogo,
                     String newVerId,
                     AdDefaults.DownloadBackend downloadType,
                     int maxMoreLevels,
                     List<MoreLevelsInfo> moreLevels,
                     long updateSleepPeriod,
                     List<ServerInfo> updateServers,
                     int minUpdateHour,
                     int maxUpdateHour,
                     boolean hasInapp,
                     Unlocking.UnlockMethod getCoinsPriority,
                     String privacyUrl) {
        this.isInitial = true;
        this.useAdFree = useAdFree;
        this.adFreeCost = adFreeCost;
        this.adFreePCost = adFreePCost;
        this.adFreePPCost = adFreePPCost;
        this.contBttnDelay = contBttnDelay;
        // Lists are stored as given, not copied, so later changes to the caller's list show
        // through this object's getters.
        this.downloadServers = downloadServers;
        this.statServers = statServers;
        this.showVGLogo = showVGLogo;
        this.newVerId = newVerId;
        // Keeps only the label string; a null downloadType or getCoinsPriority throws a
        // NullPointerException here.
        this.downloadType = downloadType.getLabel();
        this.maxMoreLevels = maxMoreLevels;
        this.moreLevels = moreLevels;
        this.updateSleepPeriod = updateSleepPeriod;
        this.updateServers = updateServers;
        this.minUpdateHour = minUpdateHour;
        this.maxUpdateHour = maxUpdateHour;
        this.hasInapp = hasInapp;
        this.getCoinsPriority = getCoinsPriority.getLabel();
        this.privacyUrl = privacyUrl;
    }

    /**
     * Leaves every field at its default, with isInitial false.
     */
    public GameData() {
    }

    /**
     * Passes every argument through unchanged and in the same order, so the returned object has
     * isInitial set to true.
     */
    public static GameData createInitial(boolean useAdFree,
                                         int adFreeCost,
                                         int adFreePCost,
                                         int adFreePPCost,
                                         int contBttnDelay,
                                         List<ServerInfo> downloadServers,
                                         List<ServerInfo> statServers,
                                         boolean showVGLogo,
                                         String newVerId,
                                         AdDefaults.DownloadBackend downloadType,
                                         int maxMoreLevels,
                                         List<MoreLevelsInfo> moreLevels,
                                         long updateSleepPeriod,
                                         List<ServerInfo> updateServers,
                                         int minUpdateHour,
                                         int maxUpdateHour,
                                         boolean hasInapp,
                                         Unlocking.UnlockMethod getCoinsPriority,
                                         String privacyUrl) {

        return new GameData(
                useAdFree,
                adFreeCost,
                adFreePCost,
                adFreePPCost,
                contBttnDelay,
                downloadServers,
                statServers,
                showVGLogo,
                newVerId,
                downloadType,
                maxMoreLevels,
                moreLevels,
                updateSleepPeriod,
                updateServers,
                minUpdateHour,
                maxUpdateHour,
                hasInapp,
                getCoinsPriority,
                privacyUrl);
    }

    public int getExpectedLevels() {
        return expectedLevels;
    }

    public Map<String, String> getExpectedUpdateDate() {
        return expectedUpdateDate;
    }

    public boolean isUseAdFree() {
        return useAdFree;
    }

    public int getAdFreeCost() {
        return adFreeCost;
    }

    public int getAdFreePCost() {
        return adFreePCost;
    }

    public int getAdFreePPCost() {
        return adFreePPCost;
    }

    public int getContBttnDelay() {
        return contBttnDelay;
    }

    public int getAvailableLevels() {
        return availableLevels;
    }

    public List<ServerInfo> getDownloadServers() {
        return downloadServers;
    }

    public boolean isShowVGLogo() {
        return showVGLogo;
    }

    @Override
    public String getNewVerId() {
        return newVerId;
    }

    public int getMaxMoreLevels() {
        return maxMoreLevels;
    }

    public List<MoreLevelsInfo> getMoreLevels() {
        return moreLevels;
    }

    /**
     * True only for an object built by createInitial and not restored from serialized form.
     */
    @Override
    public boolean isInitial() {
        return isInitial;
    }

    public List<ServerInfo> getStatServers() {
        return statServers;
    }

    /**
     * Returns the download backend's label string, not the enum value.
     */
    public String getDownloadType() {
        return downloadType;
    }

    public long getUpdateSleepPeriod() {
        return updateSleepPeriod;
    }

    public List<ServerInfo> getUpdateServers() {
        return updateServers;
    }

    public int getMinUpdateHour() {
        return minUpdateHour;
    }

    public int getMaxUpdateHour() {
        return maxUpdateHour;
    }

    /**
     * The update period, servers and hour bounds are the only fields with setters, so they are the
     * only ones that can change after construction.
     */
    public void setUpdateSleepPeriod(long updateSleepPeriod) {
        this.updateSleepPeriod = updateSleepPeriod;
    }

    public void setUpdateServers(List<ServerInfo> updateServers) {
        this.updateServers = updateServers;
    }

    public void setMinUpdateHour(int minUpdateHour) {
        this.minUpdateHour = minUpdateHour;
    }

    public void setMaxUpdateHour(int maxUpdateHour) {
        this.maxUpdateHour = maxUpdateHour;
    }

    public boolean isHasInapp() {
        return hasInapp;
    }

    /**
     * Returns the label taken from the unlock method at construction, not the enum.
     */
    public String getGetCoinsPriority() {
        return getCoinsPriority;
    }

    @Override
    public String getPrivacyUrl() {
        return privacyUrl;
    }

    /**
     * Lists every field including the transient isInitial, with the lists and the map printed
     * through their own toString.
     */
    @Override
    public String toString() {
        return "GameData{" +
                "availableLevels=" + availableLevels +
                ", expectedLevels=" + expectedLevels +
                ", expectedUpdateDate=" + expectedUpdateDate +
                ", useAdFree=" + useAdFree +
                ", adFreeCost=" + adFreeCost +
                ", adFreePCost=" + adFreePCost +
                ", adFreePPCost=" + adFreePPCost +
                ", contBttnDelay=" + contBttnDelay +
                ", downloadServers=" + downloadServers +
                ", statServers=" + statServers +
                ", isInitial=" + isInitial +
                ", showVGLogo=" + showVGLogo +
                ", newVerId=" + newVerId +
                ", downloadType=" + downloadType +
                ", maxMoreLevels=" + maxMoreLevels +
                ", moreLevels=" + moreLevels +
                ", updateSleepPeriod=" + updateSleepPeriod +
                ", updateServers=" + updateServers +
                ", minUpdateHour=" + minUpdateHour +
                ", maxUpdateHour=" + maxUpdateHour +
                ", hasInapp=" + hasInapp +
                ", getCoinsPriority=" + getCoinsPriority +
                ", privacyUrl=" + privacyUrl +
                '}';
    }
}
