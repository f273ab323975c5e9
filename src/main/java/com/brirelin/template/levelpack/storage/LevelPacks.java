/*
 * Holds two lists of packs, regular ones and PFD ones, either of which may be null, and looks
 * packs up by id by linear search.
 */
package com.brirelin.template.levelpack.storage;

import java.util.List;

public class LevelPacks {

    private List<LevelPack> levelPacks;
    private List<PFDLevelPack> pfdPacks;

    public LevelPacks() {

    }

    public LevelPacks(List<LevelPack> levelPacks, List<PFDLevelPack> pfdPacks) {
        super();
        this.levelPacks = levelPacks;
        this.pfdPacks = pfdPacks;
    }

    public int size() {
        // A null list counts as size 0.
        return levelPacks == null ? 0 : levelPacks.size();
    }

    public int pfdSize() {
        return pfdPacks == null ? 0 : pfdPacks.size();
    }

    public List<LevelPack> getLevelPacks() {
        return levelPacks;
    }

    public List<PFDLevelPack> getPfdPacks() {
        return pfdPacks;
    }

    public void setLevelPacks(List<LevelPack> levelPacks) {
        this.levelPacks = levelPacks;
    }

    public void setPfdPacks(List<PFDLevelPack> pfdPacks) {
        this.pfdPacks = pfdPacks;
    }

    public LevelPack getAnyPack(String packId) {
        LevelPack levelPack = getPack(packId);
        // Regular packs are searched first, so when both lists hold the same id the regular pack
        // wins; a PFD pack is returned as its LevelPack supertype.
        return levelPack != null ? levelPack : getPFDPack(packId);
    }

    public LevelPack getPack(String packId) {
        if (levelPacks != null) {
            for (LevelPack pack : levelPacks) {
                // First match wins; a pack with a null id throws here, while a null packId just
                // matches nothing.
                if (pack.getId().equals(packId)) {
                    return pack;
                }
            }
        }

        return null;
    }

    public PFDLevelPack getPFDPack(String packId) {
        if (pfdPacks != null) {
            for (PFDLevelPack pack : pfdPacks) {
                // Same search as getPack over the PFD list.
                if (pack.getId().equals(packId)) {
                    return pack;
                }
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return "LevelPacks{" +
                "levelPacks=" + levelPacks +
                ", pfdPacks=" + pfdPacks +
                '}';
    }
}
