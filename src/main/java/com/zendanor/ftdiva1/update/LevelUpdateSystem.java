/*
 * Runs the level-update check for the game. It builds the server command that asks about this
 * package, parses the JSON reply, and raises notifications when the server reports more levels
 * than the count saved in preferences. That saved "count" is the shared state: local play raises
 * it, server replies raise it and set newLevelCount, and the notification title reads
 * newLevelCount. Sleep period and hour range come from the current game data.
 */
package com.zendanor.ftdiva1.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.zendanor.ftdiva1.FTDApplication;
import com.zendanor.ftdiva1.FTDMainActivity;
import com.zendanor.ftdiva1.levelpack.storage.GameData;
import com.zendanor.ftdiva1.update.persistance.UpdateData;
import com.brirelin.common.rest.RestUtils;
import com.brirelin.common.rest.ServerChooser;
import com.brirelin.common.storage.ServerInfo;
import com.brirelin.common.update.AUpdateHandler;
import com.brirelin.common.update.AUpdateSystem;

public class LevelUpdateSystem extends AUpdateSystem {
    FTDApplication app;

    public LevelUpdateSystem(FTDApplication app) {
        this.app = app;
    }

    @Override
    public Context getContext() {
        return app;
    }

    @Override
    public boolean doLog() {
        return false;
    }

    private GameData getGameData() {
        return app.getCurrentVersion().getGameData();
    }

    @Override
    public void putSpecificUpdateParams(SharedPreferences.Editor editor) {
        editor.putInt("count", app.getAvailableLevelCount());
        // The value is always 0 or 1, because nextInt() % 2 lies between -1 and 1 and abs folds -1
        // onto 1.
        editor.putInt("icon_type", Math.abs(rnd.nextInt() % 2));
    }

    @Override
    public String ___getSpecificUpdateParam() {
        // Returns the saved level count as text, or "-1" when no count has been saved.
        return "" + getStoredCount(-1);
    }


    @Override
    public void changeSpecificUpdateParams() {
        // Only raises the saved count, so a later server count is compared against the larger of
        // the two values.
        storeCountIfGreater(app.getAvailableLevelCount());
    }

    @Override
    protected Class getActivityClass() {
        return FTDMainActivity.class;
    }

    @Override
    protected Class getNotificationClass() {
        return AUpdateHandler.class;
    }

    @Override
    public void storeSomePreviousValuesBeforeNewGameDataApplied() {
        // Must run before new game data replaces the current data, since
        // needRelaunchUpdateDueToNewGameConfigValues compares this snapshot against the new sleep
        // period.
        previousSleepPeriod = getGameData().getUpdateSleepPeriod();
    }

    @Override
    public boolean needRelaunchUpdateDueToNewGameConfigValues() {
        return previousSleepPeriod != getGameData().getUpdateSleepPeriod();
    }

    @Override
    public void relaunchUpdateWithNewValues() {
        long sleep = getUpdateSleepPeriod();
        long nextTime = System.currentTimeMillis() + sleep;
        int minHour = getUpdateMinHour();
        int maxHour = getUpdateMaxHour();

        // The next run is one sleep period from now. It is passed with the allowed hour range and
        // rnd to snooseTimeFromNight, whose result goes to restartNotify.
        long time = snooseTimeFromNight(nextTime, minHour, maxHour, rnd);

        Class notifyClass = getNotificationClass();

        restartNotify(notifyClass, time);
    }

    @Override
    public long getUpdateSleepPeriod() {
        return getGameData().getUpdateSleepPeriod();
    }

    @Override
    public int getUpdateMinHour() {
        return getGameData().getMinUpdateHour();
    }

    @Override
    public int getUpdateMaxHour() {
        return getGameData().getMaxUpdateHour();
    }

    @Override
    public int getNetworkDispersionRange() {
        return 30000; //30 sec
    }

    @Override
    public int getBootDispersionRange() {
        return 30000; //30 sec
    }

    @Override
    public String getThisAppPackageId() {
        return app.getPackageId();
    }


    /**
     * Levels added by the latest server reply. It is set in doReceiveUpdateData just before
     * callNotification, so the title can show, for example, " +3".
     */
    int newLevelCount = 0;

