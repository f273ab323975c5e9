/*
 * Holds one block of ad parts with a probability, a block type id and an optional alias, and
 * answers lookups of parts by ad type, subtype and minimum weight. A block may arrive with only an
 * alias and no parts. needResolveAlias flags that case so the parts can be filled in later through
 * setParts, and every lookup returns null until then.
 */
package com.brirelin.common.ads.storage.v2;

import com.brirelin.common.Constants;

import java.util.ArrayList;
import java.util.List;

public class AdBlock {
    private int probability;
    /**
     * Stored as the enum's id string rather than the enum itself; the public constructor does the
     * conversion.
     */
    private String type; // AD_BLOCK_TYPE
    private List<AdPart> parts;
    private String alias;

    public AdBlock() {
    }

    public AdBlock(int probability, Constants.AD_BLOCK_TYPE type, List<AdPart> parts, String alias) {
        this(probability, type.getId(), parts, alias);
    }

    private AdBlock(int probability, String type, List<AdPart> parts, String alias) {
        this.probability = probability;
        this.type = type;
        this.parts = parts;
        this.alias = alias;
    }

    public boolean needResolveAlias() {
        return parts == null && alias != null;
    }

    public void setParts(List<AdPart> parts) {
        this.parts = parts;
    }

    public int getProbability() {
        return probability;
    }

    public String getType() {
        return type;
    }

    public List<AdPart> getParts() {
        return parts;
    }

    public AdPart getAdPart(Constants.AD_TYPE adType, String subType) {
        if (parts != null) {
            for (AdPart part : parts) {
                if (part.getAdType() == adType) {
                    // A null subtype matches only a null request, so a part without a subtype is
                    // not a wildcard. The first matching part in list order wins.
                    if (part.getSubTypeId() == null ? subType == null : part.getSubTypeId().equals(subType)) {
                        return part;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns null, not an empty list, when nothing matches or parts is null. Example: parts of
     * weight 5, 10 and 20 asked with weight 10 give the last two, in list order.
     */
    public List<AdPart> getAdParts(Constants.AD_TYPE adType, String subType, int weight) {
        List<AdPart> result = null;

        if (parts != null) {
            for (AdPart part : parts) {
                if (part.getAdType() == adType) {
                    if (part.getSubTypeId() == null ? subType == null && checkWeight(part, weight) : part.getSubTypeId().equals(subType) && checkWeight(part, weight)) {
                        if (result == null) {
                            result = new ArrayList<>();
                        }

                        result.add(part);
                    }
                }
            }
        }

        return result;
    }

    private boolean checkWeight(AdPart part, int weight) {
        return part.getWeight() >= weight;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public String toString() {
        return "AdBlock{" +
                "probability=" + probability +
                ", type='" + type + '\'' +
                ", alias='" + alias + '\'' +
                ", parts=" + parts +
                '}';
    }
}
