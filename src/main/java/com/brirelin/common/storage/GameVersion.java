/*
 * Holds the version data a server reports: server, game and level-pack version numbers, a package
 * id, the di flag, promo messages and app-specific game data typed by GD. equals, hashCode and
 * isSame cover all seven fields, so two instances match only when every field matches. toString
 * prints everything, while info prints the scalar fields and only whether the list and the game
 * data are present.
 */
package com.brirelin.common.storage;

import java.util.List;

public class GameVersion<GD extends IGameData> {
    private int serverVersion;
    private int gameVersion;
    private int levelPacksVersion;
    private String newPackageId;
    private boolean di = false;

    /**
     * The class has no setter for this list, so code here can only read it.
     */
    private List<PromoMessage> promoMessages;
    private GD gameData;

    public int getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(int serverVersion) {
        this.serverVersion = serverVersion;
    }

    public int getGameVersion() {
        return gameVersion;
    }

    public void setGameVersion(int gameVersion) {
        this.gameVersion = gameVersion;
    }

    public int getLevelPacksVersion() {
        return levelPacksVersion;
    }

    public void setLevelPacksVersion(int levelPacksVersion) {
        this.levelPacksVersion = levelPacksVersion;
    }

    public String getNewPackageId() {
        return newPackageId;
    }

    public void setNewPackageId(String newPackageId) {
        this.newPackageId = newPackageId;
    }

    public boolean isDi() {
        return di;
    }

    public void setDi(boolean di) {
        this.di = di;
    }

    public List<PromoMessage> getPromoMessages() {
        return promoMessages;
    }

    /**
     * Delegates to equals, so an instance of a subclass never counts as the same as a plain
     * GameVersion, whatever its fields hold.
     */
    public boolean isSame(GameVersion<? extends IGameData> that) {
        return this.equals(that);
    }

    public void setGameData(GD gameData) {
        this.gameData = gameData;
    }

    public GD getGameData() {
        return gameData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass instead of using instanceof keeps equality symmetric between this
        // class and any subclass.
        if (o == null || getClass() != o.getClass()) return false;

        GameVersion<?> that = (GameVersion<?>) o;

        if (di != that.di) return false;
        if (gameVersion != that.gameVersion) return false;
        if (levelPacksVersion != that.levelPacksVersion) return false;
        if (serverVersion != that.serverVersion) return false;
        if (newPackageId != null ? !newPackageId.equals(that.newPackageId) : that.newPackageId != null)
            return false;
        if (promoMessages != null ? !promoMessages.equals(that.promoMessages) : that.promoMessages != null)
            return false;
        // The comparison is null-safe: both null counts as equal and exactly one null as
        // different, while gameData and the promo list compare through their own equals.
        return !(gameData != null ? !gameData.equals(that.gameData) : that.gameData != null);

    }

    @Override
    public int hashCode() {
        // Combines the same seven fields as equals in the usual multiply-by-31 chain, so equal
        // objects always hash equally.
        int result = serverVersion;
        result = 31 * result + gameVersion;
        result = 31 * result + levelPacksVersion;
        result = 31 * result + (newPackageId != null ? newPackageId.hashCode() : 0);
        result = 31 * result + (di ? 1 : 0);
        result = 31 * result + (promoMessages != null ? promoMessages.hashCode() : 0);
        result = 31 * result + (gameData != null ? gameData.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "GameVersion{" +
                "serverVersion=" + serverVersion +
                ", gameVersion=" + gameVersion +
                ", levelPacksVersion=" + levelPacksVersion +
                ", newPackageId='" + newPackageId + '\'' +
                ", di=" + di +
                ", promoMessages=" + promoMessages +
                ", gameData=" + gameData +
                '}';
    }
    /**
     * Gives a short log form that replaces the possibly large promo list and game data with "null"
     * or "!null".
     */
    public String info() {
        return "GameVersion_info{" +
                "serverVersion=" + serverVersion +
                ", gameVersion=" + gameVersion +
                ", levelPacksVersion=" + levelPacksVersion +
                ", newPackageId='" + newPackageId + '\'' +
                ", di=" + di +
                ", promoMessages=" + (promoMessages == null ? "null" : "!null") +
                ", gameData=" + (gameData == null ? "null" : "!null") +
                '}';
    }
}
