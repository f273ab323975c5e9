/*
 * Abstract base for level list screens that leaves the list adapter, item clicks and download info
 * handling to subclasses and gives them the application cast to ASimpleApplication. On both start
 * and stop it calls changeSpecificUpdateParams on the update system, if one is set.
 */
package com.brirelin.template.levelpack;

import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;

import com.bravaren.template.BaseActivity;
import com.brirelin.template.ASimpleApplication;

public abstract class AAbstractLevelListActivity extends BaseActivity {

    /**
     * Gets the abstract level adapter.
     *
     * @return the abstract level adapter
     */
    public abstract BaseAdapter getLevelAdapter();

    public abstract void onLevelItemClick(View view, int pos);

    /**
     * On download info.
     *
     * @param downloadInfo the download info
     */
    public abstract void onDownloadInfo(DownloadInfo downloadInfo);

    protected ASimpleApplication getAppInstance() {
        return (ASimpleApplication) getApplication();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.bravaren.template.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();
        // The update system may be absent, so it is checked before each call; the same call in
        // onStop runs on each leave as well as each return.
        if (getAppInstance().getUpdateSystem() != null) {
            getAppInstance().getUpdateSystem().changeSpecificUpdateParams();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getAppInstance().getUpdateSystem() != null) {
            getAppInstance().getUpdateSystem().changeSpecificUpdateParams();
        }
    }

}
