/*
 * Grants a WebView permission request every resource it asked for when run, so the grant can be
 * posted to the UI thread with runOnUiThread.
 */
package com.nordenor.anandakidstore;

import android.webkit.PermissionRequest;

public final class GrantPermissionRunnable implements Runnable {

    public final PermissionRequest permissionRequest;

    public GrantPermissionRunnable(PermissionRequest permissionRequest) {
        this.permissionRequest = permissionRequest;
    }

    @Override
    public final void run() {
        permissionRequest.grant(permissionRequest.getResources());
    }
}
