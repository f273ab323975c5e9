/*
 * Shows the level-pack list screen, decides what a tap on each pack does, and keeps the pack
 * catalogue current from the server. onCreate registers the activity with the application as level
 * list activity, network observer and version listener, and onDestroy removes each registration
 * again. loadLevelPacks is reached from onCreate, from networkStatusChanged and from
 * versionLoaded, and it may call requestLevelPacks. The callback of that request parses the JSON
 * into LevelPacks, stores it in the application and refreshes the adapter. A tap goes through
 * onLevelItemClick to dialogs that start the game activity, open the store page, or start or stop
 * a download, and the banner ad follows the start, stop and destroy callbacks.
 */
package com.brirelin.template.ftclike;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bravaren.template.TemplateApplication;
import com.bravaren.template.Utils;
import com.brirelin.advar.interstitial.BannerManager;
import com.brirelin.common.Constants;
import com.brirelin.common.IVersionListener;
import com.brirelin.common.network.INetworkStatusObserver;
import com.brirelin.common.network.NetworkUtil;
import com.brirelin.common.rest.RestCallback;
import com.brirelin.common.rest.RestProvider;
import com.brirelin.common.rest.RestUtils;
import com.brirelin.template.ASimpleApplication;
import com.brirelin.template.R;
import com.brirelin.template.levelpack.AAbstractLevelListActivity;
import com.brirelin.template.levelpack.ALevelPackActivity;
import com.brirelin.template.levelpack.DownloadInfo;
import com.brirelin.template.levelpack.storage.LevelPack;
import com.brirelin.template.levelpack.storage.LevelPacks;

public class FTCGameLikeLevelPackActivity extends ALevelPackActivity implements IVersionListener, INetworkStatusObserver {
	
	/**
	 * Static, so the counts are shared by every instance of this activity and last while the
	 * process lives. Each request passes the current value to getRequestDebugInfo and then
	 * increments it, so the first purchase request sends 0 and the next sends 1.
	 */
	private static long purchaseRequestCount = 0;
    private static long levelPacksRequestCount = 0;

	/**
	 * Created lazily by getLevelAdapter and can be null before that first call, so other code
	 * should go through that method; onDestroy releases the image loader only when the adapter
	 * exists.
	 */
	protected LevelPackAdapter adapter;
    private BannerManager adBanner;

	@Override
	protected ASimpleApplication getAppInstance() {
		// Returns the same object as getGameApplication, typed as the base application class.
		return getGameApplication();
	}

    protected FTCGameLikeApplication getGameApplication() {
        // The cast throws ClassCastException if the running application object is not an
        // FTCGameLikeApplication.
        return (FTCGameLikeApplication)getApplication();
    }
	
