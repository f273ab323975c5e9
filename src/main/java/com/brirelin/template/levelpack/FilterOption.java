package com.brirelin.template.levelpack;

/**
 * The Interface FilterOption.
 */
public interface FilterOption {

    /**
     * Gets the filter id.
     *
     * @return the filter id
     */
    public int getFilterId();

    /**
     * Gets the filter key.
     *
     * @return the filter key
     */
    public String getFilterKey();
}
