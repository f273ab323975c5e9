/*
 * Keeps game state for the whole app in one private SharedPreferences file: coin balance and
 * spending, the current round and per-round completion, counters, flags and promo-app states.
 * Subclasses supply prices, rewards, keys and the prefs file name through abstract getters.
 * onCreate must run first, since it sets the static instance, starts Flurry and opens prefs, which
 * every getter reads. A promo refresh scans installed packages on a worker thread, then updates
 * states and pays coins on the main thread through the shared handler.
 */
package com.bravaren.template;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.bravaren.template.Unlocking.UnlockMethod;
import com.bravaren.template.buycoins.BuyCoinsActivity;
import com.bravaren.template.getcoins.PromoApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class TemplateApplication extends Application {

    private static TemplateApplication instance;

    /**
     * Built during construction on the main thread, so Runnables posted from the scan thread run
     * there.
     */
    private Handler handler = new Handler();

    /**
     * Null until onCreate; every state getter and setter dereferences it.
     */
    protected SharedPreferences prefs;
    private CoinsListener coinsListener;

    protected List<PromoApp> selfPromoApps = new ArrayList<PromoApp>();

    /**
     * While true, getPendingPromoApps is empty and forced refreshes are skipped; each finished
     * scan clears it.
     */
    private volatile boolean promosHidden;

    /**
     * Blocks overlapping scans from the moment a thread is started until its results are applied
     * on the main thread.
     */
    private volatile boolean refreshing;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must precede FlurryAgent.init, which reads the key through getInstance().
        instance = this;

        FlurryAgent.init(this, getInstance().getFlurryKey());

        prefs = getSharedPreferences(getPrefsName(), MODE_PRIVATE);
    }

    public String getGameLocale() {
        return prefs.getString("game_locale", null);
    }

    public void setGameLocale(String gameLocale) {
        prefs.edit().putString("game_locale", gameLocale).commit();
    }

    public static TemplateApplication getInstance() {
        return instance;
    }

    public int getCurrentRound() {
        return prefs.getInt("current_round", 0);
    }

    public void setCurrentRound(int round) {
        prefs.edit().putInt("current_round", round).commit();
    }

    public void resetRound() {
        setCurrentRound(0);
    }

    public void nextRound() {
        int round = getCurrentRound();
        // Pre-increment stores the old value plus one, e.g. round 4 becomes 5.
        setCurrentRound(++round);
    }

    public abstract int getRewardDeduction();

    public abstract int getRoundReward();

    public abstract int getHintCost();

    public abstract int getSkipCost();

    public int getCoinsCount() {
        // Until the first write, each read returns getDefaultCoins, so changing that default
        // shifts the balance of users who never earned or spent.
        return prefs.getInt("coins_count", getDefaultCoins());
    }

    public abstract int getDefaultCoins();

    public abstract int getMinRoundReward();

    public void setCoinsCount(int coins) {
        prefs.edit().putInt("coins_count", coins).commit();
        // The listener gets the new total after it is committed, on the caller's thread.
        if (coinsListener != null) {
            coinsListener.onCoinsChanged(coins);
        }
    }

    public boolean canChangeCoins(int delta) {
        if (delta == 0) {
            return true;
        }

        int coins = getCoinsCount();
        // Zero always passes; otherwise the balance must stay non-negative: 30 coins with delta
        // -50 gives -20 and is refused. A sum past int range wraps negative and is refused too.
        return coins + delta >= 0;
    }

    public boolean changeCoins(int delta) {
        if (!canChangeCoins(delta)) {
            return false;
        }
        int coins = getCoinsCount();
        setCoinsCount(coins + delta);

        // Only spending adds to total spent, e.g. delta -20 adds 20; the event logs the new total.
        if (delta < 0) {
            addTotalSpent(Math.abs(delta));

            Utils.logEvent("Total Spent", "Coins", String.valueOf(getTotalSpent()));
        }
        return true;
    }

    public int getTotalSpent() {
        return prefs.getInt("total_spent", 0);
    }

    public void addTotalSpent(int delta) {
        int totalSpent = getTotalSpent();
        prefs.edit().putInt("total_spent", totalSpent + delta).commit();
    }

    public int getIntPref(String key) {
        // Missing keys read as 0, which matches none of the promo states 1 to 4.
        return prefs.getInt(key, 0);
    }

    public void setIntPref(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public CoinsListener getCoinsListener() {
        return coinsListener;
    }

    public void setCoinsListener(CoinsListener coinsListener) {
        this.coinsListener = coinsListener;
    }

    /**
     * e.g. "abc" gives "cba"; a null string throws NullPointerException.
     */
    public static String reverse2(String str) {
        return new StringBuilder(str).reverse().toString();
    }

    // Promo app states kept in prefs: 1 = offered, 2 = installed, 3 = awarded, 4 = not installed
    public void updateSelfPromoApps(final boolean force) {
        // Parsed as refreshing || (force && promosHidden): a running scan always blocks, and force
        // blocks only while promos are hidden.
        if (refreshing || force && promosHidden) {
            return;
        }
        refreshing = true;
        new Thread() {

            @Override
            public void run() {
                PackageManager packageManager = getPackageManager();

                List<ApplicationInfo> packages;
                try {
                    packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                } catch (Throwable t) {
                    Log.e("TPLT varrav:", "updateSelfPromoApps t:" + t);
                    packages = new ArrayList<ApplicationInfo>();
                }

                for (PromoApp promoApp : selfPromoApps) {
                    for (ApplicationInfo applicationInfo : packages) {
                        // Exact package-name match; availability is only set true here, never
                        // reset, so an app once seen stays available.
                        if (promoApp.getAppId().equals(applicationInfo.packageName)) {
                            promoApp.setAvailable(true);
                            break;
                        }
                    }
                }
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        for (PromoApp promoApp : selfPromoApps) {
                            if (promoApp.isAvailable()) {
                                // Offered (1) and now installed becomes 2 for awardPromoCoins to
                                // pay; available apps in other states keep them.
                                if (getIntPref(promoApp.getAppId()) == 1) {
                                    setIntPref(promoApp.getAppId(), 2);
                                    Utils.logEvent("Promo Installed", "Id", promoApp.getAppId());
                                }
                            } else if (getIntPref(promoApp.getAppId()) != 1) {
                                // An offered app (1) keeps its state until its install is seen.
                                setIntPref(promoApp.getAppId(), 4);
                            }
                        }
                        promosHidden = false;
                        refreshing = false;
                        // Runs after every state is written, so apps just moved to 2 are paid in
                        // this same pass.
                        awardPromoCoins();
                    }
                });
            }
        }.start();
    }

    /**
     * Each state-2 app moves to 3 before it is counted, so it pays once; two apps at a reward of
     * 50 add 100 coins.
     */
    private void awardPromoCoins() {
        String title = getString(R.string.received_the_award) + " ";
        String message = "\n\n" + getString(R.string.installed) + " ";

        int diff = 0;


        for (PromoApp promoApp : selfPromoApps) {
            if (getIntPref(promoApp.getAppId()) == 2) {
                setIntPref(promoApp.getAppId(), 3);
                message += "\n" + promoApp.getName();

                diff += getPromoReward();
            }
        }

        if (diff > 0) {
            // The toast shows the title, the amount, then each app name on its own line.
            changeCoins(diff);
            Toast.makeText(this, title + diff + message, Toast.LENGTH_LONG).show();
        }
    }

    public List<PromoApp> getPendingPromoApps() {
        // Lists apps not yet seen installed, in a new list on each call.
        List<PromoApp> ret = new ArrayList<PromoApp>();
        if (!promosHidden) {
            for (PromoApp promoApp : selfPromoApps) {
                if (!promoApp.isAvailable()) {
                    ret.add(promoApp);
                }
            }
        }

        return ret;
    }

    public boolean isHowtoShown() {
        return prefs.getBoolean("howto_showed", false);
    }

    public void markHowtoShown() {
        prefs.edit().putBoolean("howto_showed", true).commit();
    }

    public boolean isRateAwardPending() {
        return prefs.getBoolean("do_rate_award", false);
    }

    public void setRateAward(boolean pending) {
        prefs.edit().putBoolean("do_rate_award", pending).commit();
    }

    public int getGameplaysCount() {
        return prefs.getInt("gameplays_count", 0);
    }

    public void setGameplaysCount(int count) {
        prefs.edit().putInt("gameplays_count", count).commit();
    }

    public void incrementGameplays() {
        int count = getGameplaysCount();
        setGameplaysCount(count + 1);
    }

    public boolean isRoundCompleted() {
        // The key appends the current round, e.g. round 3 reads "round_completed3", so the flag
        // follows whichever round is current.
        return prefs.getBoolean("round_completed" + getCurrentRound(), false);
    }

    public void markRoundCompleted() {
        prefs.edit().putBoolean("round_completed" + getCurrentRound(), true).commit();
    }

    public abstract boolean hasLetterHints();

    public abstract void resetInstalledAppsCache();


    // Drops bytes at regular positions in two passes, with strides derived from step
    public static byte[] stripBytes(byte[] data, int start, int step) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        for (int index = 0; index < data.length; index++) {
            // The first modulus is step for step above 2, else step + 1, and index 0 always goes:
            // step 3 or 2 drops 0, 3, 6; step 1 drops every even index; step 0 drops all; step -1
            // divides by zero.
            if (index % (step - (step > 2 ? 1 : 0) + 1) != 0) {
                baos.write(data[index]);
            }
        }

        baos.flush();
        byte[] data2 = baos.toByteArray();

        baos.reset();

        for (int index = 0; index < data2.length; index++) {
            // Works on the shortened array: step 3 turns 9 bytes into 6, then drops indexes 0 and
            // 4, leaving 4.
            if (index % (step + 1) != 0) {
                baos.write(data2[index]);
            }
        }

        baos.flush();

        byte[] checkData = baos.toByteArray();
        return checkData;
    }

    public abstract boolean isInAppPurchase();

    public int getAdsFreeStatus() {
        return prefs.getInt("ads_free_status", getDefaultAdsStatus());
    }

    public void setAdsFreeStatus(int status) {
        prefs.edit().putInt("ads_free_status", status).commit();
    }

    public boolean isAdsFreeBelow(int level) {
        int status = getAdsFreeStatus();
        // Strict comparison: status 2 with level 2 gives false, and level 3 gives true.
        return status < level;
    }

    /**
     * One listener at a time; setCoinsListener replaces it, and null stops notifications.
     */
    public static interface CoinsListener {
        void onCoinsChanged(int coins);
    }

    public boolean isRoundSelected() {
        return false;
    }

    public int getSelectedRoundIdx() {
        return -1;
    }

    public abstract float getTextScale();

    public abstract Class getGameActivityClass();

    public abstract String getPackageSuffix();

    public abstract String getShareText();

    public abstract Map<String, Set<String>> getLocaleAliases();

    public abstract UnlockMethod getUnlockMethod();

    public abstract String getAppTitle();

    public abstract boolean isFreeVersion();

    public abstract String getPrefsName();

    public abstract int getRateReward();

    public abstract int getPromoReward();

    public abstract int getDefaultAdsStatus();

    public abstract String getFeedbackEmail();

    public abstract String getFlurryKey();

    public abstract String getInterstitialId();

    public abstract void openAppList(Activity activity, boolean freeCoins);

    public abstract String getRateUrl();

    public abstract String getGameId();

    public abstract String getSku400Coins();

    public abstract String getSku900Coins();

    public abstract String getSku2500Coins();

    public abstract String getSku7000Coins();

    public abstract String getSku25000Coins();

    public abstract float getCoinsMultiplier();

    /**
     * The app-list method always opens the list; otherwise the purchase screen opens only when
     * isInAppPurchase is true, with the list as fallback.
     */
    public void openCoinsShop(Activity activity) {
        if (getUnlockMethod() == UnlockMethod.COINS_FOR_APPS_LIST) {
            openAppList(activity, false);
        } else if (isInAppPurchase()) {
            Intent intent = new Intent(activity, BuyCoinsActivity.class);
            activity.startActivity(intent);
        } else {
            openAppList(activity, false);
        }
    }
}