	@Override
	public void initLayout() {
		setContentView(R.layout.ac_levelpacks_w_stars);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onDestroy clears the level list activity and removes both listeners registered here.
		getGameApplication().setLevelListActivity(this);
        getGameApplication().addNetworkObserver(this);
		getGameApplication().addVersionListener(this);

		// no internet -> tell that a connection to the server is required
		if(!NetworkUtil.isNetworkOn(getGameApplication()) && getGameApplication().getCurrentVersion().getLevelPacksVersion() == getGameApplication().getLevelPacksVersion()) {
            showNoInternetDialog();
        }
        else {
            loadLevelPacks();
        }

        //adMobs
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.admob_ll);
        // onStart, onStop and onDestroy use adBanner without a null check, so it must be assigned
        // here.
        adBanner = new BannerManager(this, adContainer, Constants.AD_WHERE.LEVEL_PACKS_LIST_BANNER, getGameApplication().getAdManager());
        getGameApplication().getAdManager().addAdVarListener(adBanner);
	}

    @Override
    public void onStart() {
        super.onStart();
        adBanner.onResume();
        adBanner.manageBannerAd(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pending downloads are unzipped before the stars and the list are redrawn, so rows
        // reflect packs that finished while the screen was away.
        getGameApplication().unzipPendingDownloads();
        initStarsView();
        getLevelAdapter().notifyDataSetChanged();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // The banner is unloaded before super.onStop runs.
        adBanner.unloadBanner();
        super.onStop();
    }
	
	@Override
	public void onDestroy() {
		getGameApplication().setLevelListActivity(null);
        if(adapter != null)
            adapter.releaseImageLoader();

        adBanner.onDestroy();
        getGameApplication().getAdManager().removeAdVarListener(adBanner);
        getGameApplication().removeNetworkObserver(this);
        getGameApplication().removeVersionListener(this);
		super.onDestroy();
	}
	
	@Override
	public void initStarsView() {
		if(starsView != null) {
			// Shows the same total star count that onLevelItemClick compares against each pack's
			// star threshold.
			starsView.setText(String.valueOf(getGameApplication().getTotalProgress()));
		}
	}

    private void showNoInternetDialog() {
        AlertDialog.Builder d = new AlertDialog.Builder(asActivity());
        d.setTitle(getString(R.string.no_internet_connection));
        d.setMessage(getString(R.string.connection_to_server_is_required));
        d.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // just confirm
            }
        });
        d.show();
    }

    /**
     * Does nothing when offline. A request is sent when the application has new level packs and
     * either none were downloaded yet or the last fetch is stale. Otherwise, a request is sent
     * only when the available packs are not null and have no pfd packs.
     */
    private void loadLevelPacks() {
        if(NetworkUtil.isNetworkOn(getGameApplication())) {
            //first priority is to download new levelPacks
            if(getGameApplication().hasNewLevelPacks() &&
                    (getGameApplication().getDownloadedLevelPacks() == null || isLevelPacksStale()))requestLevelPacks();
            //then continue with updated levelPacks
            else {
                LevelPacks lps = getGameApplication().getAvailableLevelPacks(false, false);
                if(lps == null || lps.getPfdPacks() != null)return;

                requestLevelPacks();
            }
        }
    }

    /**
     * Starts at 0, so the first staleness check is true because the current time is far above
     * 120000 ms. The field belongs to the instance, so a recreated activity starts stale again.
     */
    private long lastFetchTime = 0L;
    private boolean isLevelPacksStale() {
        // 120 * 1000 = 120000 ms, or two minutes. With a fetch at time t, a check at t+90s is not
        // stale and a check at t+121s is.
        return System.currentTimeMillis() - lastFetchTime > 120 * 1000;
    }

    @Override
	public BaseAdapter getLevelAdapter() {
		if(adapter == null) {
			adapter = new LevelPackAdapter(getGameApplication(), this, getLayoutInflater());
		}
		return adapter;
	}
	
	@Override
    public void onLevelItemClick(View v, int position) {
        try {
        	// The tap position is used directly as an index into getAvailableLevelPacks(true,
        	// true). A bad index or a null result throws, and the catch at the end logs it.
        	LevelPack levelPack = getGameApplication().getAvailableLevelPacks(true, true).getLevelPacks().get(position);

            boolean under_construction = levelPack.isUnderConstruction();
        	String levelPackId = levelPack.getId();
        	boolean embedded = getGameApplication().isEmbedded(levelPackId);
            boolean embeddedInLevelPacks = getGameApplication().isEmbeddedInLevelPacks(levelPackId);

            Utils.logEvent("ClickLevelPack", "levelPackId", levelPackId);
        	
        	int progress = getGameApplication().getTotalProgress();

        	int threshold = levelPack.getStarThreshold();

            // Checks run in a fixed order: under construction, then the star threshold, then
            // embedded, embedded in level packs, not purchased, and finally the purchased states.
            // For example, with threshold 30, progress 12 and isAvailable false, the
            // not-enough-stars dialog is formatted with 30 and 12.
            if (under_construction) {
                showYesDialog(getString(R.string.under_construction_dialog_title), getString(R.string.this_level_pack_will_come_soon), null);
            }
        	else if(progress < threshold && !getGameApplication().isAvailable()) {
        		showYesDialog(getString(R.string.not_enough_stars), String.format(getString(R.string.not_enough_stars_desc), threshold, progress), null);
        	}
        	
        	else if(embedded) {
                // An embedded pack that the application marks unavailable can only be reached by
                // updating, so Yes opens the app's own store page.
                if(getGameApplication().isUnavailable(levelPackId)) {
                    Runnable yes = new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getGameApplication().getPackageName())));
                        }
                    };
                    showConfirmDialog(getString(R.string.update_the_game), getString(R.string.level_pack_will_appear_after_update), yes, null);
                }
                else {
                    getGameApplication().setCurrentLevelPackId(levelPackId);

                    Intent intent = new Intent(asActivity(), TemplateApplication.getInstance().getGameActivityClass());
                    // NEW_TASK plus CLEAR_TOP starts the game activity, and an existing instance
                    // above it in the task is cleared.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
        	}

            else if (embeddedInLevelPacks) {
                Runnable yes = new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getGameApplication().getPackageName())));
                    }
                };
                showConfirmDialog(getString(R.string.update_the_game), getString(R.string.level_pack_will_appear_after_update), yes, null);
            }
        	
        	else if(!getGameApplication().isPurchased(levelPackId)) {
                confirmAndDownloadLevelPack(levelPack, getString(R.string.download_level_pack),
                        String.format(getString(R.string.do_you_want_to_download_level_pack_stars), getGameApplication().localizePackTitle(levelPack, levelPack.getDesc())));
        	}
        	
        	else {
        		// For a purchased, unzipped pack, missing levels and available updates both lead
        		// to a fresh download offer, and only otherwise does the game start.
        		if(getGameApplication().isUnzipped(levelPackId)) {
        			if(getGameApplication().isLevelsMissing(levelPackId)) {
                        confirmAndDownloadLevelPack(levelPack, getString(R.string.corrupted_level_pack), getString(R.string.unable_to_load_level_pack));
        			}
        			else if (getGameApplication().hasUpdate(levelPackId)) {
                        confirmAndDownloadLevelPack(levelPack, getString(R.string.download_updates), getString(R.string.there_are_updates_for_this_level_pack));
                    }
        			else {
        				getGameApplication().setCurrentLevelPackId(levelPackId);

                        Intent intent = new Intent(asActivity(), TemplateApplication.getInstance().getGameActivityClass());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
        			}
        		}
        		else {
        			// The pack is purchased but not unzipped. If a download is still running, Yes
        			// stops it; the runnable checks hasDownload again because the download may end
        			// while the dialog is open.
        			if(getGameApplication().hasDownload(levelPackId)) {
                        Runnable yes = new Runnable() {
                            @Override
                            public void run() {
                                if(getGameApplication().hasDownload(levelPackId)) {
                                    getGameApplication().stopDownload(levelPackId);
                                }
                            }
                        };
						showConfirmDialog(getString(R.string.break_download), getString(R.string.levels_still_not_downloaded), yes, null);
        			}
        			else {
                        // No running download and nothing unzipped, so a new download is offered
                        // with the possible-problems message.
                        confirmAndDownloadLevelPack(levelPack, getString(R.string.repeat_download), getString(R.string.levels_not_downloaded_possible_problems));
					}
        		}
        	}
        } catch (Exception e) {
            Log.e("varrav_tmplt","onClick position:" + position + " e:" + e, e);
        }
    }

    /**
     * A null runnable leaves that button with only the dialog's default dismissal.
     */
    protected void showConfirmDialog(String title, String text, final Runnable yes, final Runnable no) {
        AlertDialog.Builder d = new AlertDialog.Builder(asActivity());
        d.setTitle(title);
        d.setMessage(text);
        d.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if(no != null) {
                    no.run();
                }
            }
        });
        d.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if(yes != null) {
                    yes.run();
                }
            }
        });
        d.show();
    }

    /**
     * Single-button variant; every caller in this class passes null, so the button only closes the
     * dialog.
     */
    protected void showYesDialog(String title, String text, final Runnable yes) {
        AlertDialog.Builder d = new AlertDialog.Builder(asActivity());
        d.setTitle(title);
        d.setMessage(text);
        d.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if(yes != null) {
                    yes.run();
                }
            }
        });
        d.show();
    }

    /**
     * The network and storage are checked when Yes is pressed, not when the dialog opens.
     * startDownload runs before setPurchased, so if it throws, the pack stays unpurchased and a
     * toast reports the problem.
     */
    protected void confirmAndDownloadLevelPack(final LevelPack levelPack, String title, String text) {
        final String levelPackId = levelPack.getId();
        Runnable yes = new Runnable() {
            @Override
            public void run() {
                if(NetworkUtil.isNetworkOn(getGameApplication())) {
                    try {
                        if(getGameApplication().hasStorageDirs()) {
                            // The REST path is built from the pack id; an id of p3 gives
                            // levelpack/p3.
                            FTCGameLikeApplication.RestDownloadSource source = new FTCGameLikeApplication.RestDownloadSource("levelpack/" + levelPackId, getGameApplication().getServerChooser(),
                                    getGameApplication().getRequestDebugInfo(purchaseRequestCount++));
                            getGameApplication().startDownload(source, levelPackId, getGameApplication().localizePackTitle(levelPack, levelPack.getDesc()));
                            getGameApplication().setPurchased(levelPackId);
                            Utils.logEvent("PurchaseLevelPack", "levelPackId", levelPackId);
                            getLevelAdapter().notifyDataSetChanged();
                        } else {
                            Toast.makeText(asActivity(), getString(R.string.problems_with_file_storage), Toast.LENGTH_SHORT).show();
                        }
                    } catch(Exception e) {
                        Log.e("varrav_tmplt", "cannot startDownload '" + title + "' levelPackId " + levelPackId + "! e: " + e, e);
                        Toast.makeText(asActivity(), getString(R.string.problems_with_downloading), Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(asActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        };
        showConfirmDialog(title, text, yes, null);
    }

	@Override
	public void onDownloadInfo(DownloadInfo downloadInfo) {
		getLevelAdapter().notifyDataSetChanged();

        // The toast is shown only when getPfdLevelPack finds the pack. The adapter has already
        // been refreshed either way.
        LevelPack levelPack = getGameApplication().getPfdLevelPack(downloadInfo.levelPackId, true, false);
        if(levelPack != null) {
            Toast.makeText(asActivity(), String.format(getString(R.string.level_pack_was_downloaded), getGameApplication().localizePackTitle(levelPack, levelPack.getDesc())), Toast.LENGTH_LONG).show();
        }
	}

    @Override
    public void networkStatusChanged(NetworkUtil.NetworkType networkType) {
        // Only a change to a connected state triggers a reload; losing the network is ignored.
        if (NetworkUtil.isNetworkOn(networkType)) {
            loadLevelPacks();
        }
    }

    private void requestLevelPacks() {
        RestProvider.getInstance().callRestRequest(RestUtils.getRestCmd("levelpacks",  getGameApplication().getServerChooser(), getGameApplication().getRequestDebugInfo(levelPacksRequestCount++)), new RestCallback() {
            @Override
            public void preExecute() {

            }

            @Override
            public String inExecute() {
                return null;
            }

            @Override
            public void postExecute(String response) {
                // A null response is ignored, and lastFetchTime stays unchanged.
                if(response == null)return;

                // Several triggers can each start a request. A response that arrives while
                // downloaded packs exist and the last fetch is under two minutes old is logged and
                // dropped.
                if (getGameApplication().getDownloadedLevelPacks() != null && !isLevelPacksStale()) {
                    Log.w("varrav_tmplt","getLevelPacks already got:" + response + " vs " + getGameApplication().getDownloadedLevelPacks());
                    return;
                }
                LevelPacks slp;
                try {
                    // If parsing throws, neither the stored packs nor lastFetchTime change, and
                    // applyNewLevelPacks is skipped.
                    slp = getGameApplication().getGson().fromJson(response, LevelPacks.class);
                    getGameApplication().setDownloadedLevelPacks(slp);
                    lastFetchTime = System.currentTimeMillis();
                } catch (Exception e) {
                    Log.e("varrav_tmplt","getLevelPacks postExecute e:" + e + " response:" + response);
                    return;
                }

                Log.d("varrav_tmplt", "getLevelPacks postExecute serverVersion:" + getGameApplication().getDownloadedLevelPacks());
                // The new packs are applied before the adapter is told to redraw.
                getGameApplication().applyNewLevelPacks();
                getLevelAdapter().notifyDataSetChanged();
            }

            @Override
            public void cancelExecute() {

            }
        });
    }

    @Override
    public void versionLoaded() {
        // A loaded version can change whether new level packs exist, so the same load decision
        // runs again.
        loadLevelPacks();
    }
}
