/*
 * Turns each WebView download into a system DownloadManager request. The file name is guessed from
 * the URL, content disposition and MIME type, and it serves both as the title and as the file's
 * name in the public Downloads folder. A notification shows while the download runs and after it
 * completes.
 */
package com.nordenor.anandakidstore;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

/** Hands the WebView's downloads to the system DownloadManager. */
public final class DownloadManagerListener implements DownloadListener {
    private final Context context;

    public DownloadManagerListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimeType);
        // Sends the WebView's cookies for this URL, so the download request carries the same
        // session as the page.
        request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
        request.addRequestHeader("User-Agent", userAgent);
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }
}
