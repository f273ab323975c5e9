package com.brirelin.template.levelpack;

import android.net.Uri;

/**
 * The Class DownloadInfo.
 */
public class DownloadInfo {

    /**
     * The level pack id.
     */
    public String levelPackId;

    /**
     * The download id.
     */
    public long downloadId;

    /**
     * The dist file uri.
     */
    public Uri distFileUri;

    /**
     * Instantiates a new download info.
     *
     * @param levelPackId the level pack id
     * @param downloadId  the download id
     * @param distFileUri the dist file uri
     */
    public DownloadInfo(String levelPackId, long downloadId, Uri distFileUri) {
        // The pack id is stored unchanged. No field is checked, so any
        // may be null.
        this.levelPackId = levelPackId;
        this.downloadId = downloadId;
        this.distFileUri = distFileUri;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Fields are printed in a different order from the constructor.
        return "DownloadInfo{" + "levelPackId='" + levelPackId + '\'' + ", distFileUri=" + distFileUri + ", downloadId=" + downloadId + '}';
    }
}