    @Override
    public void fillNotification(NotificationCompat.Builder builder, Intent intentLaunchApp) {
        builder
                .setContentTitle(getContext().getString(com.zendanor.ftdiva1.R.string.new_levels_are_available) + " +" + newLevelCount)
                .setContentText("'" + getAppName() + "' " + getContext().getString(com.zendanor.ftdiva1.R.string.has_nlevels))
                .setSmallIcon(getIconType() == 0 ? com.zendanor.ftdiva1.R.drawable.ic_launcher : com.zendanor.ftdiva1.R.drawable.ic_extension_grayf0_48dp);
    }


    @Override
    public void fillNotificationNV(NotificationCompat.Builder builder, Intent intentLaunchApp) {
        // Same text as fillNotification, except the title leaves out the added-level count.
        builder
                .setContentTitle(getContext().getString(com.zendanor.ftdiva1.R.string.new_levels_are_available))
                .setContentText("'" + getAppName() + "' " + getContext().getString(com.zendanor.ftdiva1.R.string.has_nlevels))
                .setSmallIcon(getIconType() == 0 ? com.zendanor.ftdiva1.R.drawable.ic_launcher : com.zendanor.ftdiva1.R.drawable.ic_extension_grayf0_48dp);
    }

    @Override
    public int getNotificationId() {
        return 12345;
    }

    @Override
    public int getNotificationNVId() {
        return 12345;
    }

    @Override
    public String getAppName() {
        return app.getGameId();
    }

    /**
     * Handles the update data received from the server.
     */
    @Override
    protected void doReceiveUpdateData(String updateDataJson) {
        // Any failure, including malformed JSON, is caught and logged with the raw reply instead
        // of propagating.
        try {
            Gson gson = new Gson();
            UpdateData updateData = gson.fromJson(updateDataJson, UpdateData.class);

            // -1 means no count was ever saved. In that case the count check below cannot pass, so
            // that reply produces no new-levels notification and saves no count.
            int storedCount = getStoredCount(-1);

            if (updateData == null) {
                Log.e(logPrefix, "postExecute updateData == null");
            } else {
                boolean showNV = false;
                boolean increaseCount = false;

                if (updateData.getNv() != null) {
                    //if there is a notifyNV then show it with priority - no depend on storedCount
                    tryToNotifyNV(updateData.getNv());
                    showNV = true;
                }

                // Example: saved 10 and server 13 stores 13, sets newLevelCount to 3, then
                // notifies. A server count of 10 or less changes nothing. newLevelCount must be
                // set before callNotification.
                if (storedCount >= 0 && updateData.getCount() > storedCount) {
                    storeCount(updateData.getCount());
                    newLevelCount = updateData.getCount() - storedCount;
                    increaseCount = true;
                    callNotification();
                }

                // Refreshes the app once if either path ran, telling it whether an nv value
                // arrived.
                if (showNV || increaseCount) {
                    app.refresh(showNV);
                }

            }
        } catch (Exception e) {
            Log.e(logPrefix, "doReceiveUpdateData e:" + e + " updateDataJson:" + updateDataJson);
        }
    }

    @Override
    protected String getSharedUpdateFileName() {
        return "ftdShUp.json";
    }

    @Override
    public String getRestCmd() {
        // Request path is check/<package id>/v1 on the server picked by getServerChooser.
        return RestUtils.getRestCmd("check/" + getThisAppPackageId() + "/v1",
                getServerChooser(), null);
    }

    @Override
    public ServerChooser getServerChooser() {
        // Created on first use from the app's update server provider, then reused.
        if (serverChooser == null) {
            serverChooser = new ServerChooser<>(app.createUpdateServerProvider());
        }
        return serverChooser;
    }

    ServerChooser<ServerInfo> serverChooser;


    @Override
    protected boolean isAppInstalled(String packageID) {
        // Clears the cache first so the check sees apps installed or removed since the last
        // lookup.
        app.resetInstalledAppsCache();
        return app.isAppInstalled(packageID);
    }

    /**
     * Sleep period captured before new game data is applied; starts at 0.
     */
    private long previousSleepPeriod = 0;

    // -------------------------------
    public int getStoredCount(int defaultValue) {
        // Returns defaultValue when no count has been saved.
        return getPreferences().getInt("count", defaultValue);
    }

    public void storeCount(int num) {
        // commit writes synchronously, so the count is saved before the caller continues.
        getPreferences().edit().putInt("count", num).commit();
    }

    public void storeCountIfGreater(int num) {
        // With nothing saved, -1 is compared, so any count of 0 or more is stored. With 8 saved,
        // num 5 leaves 8.
        if (num > getStoredCount(-1)) {
            getPreferences().edit().putInt("count", num).commit();
        }
    }
}
