package com.brirelin.template.levelpack;

import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The adapter's option at position n must have filter id n, because screens select by id.
 */
public interface FilterSource<T extends FilterOption, S> {

    /**
     * The list of filter options created should be indexed as the filter ids.
     */
    public ArrayAdapter<T> createFilterAdapter();

    /**
     * Filters the items by the given category.
     */
    public List<S> filterItems(T category, List<S> items);

}
