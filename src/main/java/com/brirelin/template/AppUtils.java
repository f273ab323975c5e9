/*
 * Static helpers for the template apps: locating the levels and download-cache directories,
 * reading bundled assets, unzipping downloads, and showing simple alert dialogs. The asset readers
 * turn any IO failure into null rather than throwing, so callers must test for null. unzip is the
 * only helper that throws, and it wraps non-IO failures in IOException before the completion
 * observer can be told. deriveKey never returns normally.
 */
package com.brirelin.template;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.brirelin.common.utils.ZipUtil;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Observer;

/**
 * Static helpers shared by the template screens and applications.
 */
public class AppUtils {

    /**
     * Directory holding one folder per downloaded level pack (<dir>/<packId>/info.json).
     * Returns null when it cannot be created.
     */
    public static File getLevelsDir(Context context) {
        File dir = new File(context.getFilesDir(), "levels");
        // isDirectory is tested first so an existing folder is reused. mkdirs returns false when
        // the path exists as a file or creation fails, and that case yields null.
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }

    /**
     * Where downloaded zips are stored before unzipping: the external cache when there is one
     * (DownloadManager can write there), otherwise the app cache. Null when neither exists.
     */
    public static File getCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, and only then is
        // the internal cache used.
        return dir != null ? dir : context.getCacheDir();
    }

    /**
     * Whole asset as UTF-8 text, or null when it is missing or unreadable.
     */
    public static String readAssetText(Context context, String assetPath) {
        byte[] bytes = readAssetBytes(context, assetPath);
        // Decoding as UTF-8 keeps the result independent of the device's default charset; a null
        // from readAssetBytes passes straight through.
        return bytes == null ? null : new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Whole asset as bytes, or null when it is missing or unreadable.
     */
    public static byte[] readAssetBytes(Context context, String assetPath) {
        // Declared outside the try so finally can close it. It stays null if open fails, and
        // closeQuietly ignores null.
        InputStream is = null;
        try {
            is = context.getAssets().open(assetPath);
            return IOUtils.toByteArray(is);
        } catch (IOException e) {
            // Covers both a missing asset, where open throws, and a read error partway through.
            return null;
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Part of the protected level-data path. Not worked out: levels are read as plain JSON
     * (isBooleanSettingSix() is false), so this exists only for the code to compile.
     */
    public static String deriveKey(String levelPackId, int checkValue, int index) {
        // Always throws, so any call path that reaches it fails at runtime.
        throw new UnsupportedOperationException("protected level data is not supported");
    }

    /**
     * Pack progress as whole stars.
     */
    public static int roundProgress(float progress) {
        // Math.round rounds half up, so progress 1.5 gives 2 stars and 1.49 gives 1.
        return Math.round(progress);
    }

    /**
     * Extracts the zip into destDir, then tells onDone (on the calling thread).
     */
    public static void unzip(String zipPath, String destDir, Observer onDone) throws IOException {
        try {
            ZipUtil.unZipZipFileToLocation(new File(zipPath), new File(destDir));
        } catch (IOException e) {
            // IOExceptions pass through unchanged, and any other exception is wrapped, so callers
            // only ever handle IOException.
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        // Reached only after extraction succeeded; the Observable argument is null and the data
        // argument is the destination path string.
        onDone.update(null, destDir);
    }

    public static boolean delete(File file) {
        // File.delete returns false for a missing file or a non-empty directory.
        return file.delete();
    }

    /**
     * Two-button dialog; either action may be null.
     */
    public static void showConfirmDialog(Context context, String title, String message, final Runnable onYes,
                                         final Runnable onNo, String yesLabel, String noLabel) {
        // Each button dismisses the dialog after its listener runs, so a null action just closes
        // it.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onYes != null) {
                            onYes.run();
                        }
                    }
                })
                .setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onNo != null) {
                            onNo.run();
                        }
                    }
                })
                .show();
    }

    /**
     * One-button dialog; the action may be null.
     */
    public static void showMessageDialog(Context context, String title, String message, final Runnable onOk, String okLabel) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onOk != null) {
                            onOk.run();
                        }
                    }
                })
                .show();
    }

    /**
     * Shows 0..3 stars in a row's stars view, a TextView with the number.
     */
    public static void showStars(View starsView, int stars) {
        ((TextView) starsView).setText(String.valueOf(stars));
    }
}
