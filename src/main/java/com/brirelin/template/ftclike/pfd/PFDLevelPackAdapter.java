/*
 * Builds the rows of the bonus level pack list. Each row shows an icon, a title, a status line, a
 * level counter and an updates line, plus optional restart and recycle buttons. getView looks up
 * each pack by position in the application's available packs and reuses row views through a
 * tag-stored holder. Every visible state is set again on each call, because recycled rows keep the
 * state of the pack they showed before. Restart and recycle ask for confirmation, change the pack
 * through the application, and redraw the list when that succeeds.
 */
package com.brirelin.template.ftclike.pfd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.brirelin.template.R;
import com.brirelin.template.ftclike.FTCGameLikeApplication;
import com.brirelin.template.ftclike.LevelPackAdapter;
import com.brirelin.template.levelpack.storage.LevelPack;
import com.brirelin.template.levelpack.storage.PFDLevelPack;

public class PFDLevelPackAdapter extends LevelPackAdapter {

    public PFDLevelPackAdapter(FTCGameLikeApplication app, Activity activity, LayoutInflater inflater) {
        super(app, activity, inflater);
    }

    @Override
    public int getCount() {
        // The count comes from countPfdPacks(true, true), while getView indexes
        // getAvailableLevelPacks(true, true).getPfdPacks(). If the two disagree, the extra
        // positions fail inside getView and get no row.
        return app.countPfdPacks(true, true);
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed; the activity looks packs up by position on its own.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        try {
            final PFDLevelPack pack = (PFDLevelPack) app.getAvailableLevelPacks(true, true).getPfdPacks().get(position);
            final String packId = pack.getId();
            // The icon name defaults to the pack id when the pack gives none.
            String icon = (pack.getIcon() == null) ? packId : pack.getIcon();
            String iconUrl;
            LevelPack bundledPack = app.getBundledLevelPacks().getPFDPack(packId);
            if (bundledPack != null) {
                String bundleIcon = (bundledPack.getIcon() == null) ? packId : bundledPack.getIcon();
                if (bundleIcon.equals(icon)) {
                    iconUrl = "assets://" + icon + "_icon.png";
                } else {
                    iconUrl = getIconUrl(icon);
                }
            } else {
                iconUrl = getIconUrl(icon);
            }
            // The title comes from the localized pack title first, then a string resource named
            // after the pack id, then the pack description. getIdentifier returns 0 when no such
            // resource exists.
            String title = app.localizePackTitle(pack, null);
            if (title == null) {
                String packageName = app.getPackageName();
                int titleId = app.getResources().getIdentifier(pack.getId(), "string", packageName);
                if (titleId == 0) {
                    title = pack.getDesc();
                } else {
                    title = app.getResources().getString(titleId);
                }
            }
            final ViewHolder viewHolder;

            View rowView = null;
            // A new row is inflated and its children are looked up once; a reused row gets its
            // holder back from the tag.
            if (view == null) {
                rowView = inflater.inflate(R.layout.item_list_image_pfd, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) rowView.findViewById(R.id.text);
                viewHolder.restrictionView = (TextView) rowView.findViewById(R.id.text_restriction);
                viewHolder.statusView = (TextView) rowView.findViewById(R.id.status);
                viewHolder.levelsView = (TextView) rowView.findViewById(R.id.levels);
                viewHolder.updatesView = (TextView) rowView.findViewById(R.id.updates);
                viewHolder.imageView = (ImageView) rowView.findViewById(R.id.image);
                viewHolder.priceRow = (TableRow) rowView.findViewById(R.id.row_price);
                viewHolder.levelsRow = (TableRow) rowView.findViewById(R.id.row_levels);
                viewHolder.statusRow = (TableRow) rowView.findViewById(R.id.row_status);
                viewHolder.restartButton = (ImageButton) rowView.findViewById(R.id.restart_bttn);
                viewHolder.recycleButton = (ImageButton) rowView.findViewById(R.id.recycle_bttn);
                // Buttons inside list rows are made non-focusable so the row itself still gets
                // item clicks.
                viewHolder.restartButton.setFocusable(false);
                viewHolder.recycleButton.setFocusable(false);

                rowView.setTag(viewHolder);
            } else {
                rowView = view;
                viewHolder = (ViewHolder) rowView.getTag();
            }
            // Listeners are cleared as well as hidden, so a recycled row cannot keep a handler for
            // another pack.
            if (pack.isUnderConstruction()) {
                viewHolder.restartButton.setVisibility(ImageButton.INVISIBLE);
                viewHolder.recycleButton.setVisibility(ImageButton.INVISIBLE);
                viewHolder.restartButton.setOnClickListener(null);
                viewHolder.recycleButton.setOnClickListener(null);
            } else {
                boolean pfdEmbedded = app.isEmbedded(packId);
                // Restart appears only when the pack is embedded or purchased and also has saved
                // progress.
                if ((pfdEmbedded || app.isPurchased(packId)) && app.hasSavedData(packId)) {
                    viewHolder.restartButton.setVisibility(ImageButton.VISIBLE);
                    // A final copy of the title so the click handler can use it in the dialog
                    // message.
                    final String level = title;
                    viewHolder.restartButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(activity);

                            alert.setTitle(app.getString(R.string.reset_level));
                            alert.setMessage(String.format(app.getString(R.string.reset_level_desc), level));
                            alert.setPositiveButton(app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The list is redrawn only when resetLevelPack reports
                                    // success.
                                    if (app.resetLevelPack(packId)) {
                                        notifyDataSetChanged();
                                    }
                                }
                            });

                            alert.setNegativeButton(app.getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Canceled.
                                }
                            });
                            alert.show();
                        }
                    });
                } else {
                    viewHolder.restartButton.setVisibility(ImageButton.INVISIBLE);
                    viewHolder.restartButton.setOnClickListener(null);
                }
                // Recycle appears only for a purchased pack that has been downloaded and unzipped,
                // and that is in neither embedded set, so its files can be removed and fetched
                // again.
                if (!pfdEmbedded && !app.isEmbeddedInLevelPacks(packId) && app.isPurchased(packId) && app.isUnzipped(packId)) {
                    viewHolder.recycleButton.setVisibility(ImageButton.VISIBLE);
                    final String level = title;
                    viewHolder.recycleButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(activity);

                            alert.setTitle(app.getString(R.string.recycle_level));
                            alert.setMessage(String.format(app.getString(R.string.recycle_level_desc), level));
                            alert.setPositiveButton(app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (app.recycleLevelPack(packId)) {
                                        notifyDataSetChanged();
                                    }
                                }
                            });

                            alert.setNegativeButton(app.getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Canceled.
                                }
                            });
                            alert.show();
                        }
                    });
                } else {
                    viewHolder.recycleButton.setVisibility(ImageButton.INVISIBLE);
                    viewHolder.recycleButton.setOnClickListener(null);
                }
            }

            ImageView thumbImage = viewHolder.imageView;
            viewHolder.titleView.setText(title);

            final String weight = pack.getWeight();

            // Read again here because the earlier pfdEmbedded is scoped to the
            // not-under-construction branch.
            final boolean pfdEmbedded = app.isEmbedded(packId);
            final boolean embeddedInLevelPacks = app.isEmbeddedInLevelPacks(packId);
            // Packs that are not purchased show the default condition text. It is green when the
            // required app is installed and red otherwise, and light gray for packs under
            // construction.
            if (!app.isPurchased(packId)) {
                if (pack.isUnderConstruction()) {
                    viewHolder.statusView.setText(app.getString(R.string.pfd_condition_desc_def));
                    viewHolder.statusView.setTextColor(Color.LTGRAY);
                    viewHolder.updatesView.setTextColor(Color.MAGENTA);
                    viewHolder.updatesView.setText(app.getString(R.string.under_construction));
                } else {
                    viewHolder.statusView.setText(app.getString(R.string.pfd_condition_desc_def));
                    if (app.isAppInstalled(pack.getPackageId())) {
                        viewHolder.statusView.setTextColor(Color.GREEN);
                    } else {
                        viewHolder.statusView.setTextColor(Color.RED);
                    }

                    // For packs embedded in level packs, the updates line says "no updates" if the
                    // pack is embedded in the game and "need game update" if not. Other packs show
                    // "not downloaded" with their size weight.
                    if (embeddedInLevelPacks) {
                        if (pfdEmbedded) {
                            viewHolder.updatesView.setTextColor(Color.GRAY);
                            viewHolder.updatesView.setText(app.getString(R.string.no_updates));
                        } else {
                            viewHolder.updatesView.setTextColor(Color.CYAN);
                            viewHolder.updatesView.setText(app.getString(R.string.need_game_update));
                        }
                    } else {
                        viewHolder.updatesView.setTextColor(Color.WHITE);
                        viewHolder.updatesView.setText(getPrefixedString(R.string.not_downloaded, weight));
                    }
                }
                // Progress reads, for example, "3 / 20": finished levels over the pack's level
                // count.
                viewHolder.levelsView.setText(app.getFinishedCount(packId) + " / " + pack.getLevelCount());
                viewHolder.levelsView.setTextColor(Color.GRAY);
            } else {
                viewHolder.statusView.setText(app.getString(R.string.pfd_condition_desc_def));
                viewHolder.statusView.setTextColor(Color.GRAY);
                viewHolder.levelsView.setText(app.getFinishedCount(packId) + " / " + pack.getLevelCount());
                // A purchased pack with no files yet shows one of three states, in this order:
                // downloading, needs a game update, or not downloaded.
                if (!app.isUnzipped(packId) && !pfdEmbedded) {
                    viewHolder.levelsView.setTextColor(Color.GRAY);
                    if (app.hasDownload(packId)) {
                        viewHolder.updatesView.setTextColor(Color.YELLOW);
                        viewHolder.updatesView.setText(getPrefixedString(R.string.downloading, weight));
                    } else if (embeddedInLevelPacks) {
                        viewHolder.updatesView.setTextColor(Color.CYAN);
                        viewHolder.updatesView.setText(app.getString(R.string.need_game_update));
                    } else {
                        viewHolder.updatesView.setTextColor(Color.RED);
                        viewHolder.updatesView.setText(getPrefixedString(R.string.not_downloaded, weight));
                    }
                } else {
                    // The counter is white when every level is finished and yellow otherwise. For
                    // example, 20 / 20 is white and 3 / 20 is yellow.
                    viewHolder.levelsView.setTextColor((app.getFinishedCount(packId) == pack.getLevelCount()) ? Color.WHITE : Color.YELLOW);
                    int status = app.getUpdateStatus(packId);
                    // -1: no network, 0: no updates, otherwise updates are available
                    if (status == -1) {
                        viewHolder.updatesView.setTextColor(Color.GRAY);
                        viewHolder.updatesView.setText(app.getString(R.string.no_network));
                    } else if (status == 0) {
                        viewHolder.updatesView.setTextColor(Color.GRAY);
                        viewHolder.updatesView.setText(app.getString(R.string.no_updates));
                    } else {
                        viewHolder.updatesView.setTextColor(Color.RED);
                        viewHolder.updatesView.setText(getPrefixedString(R.string.have_updates, weight));
                    }
                }
            }

            // The icon is requested last, after all text and colors are set, using the inherited
            // loader, options and fade-in listener.
            imageLoader.displayImage(iconUrl, thumbImage, displayOptions, fadeInListener);

            return rowView;
        } catch (Exception e) {
            Log.e("varrav_tmplt", "Ex in PFDLevelPackAdapter e:" + e, e);
        }
        // Reached only after an exception, so that position gets a null view.
        return null;
    }

    /**
     * Holds the row's child views, found once when the row is inflated and stored as the row's
     * tag.
     */
    private class ViewHolder {
        public TextView titleView;
        public TextView restrictionView;
        public TextView statusView;
        public TextView levelsView;
        public TextView updatesView;
        public ImageView imageView;
        public TableRow priceRow;
        public TableRow levelsRow;
        public TableRow statusRow;
        public ImageButton restartButton;
        public ImageButton recycleButton;
    }
}
