/*
 * A service worker client that intercepts nothing: returning null for each request lets the
 * WebView fetch it normally.
 */
package com.nordenor.anandakidstore;

import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

public final class NoOpServiceWorkerClient extends ServiceWorkerClient {
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        // Returning null lets the request proceed normally
        return null;
    }
}
