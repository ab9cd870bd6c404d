/*
 * Finds the launcher activity named in the manifest and starts it the way a phone's launcher
 * would. It then polls the application's started-activity queue for up to five seconds, because
 * the splash screen may start the next activity only after a delay. It expects that activity to be
 * MainActivity and the splash to be finishing once paused. MainActivity must then load the shop
 * home page with the expected header and have a NoOpServiceWorkerClient set on the service worker
 * controller.
 */
package com.nordenor.anandakidstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.ServiceWorkerController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import stubs.webkit.ShadowServiceWorkerController;

/** Starts the app as a phone's launcher does and follows it to the shop page: the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensSplashThenShopPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("the manifest names a launcher activity", launch);
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(launcher, launch).setup();

        Intent next = null;
        // Sleeps 50 ms each pass and stops at the first started intent or at the deadline; a null
        // result fails the assertion below.
        for (long end = System.currentTimeMillis() + 5000; next == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("the splash screen starts the next activity", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        splash.pause();
        assertTrue(splash.get().isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowWebView web = shadowOf(main.webView);
        assertEquals("https://www.shop.example/", web.getLastLoadedUrl());
        assertEquals("YOUR_OKGAN_TOKEN", web.getLastAdditionalHttpHeaders().get("Okgan"));
        System.out.println("Started: " + main.getClass().getSimpleName() + " showing " + web.getLastLoadedUrl());
        // The cast relies on getInstance returning ShadowServiceWorkerController.Controller in
        // this test setup; its client field holds the client the activity set.
        assertTrue(((ShadowServiceWorkerController.Controller) ServiceWorkerController.getInstance()).client
                instanceof NoOpServiceWorkerClient);
    }
}
