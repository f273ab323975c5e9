/*
 * Levels list screen with the same setup as the pack lists, but its filter spinner has the id
 * R.id.spinner and it has no stars view. The subclass sets the layout, the list gets the shared
 * adapter, the optional spinner stores the picked category in the application and redraws the
 * list, and row clicks go to onLevelItemClick. Resume claims pending rewards; destroy drops the
 * coins listener if it is this activity.
 */
package com.brirelin.template.levelpack;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.brirelin.template.ASimpleApplication;
import com.brirelin.template.R;

public abstract class ALevelsActivity extends AAbstractLevelListActivity {

    protected ListView listView;
    protected Spinner filterSpinner;

    /*
     * (non-Javadoc)
     *
     * @see com.bravaren.template.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initLayout();

        // Runs after initLayout, since the list must exist in the set content view or setAdapter
        // throws.
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(getLevelAdapter());

        filterSpinner = (Spinner) findViewById(R.id.spinner);

        // The spinner is optional; when the application has no sort order source it is shown
        // disabled instead.
        if (filterSpinner != null) {
            FilterSource<FilterOption, ?> filterSource = getAppInstance().getLevelPackSortOrder();

            if (filterSource != null) {
                ArrayAdapter<FilterOption> adapter = filterSource.createFilterAdapter();

                filterSpinner.setAdapter(adapter);

                // Uses the filter id as the spinner position, so the options must be indexed by
                // id.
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
                filterSpinner.setEnabled(false);
            }
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the clicked row's view and position to the subclass.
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

        if (getAppInstance().getCoinsListener() == ALevelsActivity.this) {
            getAppInstance().setCoinsListener(null);
        }
    }

}
