/*
 * Drives MainActivity through Robolectric, one test per behavior: deep links, load and server
 * errors, certificate errors, link schemes, back navigation, image upload, page permission
 * requests, downloads, barcode scans and runtime permission answers. Helpers open the activity
 * with a given intent and read back, from the WebView's shadow, the clients and the object
 * registered under the "Android" JavaScript name. Tests that need another app to exist register
 * one with an intent filter in the shadow package manager.
 */
package com.nordenor.anandakidstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** The shop screen as MainActivity builds it. */
@RunWith(RobolectricTestRunner.class)
public class ShopScreenTest {
    /**
     * Home page the activity is expected to load; a deep link on this host is loaded as given, and
     * one on another host falls back to this page.
     */
    private static final String HOME = "https://www.shop.example/";

    /**
     * setup() runs create, start and resume, so the WebView is built and the start-up loads and
     * permission requests have been issued before a test reads them.
     */
    private static MainActivity open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static MainActivity open() {
        return open(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Each helper reads from main.webView's shadow, so it returns whatever the activity set on
     * that WebView during setup.
     */
    private static WebViewClient client(MainActivity main) {
        return shadowOf(main.webView).getWebViewClient();
    }

    private static WebChromeClient chrome(MainActivity main) {
        return shadowOf(main.webView).getWebChromeClient();
    }

    private static MainActivity.JsBridge page(MainActivity main) {
        return (MainActivity.JsBridge) shadowOf(main.webView).getJavascriptInterface("Android");
    }

    /**
     * Adds an activity in another package whose filter takes the action, the DEFAULT category
     * (which implicit startActivity resolution requires) and, when scheme is non-null, that data
     * scheme. Once checkActivities(true) is on, only intents matching such filters count as
     * resolvable.
     */
    private static void registerActivity(String name, String action, String scheme) {
        ComponentName component = new ComponentName("com.example.other", name);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(component);
        shadowOf(pm).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void shopPageAndDeepLinks() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        MainActivity main = open();
        assertTrue(main.webSettings.getJavaScriptEnabled());
        assertTrue(main.webSettings.getDomStorageEnabled());
        assertTrue(page(main) != null);
        // 1000 is the request code of the start-up permission request; permissionAnswers sends its
        // answer back under that same code.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(1000, asked.requestCode);
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).containsAll(java.util.Arrays.asList(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH)));

        String product = HOME + "produk/42";
        assertEquals(product, shadowOf(open(new Intent(Intent.ACTION_VIEW, Uri.parse(product))).webView).getLastLoadedUrl());
        assertEquals(HOME, shadowOf(open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/produk/42"))).webView).getLastLoadedUrl());
    }

    @Test
    public void serverErrorDialogWhenOfflineOrAPageFails() {
        MainActivity main = open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // ERROR_HOST_LOOKUP is the error the WebView reports when the host name can't be resolved;
        // the page is expected to hide and the server error dialog to show.
        client(main).onReceivedError(main.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", HOME);
        assertEquals(View.INVISIBLE, main.webView.getVisibility());
        assertEquals("Terjadi Galat Pada Server!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so the next activity shows the
        // dialog at start without any page error.
        shadowOf(cm).setActiveNetworkInfo(null);
        main = open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("PEMBERITAHUAN :", shadowOf(dialog).getTitle().toString());
        assertEquals("Terjadi Galat Pada Server!", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog dispatches its button click through a handler on the main looper, so the
        // looper is idled before the finish can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void linksOpenTheirApps() {
        MainActivity main = open();
        WebViewClient client = client(main);
        // A true return means the WebView does not load the URL itself; the tel: link is expected
        // to go out as an ACTION_VIEW intent instead.
        assertTrue(client.shouldOverrideUrlLoading(main.webView, "tel:0812345"));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("tel:0812345", started.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(main.webView, "whatsapp://send?phone=62812"));
        assertEquals("whatsapp://send?phone=62812", shadowOf(main).getNextStartedActivity().getDataString());
        // An https browser is registered so that the store fallback URL still resolves once
        // activity checking is on. The messaging scheme then has no handler, so the activity is
        // expected to open the store page instead.
        registerActivity("Browser", Intent.ACTION_VIEW, "https");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app takes whatsapp: now
        client.shouldOverrideUrlLoading(main.webView, "whatsapp://send?phone=62812");
        assertEquals("https://play.google.com/store/apps/details?id=com.whatsapp", shadowOf(main).getNextStartedActivity().getDataString());
        // Still reported as handled when no dialer resolves, so the tel: link is not loaded into
        // the page.
        assertTrue(client.shouldOverrideUrlLoading(main.webView, "tel:0812345")); // no dialer, as on a tablet
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // A mailto: link is expected to become an ACTION_SEND to the shop's fixed contact address,
        // not to the address in the link.
        assertTrue(client.shouldOverrideUrlLoading(main.webView, "mailto:someone@shop.example"));
        started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertArrayEquals(new String[]{"contact@shop.example"}, started.getStringArrayExtra(Intent.EXTRA_EMAIL));

        assertTrue(client.shouldOverrideUrlLoading(main.webView, "sms:0812345"));
        started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, started.getAction());
        assertEquals("sms:0812345", started.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(main.webView, HOME + "keranjang"));
        assertEquals(HOME + "keranjang", shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void loadingDialogWhileAPageLoads() {
        MainActivity main = open();
        // onPageStarted is expected to show a ProgressDialog and onPageFinished to dismiss that
        // same one, so the reference is kept between the two calls.
        client(main).onPageStarted(main.webView, HOME, null);
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Loading...", shadowOf(loading).getMessage().toString());
        client(main).onPageFinished(main.webView, HOME);
        assertFalse(loading.isShowing());
    }

    @Test
    public void certificateErrorsAreNamedAndCloseTheApp() {
        MainActivity main = open();
        // Only the error kind changes across the loop. Each call shows a new dialog, and the
        // latest one is read for its message.
        SslCertificate certificate = new SslCertificate("www.shop.example", "CA", new Date(), new Date());
        int[] kinds = {SslError.SSL_EXPIRED, SslError.SSL_NOTYETVALID, SslError.SSL_IDMISMATCH,
                SslError.SSL_UNTRUSTED, SslError.SSL_DATE_INVALID, SslError.SSL_INVALID};
        String[] messages = {"The certificate has expired", "The certificate is not yet valid", "Hostname mismatch",
                "The certificate authority is not trusted", "The date of the certificate is invalid", "A generic error occurred"};
        for (int i = 0; i < kinds.length; i++) {
            client(main).onReceivedSslError(main.webView, null, new SslError(kinds[i], certificate, HOME));
            assertEquals(messages[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tutup Aplikasi!", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The only button shown closes the app; there is no way to continue past the certificate
        // error.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backGoesBackInThePageThenLeaves() {
        MainActivity main = open();
        shadowOf(main.webView).setCanGoBack(true);
        // Both the back key and onBackPressed are expected to call goBack while the page has
        // history, giving two invocations. Back finishes the activity only once canGoBack is
        // false.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        main.onBackPressed();
        assertEquals(2, shadowOf(main.webView).getGoBackInvocations());
        assertFalse(main.isFinishing());
        shadowOf(main.webView).setCanGoBack(false);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void imageUploadReturnsThePickedOrTakenImage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // as on a phone, the public folders lie in external storage, and Pictures is there
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        MainActivity main = open();
        // One-element array so the anonymous callback can store the last value handed to the page;
        // null there means the page got no file.
        final Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                received[0] = value;
            }
        };

        // A true return tells the WebView the activity kept the callback and will answer it later.
        assertTrue(chrome(main).onShowFileChooser(main.webView, callback, null));
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A gallery pick comes back as the result intent's data URI and reaches the callback as a
        // one-element array.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);

        // With a camera app resolvable, the chooser is expected to carry a capture intent as its
        // first initial intent, writing to a content URI under the app's provider authority.
        registerActivity("Camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        chrome(main).onShowFileChooser(main.webView, callback, null);
        chooser = shadowOf(main).getNextStartedActivityForResult();
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.nordenor.anandakidstore.provider", output.getAuthority());
        // A camera result carries no data intent, so the callback is expected to get the URI
        // parsed from photoPath, the file the capture was told to write.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(Uri.parse(main.photoPath), received[0][0]);
        assertTrue(main.photoPath.endsWith(".jpg"));
        chrome(main).onShowFileChooser(main.webView, callback, null);
        // Cancelling is expected to pass null to the callback, so the WebView is not left waiting
        // for an answer.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void pagePermissionRequestIsGrantedToTheShopOnly() {
        MainActivity main = open();
        final String[] answer = new String[1];
        // Local PermissionRequest that records either the first granted resource or "denied" in
        // answer, so the test can see how the chrome client decided.
        class Request extends PermissionRequest {
            final String origin;

            Request(String origin) {
                this.origin = origin;
            }

            @Override
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            @Override
            public String[] getResources() {
                return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                answer[0] = resources[0];
            }

            @Override
            public void deny() {
                answer[0] = "denied";
            }
        }
        chrome(main).onPermissionRequest(new Request(HOME));
        // Idled in case the chrome client answers on a task posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, answer[0]);
        // The same resource asked for by another origin is expected to be denied, so only the
        // shop's own origin gets the camera.
        chrome(main).onPermissionRequest(new Request("https://elsewhere.example/"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("denied", answer[0]);
    }

    @Test
    public void downloadGoesToTheDownloadManager() {
        MainActivity main = open();
        String url = HOME + "nota/123.pdf";
        // Calls the DownloadListener the activity registered. With a null content disposition, the
        // name comes from the URL's last path segment: 123.pdf.
        shadowOf(main.webView).getDownloadListener().onDownloadStart(url, "ShopAgent", null, "application/pdf", 2048);
        DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(Uri.parse(url), shadowOf(request).getUri());
        assertEquals("123.pdf", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/123.pdf"));
    }

    @Test
    public void scanFillsTheProductCode() {
        MainActivity main = open();
        page(main).scanBarcode();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals("Barcode scanning...", scan.intent.getStringExtra("PROMPT_MESSAGE"));
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "8991234\"5").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        String script = shadowOf(main.webView).getLastLoadedUrl();
        // The script is expected to set the field's value to the escaped code and submit the form
        // that the kode_varian element belongs to.
        assertTrue(script, script.startsWith("javascript:") && script.contains(".value =\"8991234\\\"5\";")
                && script.contains("getElementById('kode_varian').form).submit()"));
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Coba Scan Ulang !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeMyActivityFinishes() {
        MainActivity main = open();
        // closeMyActivity is callable from the page's JavaScript and is expected to finish the
        // activity.
        page(main).closeMyActivity();
        assertTrue(main.isFinishing());
    }

    @Test
    public void permissionAnswers() {
        MainActivity main = open();
        // Denying a start-up permission under code 1000 is expected to show a toast, then request
        // BLUETOOTH and BLUETOOTH_ADMIN under code 0.
        main.onRequestPermissionsResult(1000, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied...", ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest bluetooth = shadowOf(main).getLastRequestedPermission();
        assertEquals(0, bluetooth.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN},
                bluetooth.requestedPermissions);

        // When a rationale should be shown, an AndroidX dialog is expected to come first; its
        // negative button declines and shows the Bluetooth-denied toast.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH, true);
        open();
        androidx.appcompat.app.AlertDialog rationale = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Permission Bluetooth Denied", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(bluetooth.requestedPermissions);
        main.onRequestPermissionsResult(0, bluetooth.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        page(main).doPrint("TOKO#Total"); // the printer service is there now
    }
}
