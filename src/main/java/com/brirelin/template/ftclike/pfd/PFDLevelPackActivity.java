/*
 * Lists bonus level packs and decides what a tap on each row does. The row index comes from the
 * adapter and is looked up again in the application's list of available packs. A chain of checks
 * then chooses one action: a notice, a store prompt, opening the game directly, or a download,
 * update or cancel dialog. Download completion events refresh the list and announce the pack by
 * its localized title.
 */
package com.brirelin.template.ftclike.pfd;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.bravaren.template.TemplateApplication;
import com.bravaren.template.Utils;
import com.brirelin.common.locale.LocaleUtils;
import com.brirelin.template.R;
import com.brirelin.template.ftclike.FTCGameLikeLevelPackActivity;
import com.brirelin.template.levelpack.DownloadInfo;
import com.brirelin.template.levelpack.storage.LevelPack;
import com.brirelin.template.levelpack.storage.PFDLevelPack;

public class PFDLevelPackActivity extends FTCGameLikeLevelPackActivity {

    @Override
    public void initLayout() {
        setContentView(R.layout.ac_levelpacks_pfd);
    }

    @Override
    public BaseAdapter getLevelAdapter() {
        // The adapter is created once and kept in the inherited field, so calls after the first
        // return the same instance.
        if (adapter == null) {
            adapter = new PFDLevelPackAdapter(getGameApplication(), this, getLayoutInflater());
        }
        return adapter;
    }

    @Override
    public void onLevelItemClick(View view, int position) {
        try {
            // Uses the same getAvailableLevelPacks(true, true).getPfdPacks() list that the adapter
            // draws rows from; the index only matches the tapped row while both read this list in
            // the same order.
            final PFDLevelPack pack = (PFDLevelPack) getGameApplication().getAvailableLevelPacks(true, true)
                    .getPfdPacks().get(position);
            final String id = pack.getId();
            final boolean embedded = getGameApplication().isEmbedded(id);
            final boolean embeddedInLevelPacks = getGameApplication().isEmbeddedInLevelPacks(id);
            Utils.logEvent("ClickPFDLevelPack", "levelPackId", id);
            boolean packageInstalled = getGameApplication().isAppInstalled(pack.getPackageId());

            // The branches are checked in order, so a pack that is under construction gets the
            // notice even if it is installed or embedded.
            if (pack.isUnderConstruction()) {
                showYesDialog(getString(R.string.under_construction_dialog_title),
                        getString(R.string.this_level_pack_will_come_soon), null);
            } else if (!packageInstalled && !getGameApplication().isAvailable()) {
                Runnable okRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Utils.logEvent("PFD download", "answer", "yes");
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + pack.getPackageId())));
                    }
                };
                Runnable cancelRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Utils.logEvent("PFD download", "answer", "no");
                    }
                };
                showConfirmDialog(
                        getString(R.string.pfd_condition_not_passed),
                        String.format(getString(R.string.pfd_condition_desc),
                                LocaleUtils.localize(LocaleUtils.getLocale(getGameApplication()),
                                        pack.getConditionDesc(), getString(R.string.pfd_condition_desc_def))),
                        okRunnable, cancelRunnable);
            } else if (embedded) {
                // A pack embedded in the game opens straight away: it becomes the current pack and
                // the game activity starts.
                getGameApplication().setCurrentLevelPackId(id);
                Intent levelsListActivity = new Intent(asActivity(),
                        TemplateApplication.getInstance().getGameActivityClass());
                // NEW_TASK together with CLEAR_TOP reuses an existing game activity instance and
                // removes the activities above it.
                levelsListActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(levelsListActivity);
            } else if (!embeddedInLevelPacks) {
                // A pack that is not purchased gets a download offer with its localized title
                // inserted into the message.
                if (!getGameApplication().isPurchased(id)) {
                    String localizedTitle = getGameApplication().localizePackTitle(pack, pack.getDesc());
                    String downloadMessage = String.format(getString(R.string.do_you_want_to_download_level_pack_stars), localizedTitle);
                    confirmAndDownloadLevelPack(pack, getString(R.string.download_level_pack), downloadMessage);
                } else if (getGameApplication().isUnzipped(id)) {
                    // For an unzipped pack, missing levels come first and trigger a re-download as
                    // corrupted, then available updates, and only then does the pack open.
                    if (getGameApplication().isLevelsMissing(id)) {
                        confirmAndDownloadLevelPack(pack,
                                getString(R.string.corrupted_level_pack),
                                getString(R.string.unable_to_load_level_pack));
                    } else if (getGameApplication().hasUpdate(id)) {
                        confirmAndDownloadLevelPack(pack,
                                getString(R.string.download_updates),
                                getString(R.string.there_are_updates_for_this_level_pack));
                    } else {
                        getGameApplication().setCurrentLevelPackId(id);
                        Intent levelsListActivity = new Intent(asActivity(),
                                TemplateApplication.getInstance().getGameActivityClass());
                        levelsListActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(levelsListActivity);
                    }
                } else if (getGameApplication().hasDownload(id)) {
                    Runnable okRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // The download is checked again when the user confirms, because it may
                            // have finished while the dialog was open.
                            if (getGameApplication().hasDownload(id)) {
                                getGameApplication().stopDownload(id);
                            }
                        }
                    };
                    showConfirmDialog(getString(R.string.break_download),
                            getString(R.string.levels_still_not_downloaded), okRunnable, null);
                } else {
                    // The pack is purchased but neither unzipped nor downloading, so the earlier
                    // download is treated as failed and is offered again.
                    confirmAndDownloadLevelPack(pack,
                            getString(R.string.repeat_download),
                            getString(R.string.levels_not_downloaded_possible_problems));
                }
            } else {
                // Embedded in level packs but not embedded in the game: the pack needs a newer
                // game build, so the game's own store page is offered.
                Runnable okRunnable = new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + getGameApplication().getPackageName())));
                    }
                };
                showConfirmDialog(
                        getString(R.string.update_the_game),
                        getString(R.string.level_pack_will_appear_after_update),
                        okRunnable, null);
            }
        } catch (Exception e) {
            // Any failure in this chain, such as an index that is out of range or a pack of
            // another type, is logged and the tap does nothing.
            Log.e("varrav_tmplt", "onClick position:" + position + " e:" + e, e);
        }
    }

    @Override
    public void onDownloadInfo(DownloadInfo downloadInfo) {
        // The list is refreshed on every download event. The toast appears only when the pack can
        // still be found by its id.
        getLevelAdapter().notifyDataSetChanged();
        LevelPack levelPack = getGameApplication().getPfdLevelPack(downloadInfo.levelPackId, true, false);
        if (levelPack != null) {
            Toast.makeText(asActivity(),
                    String.format(getString(R.string.level_pack_was_downloaded),
                            getGameApplication().localizePackTitle(levelPack, levelPack.getDesc())),
                    Toast.LENGTH_LONG).show();
        }
    }
}
