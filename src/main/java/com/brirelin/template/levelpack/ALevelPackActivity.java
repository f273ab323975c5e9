/*
 * Level pack screen that builds its list and optional category filter in onCreate, after the
 * subclass has set the layout and stars view. The filter spinner reads its options from the
 * application's level pack sort order, writes the picked category back to the application, then
 * asks the shared adapter to redraw; clicks on rows go to onLevelItemClick. Each resume claims
 * pending rewards, and destroy drops the coins listener if it is this activity.
 */
package com.brirelin.template.levelpack;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravaren.template.TemplateApplication;
import com.brirelin.template.ASimpleApplication;
import com.brirelin.template.R;

public abstract class ALevelPackActivity extends AAbstractLevelListActivity {

    protected ListView levelListView;
    protected TextView starsView;
    protected Spinner filterSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run first: the subclass sets the content view here, or the findViewById calls below
        // find nothing and setAdapter on the list throws.
        initLayout();

        levelListView = (ListView) findViewById(R.id.levelpack_list);
        levelListView.setAdapter(getLevelAdapter());
        starsView = (TextView) findViewById(R.id.stars);

        initStarsView();

        filterSpinner = (Spinner) findViewById(R.id.lpl_filter);

        // The layout may have no filter spinner; then filtering is skipped but the click listener
        // is still set.
        if (filterSpinner != null) {
            FilterSource<FilterOption, ?> filterSource = getAppInstance().getLevelPackSortOrder();

            if (filterSource != null) {
                ArrayAdapter<FilterOption> adapter = filterSource.createFilterAdapter();

                filterSpinner.setAdapter(adapter);

                // The stored category's filter id is used as the spinner position, which relies on
                // the adapter listing options in filter id order, e.g. EQUALS_0_STARS has id 2 and
                // must sit at position 2.
                filterSpinner.setSelection(getAppInstance().getFilterCategory().getFilterId());

                filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        getAppInstance().setFilterCategory(getAppInstance().getLevelPackCategoryByIndex(position));
                        getLevelAdapter().notifyDataSetChanged();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            } else {
                // With no sort order source the spinner stays on screen but cannot be used.
                filterSpinner.setEnabled(false);
            }
        }

        levelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onLevelItemClick(view, position);
            }
        });

    }

    public abstract void initLayout();

    public abstract void initStarsView();

    @Override
    protected ASimpleApplication getAppInstance() {
        return (ASimpleApplication) getApplication();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        getAppInstance().claimPendingRewards();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the listener only when it is this activity, so one set by another screen in the
        // meantime is kept.
        if (getAppInstance().getCoinsListener() == ALevelPackActivity.this) {
            getAppInstance().setCoinsListener(null);
        }
    }

    public enum CategoryFilter implements FilterOption {

        /**
         * Ids run 0 to 5 in declaration order, so each id equals the constant's ordinal.
         */
        ALL(0, "all", R.string.category_all),
        LESS_3_STARS(1, "less3stars", R.string.category_less_3_stars),
        EQUALS_0_STARS(2, "equals0stars", R.string.category_equals_0_stars),
        EQUALS_1_STARS(3, "equals1stars", R.string.category_equals_1_stars),
        EQUALS_2_STARS(4, "equals2stars", R.string.category_equals_2_stars),
        EQUALS_3_STARS(5, "equals3stars", R.string.category_equals_3_stars);

        int filterId;
        String filterKey;
        int labelResId;

        @Override
        public String toString() {
            // Shown when the label lookup throws for any reason, which the empty catch swallows.
            String label = "???";
            try {
                label = TemplateApplication.getInstance().getResources().getString(labelResId);
            } catch (Exception e) {
            }
            return label;
        }

        private CategoryFilter(int filterId, String filterKey, int labelResId) {
            this.filterId = filterId;
            this.filterKey = filterKey;
            this.labelResId = labelResId;
        }

        @Override
        public int getFilterId() {
            return filterId;
        }

        @Override
        public String getFilterKey() {
            return filterKey;
        }

    }
}
