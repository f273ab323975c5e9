/*
 * Level packs list screen wired like the single pack screen: the subclass sets the layout, the
 * list under R.id.list gets the shared adapter, an optional spinner filters by the category stored
 * in the application, and row clicks go to onLevelItemClick. The stars view is looked up but left
 * to subclasses to fill. Each resume claims pending rewards and destroy releases the coins
 * listener held by this activity.
 */
package com.brirelin.template.levelpack;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirelin.template.ASimpleApplication;
import com.brirelin.template.R;

public abstract class ALevelPacksActivity extends AAbstractLevelListActivity {

    protected ListView listView;
    protected TextView starsView;
    protected Spinner filterSpinner;

    /*
     * (non-Javadoc)
     *
     * @see com.bravaren.template.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the content view; it must come before any findViewById here.
        initLayout();

        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(getLevelAdapter());
        starsView = (TextView) findViewById(R.id.stars);

        filterSpinner = (Spinner) findViewById(R.id.lpl_filter);

        if (filterSpinner != null) {
            FilterSource<FilterOption, ?> filterSource = getAppInstance().getLevelPackSortOrder();

            if (filterSource != null) {
                ArrayAdapter<FilterOption> adapter = filterSource.createFilterAdapter();

                filterSpinner.setAdapter(adapter);

                // Spinner position is taken to equal the filter id, so the filter adapter must
                // list options in id order.
                filterSpinner.setSelection(getAppInstance().getFilterCategory().getFilterId());

                filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        // Maps the chosen position back to a category, stores it in the
                        // application, then redraws the list so it shows the new category.
                        getAppInstance().setFilterCategory(getAppInstance().getLevelPackCategoryByIndex(position));
                        getLevelAdapter().notifyDataSetChanged();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            } else {
                filterSpinner.setEnabled(false);
            }
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onLevelItemClick(view, position);
            }
        });

    }

    public abstract void initLayout();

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

        // Only clears the listener if it still points here.
        if (getAppInstance().getCoinsListener() == ALevelPacksActivity.this) {
            getAppInstance().setCoinsListener(null);
        }
    }

}
