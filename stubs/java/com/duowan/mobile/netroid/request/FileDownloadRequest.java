// Stand-in for Netroid (not on Maven Central): file download request. Writes <path>.tmp, resumes it with a
// Range header, and renames it to <path> when complete.
package com.duowan.mobile.netroid.request;

import com.duowan.mobile.netroid.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class FileDownloadRequest extends Request<Void> {
    private final File storeFile;
    private final File tmpFile;

    public FileDownloadRequest(String storeFilePath, String url) {
        super(url);
        storeFile = new File(storeFilePath);
        tmpFile = new File(storeFilePath + ".tmp");
    }

    @Override
    public void prepare() {
        addHeader("Range", "bytes=" + tmpFile.length() + "-");
    }

    @Override
    public void handleResponse(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        if (code == 416) {
            // the partial file does not fit the server's file: start over on the next attempt
            tmpFile.delete();
        }
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
            throw new IOException("HTTP " + code + " for " + getUrl());
        }
        boolean append = code == HttpURLConnection.HTTP_PARTIAL;
        long transferred = append ? tmpFile.length() : 0;
        long length = connection.getContentLengthLong();
        long total = length < 0 ? -1 : transferred + length;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(tmpFile, append);
        try {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (isCanceled()) {
                    throw new IOException("discarded");
                }
                out.write(buffer, 0, read);
                transferred += read;
                postProgress(transferred, total);
            }
        } finally {
            out.close();
            in.close();
        }
        if (total >= 0 && transferred != total) {
            throw new IOException("incomplete download " + transferred + "/" + total);
        }
        storeFile.delete();
        if (!tmpFile.renameTo(storeFile)) {
            throw new IOException("cannot rename " + tmpFile + " to " + storeFile);
        }
    }
}
