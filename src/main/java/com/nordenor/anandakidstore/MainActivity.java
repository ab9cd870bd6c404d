/*
 * Hosts the shop site in a WebView and connects its pages to the device: picking images or taking
 * photos for file inputs, granting page permissions for the home host only, sending tel, mail, sms
 * and chat links to other apps, and exposing a JavaScript bridge named Android for Bluetooth
 * printing, barcode scanning and closing. Results come back through onActivityResult by request
 * code. filePathCallback and photoPath link the chooser to its result. pendingPrint and
 * dualPrintMode link the bridge, the device picker result and the printer callbacks.
 * bluetoothService exists only after setupBluetooth finds both Bluetooth permissions already held.
 */
package com.nordenor.anandakidstore;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.helper.PermissionHelper;

import stubs.printer.BluetoothService;
import stubs.printer.PrinterCommands;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, PrinterCallbackHandler.PrinterCallback {
    /**
     * Request codes for startActivityForResult and permission requests. REQUEST_CONNECT_DEVICE (1)
     * is also the code doPrint uses when it asks for BLUETOOTH_CONNECT, and
     * onRequestPermissionsResult has no case for it.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int PICK_FILE_REQUEST_CODE = 3;
    /**
     * Despite the name, this code covers all six permissions that onCreate asks for together.
     */
    private static final int PERMISSION_LOCATION_REQUEST_CODE = 1000;
    private static final int RC_BARCODE_CAPTURE = 5;
    /**
     * Only the scheme and host matter here: isHomeSiteUri compares against them to decide which
     * page origins get permissions and which deep links are loaded.
     */
    private static final String HOME_URL = "https://www.shop.example/";
    /**
     * Static, so the last scanned barcode stays readable across activity instances.
     */
    public static String scanResult;
    public WebView webView;
    public WebSettings webSettings;
    /**
     * The WebView's pending file-input callback. onShowFileChooser sets it, and the file-pick
     * branch of onActivityResult answers it and clears it.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * The "file:"-prefixed path of the latest camera target file. It becomes the result when the
     * camera returns no data.
     */
    public String photoPath;
    public final String tag;


    public MainActivity(){
        tag = MainActivity.class.getSimpleName();
        bluetoothService = null;
        dualPrintMode = false;
    }

    /**
     * Stays null unless BLUETOOTH and BLUETOOTH_ADMIN were both held when setupBluetooth ran. The
     * bridge and onActivityResult lock on this object.
     */
    public BluetoothService bluetoothService;
    /**
     * True between onPrinterConnected and onPrinterDisconnected. While it is set, doPrint writes
     * straight to the printer instead of opening the device picker.
     */
    public boolean dualPrintMode;
    /** The text given while no printer was connected; printed once the picked one connects. */
    public String pendingPrint;

    /**
     * Chrome client for the page: it answers file inputs with an image chooser, grants permission
     * requests only to the home host, and keeps the base geolocation prompt behaviour.
     */
    public final class FileChooserChromeClient extends WebChromeClient {

        /**
         * Builds a chooser holding an image content picker and, when a camera app exists and a
         * target file could be made, a camera intent that writes into that file. It returns true,
         * so the WebView waits for filePathCallback, which onActivityResult answers.
         */
        @Override
        public final boolean onShowFileChooser(WebView view,
                                         ValueCallback<Uri[]> filePath,
                                         WebChromeClient.FileChooserParams fileChooserParams) {

            // Double check that we don't have any existing callbacks
            if (filePathCallback != null) {
                // An earlier unanswered request is completed with null before it is replaced, so
                // the WebView is not left waiting on it.
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = filePath;
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    // When storage write permission is missing, it is requested with code 1 and
                    // photoFile stays null, so this chooser is shown without the camera option.
                    int readCheck = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if(readCheck == PackageManager.PERMISSION_GRANTED){
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", photoPath);
                    } else {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e(tag, "Unable to create Image File", ex);
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The "file:" prefix makes Uri.parse in onActivityResult yield a file URI for
                    // this path.
                    photoPath = "file:" + photoFile.getAbsolutePath();
                    Uri photoURI;
                    // From Android 11 the camera gets a FileProvider content URI whose authority
                    // is the package name plus ".provider", for example
                    // com.nordenor.anandakidstore.provider. Older versions get a raw file URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                        photoURI = FileProvider.getUriForFile(getApplication().getBaseContext(), getApplication().getBaseContext().getApplicationContext().getPackageName()+".provider", photoFile);
                    }else {
                        photoURI = Uri.fromFile(photoFile);
                    }
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            photoURI);
                } else {
                    // With no target file there is no camera intent, and only the content picker
                    // is offered.
                    takePictureIntent = null;
                }
            }
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");
            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }
            // EXTRA_INITIAL_INTENTS puts the camera entry, when present, beside the picker in one
            // chooser.
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            // Request code 3 sends the result to the file-pick tail of onActivityResult.
            startActivityForResult(chooserIntent, PICK_FILE_REQUEST_CODE);
            return true;
        }

        @Override
        public final void onPermissionRequest(PermissionRequest request) {
            if (isHomeSiteUri(request.getOrigin())) {
                runOnUiThread(new GrantPermissionRunnable(request));
            } else {
                request.deny();
            }
        }



        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        @Override
        public final void onGeolocationPermissionsHidePrompt() {
            super.onGeolocationPermissionsHidePrompt();
        }
    }

    /**
     * Names the file JPEG_ plus a yyyyMMdd_HHmmss timestamp, and createTempFile adds its own
     * unique digits before ".jpg". It throws IOException when the public Pictures directory cannot
     * take the file.
     */
    public static File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    /**
     * Sets up service workers and the WebView, asks for missing permissions, checks the network,
     * loads the start page and finally prepares Bluetooth.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ServiceWorkerController controller = ServiceWorkerController.getInstance();
        controller.setServiceWorkerClient(new NoOpServiceWorkerClient());
        ServiceWorkerWebSettings swSettings = controller.getServiceWorkerWebSettings();
        swSettings.setAllowContentAccess(true);

        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview);
        webSettings = webView.getSettings();
        // JavaScript must be on for the Android bridge and for the script injected after a barcode
        // scan.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setGeolocationEnabled(true);
        // Geolocation data is stored under the app's private files directory.
        webSettings.setGeolocationDatabasePath(getFilesDir().getPath());
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.setWebViewClient(new MainWebViewClient());
        webView.setWebChromeClient(new FileChooserChromeClient());
        webView.getSettings().setBlockNetworkLoads(false);
        // Page scripts reach JsBridge as window.Android, for example Android.doPrint("HEAD#BODY").
        webView.addJavascriptInterface(new JsBridge(), "Android");
        // Runtime permissions exist from Android 6 on. If any of the six is denied, all six are
        // requested together under code 1000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED ||
                        checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED ||
                        checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED ||
                        checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                ||  checkSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_DENIED ||
                        checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_DENIED)
        ) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN}, PERMISSION_LOCATION_REQUEST_CODE);
        }


        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Online means the active network is connected or connecting, and then that the mobile or
        // wifi network specifically is. A connection of any other type counts as offline.
        boolean checkOnline = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        if (checkOnline) {
            NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            checkOnline = (mobile != null && mobile.isConnectedOrConnecting() || (wifi != null && wifi.isConnectedOrConnecting()));
        }
        if (!checkOnline) {
            // The dialog's only button finishes the activity. Loading below still proceeds while
            // it is shown.
            showServerErrorDialog();
        }
        Intent intent = getIntent();
        // A VIEW intent whose data is on the home host opens that exact URL. Any other launch
        // opens HOME_URL. Both loads send the Okgan header.
        if(Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && isHomeSiteUri(intent.getData())) {
            String url = intent.getData().toString();
            Map<String, String> noCacheHeaders = new HashMap<String, String>();
            noCacheHeaders.put("Okgan", "YOUR_OKGAN_TOKEN");
            webView.loadUrl(url, noCacheHeaders);
        } else {
            String url = HOME_URL;
            Map<String, String> noCacheHeaders = new HashMap<String, String>();
            noCacheHeaders.put("Okgan", "YOUR_OKGAN_TOKEN");
            webView.loadUrl(url, noCacheHeaders);
        }

        // Downloads started by the page are handed to DownloadManagerListener along with this
        // activity.
        webView.setDownloadListener(new DownloadManagerListener(this));

        // The permission request above is asynchronous, so on a first launch this call may find
        // Bluetooth permissions missing and start its own request under code 0.
        setupBluetooth();
    }



    private static boolean isHomeSiteUri(Uri uri) {
        Uri home = Uri.parse(HOME_URL);
        return home.getScheme().equalsIgnoreCase(uri.getScheme())
                && uri.getHost() != null
                && home.getHost().equalsIgnoreCase(uri.getHost());
    }

    /**
     * Back steps through the web history first and leaves the activity only when there is none.
     */
    @Override
    public final void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returning true consumes the back key once the WebView has gone back a page.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Because of the annotation for request 0, EasyPermissions calls this method again once
     * request 0 is fully granted. That path runs through onRequestPermissionsResult case 0, and
     * the second run reaches the else branch and creates bluetoothService.
     */
    @AfterPermissionGranted(0)
    private void setupBluetooth() {
        String[] permissions = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
        if (!EasyPermissions.hasPermissions(this, permissions)) {
            PermissionHelper<? extends Activity> helper = PermissionHelper.newInstance(this);
            String positiveText = helper.getContext().getString(android.R.string.ok);
            String negativeText = helper.getContext().getString(android.R.string.cancel);
            String[] requested = permissions.clone();
            // The inner check repeats the outer one through the helper's context, so the request
            // branch runs whenever the permissions are still missing.
            if (!EasyPermissions.hasPermissions(helper.getContext(), requested.clone())) {
                String[] toRequest = requested.clone();
                boolean showRationale = false;
                for (String permission : toRequest) {
                    // A single permission that needs a rationale is enough to show the rationale
                    // dialog instead of asking directly. Both paths use request code 0.
                    if (helper.shouldShowRequestPermissionRationale(permission)) {
                        showRationale = true;
                        break;
                    }
                }
                if (showRationale) {
                    helper.showRequestPermissionRationale("You need bluetooth permission", positiveText, negativeText, -1, 0, toRequest);
                    return;
                }
                helper.directRequestPermissions(0, toRequest);
                return;
            }

            // Everything is already granted: report it to the host and run its methods annotated for request 0
            Object host = helper.getHost();
            String[] grantedPermissions = requested.clone();
            int[] grantResults = new int[grantedPermissions.length];
            for (int i = 0; i < grantedPermissions.length; i++) {
                grantResults[i] = PackageManager.PERMISSION_GRANTED;
            }
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            for (int i = 0; i < grantedPermissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(grantedPermissions[i]);
                } else {
                    denied.add(grantedPermissions[i]);
                }
            }
            if (!granted.isEmpty() && host instanceof EasyPermissions.PermissionCallbacks) {
                ((EasyPermissions.PermissionCallbacks) host).onPermissionsGranted(0, granted);
            }
            if (!denied.isEmpty() && host instanceof EasyPermissions.PermissionCallbacks) {
                ((EasyPermissions.PermissionCallbacks) host).onPermissionsDenied(0, denied);
            }
            if (!granted.isEmpty() && denied.isEmpty()) {
                Class<?> hostClass = host.getClass();
                boolean usesAndroidAnnotations;
                // AndroidAnnotations generates subclasses whose names end in "_" and that
                // implement HasViews. For these, the annotation search starts at the superclass.
                if (host.getClass().getSimpleName().endsWith("_")) {
                    try {
                        usesAndroidAnnotations = Class.forName("org.androidannotations.api.view.HasViews").isInstance(host);
                    } catch (ClassNotFoundException e) {
                        usesAndroidAnnotations = false;
                    }
                } else {
                    usesAndroidAnnotations = false;
                }
                // Generated subclasses carry the annotations on their superclass
                if (usesAndroidAnnotations) {
                    hostClass = hostClass.getSuperclass();
                }
                // Walks up the class chain and invokes every method annotated for request 0, this
                // method included. setAccessible allows private ones. A method with parameters
                // raises RuntimeException, and failures inside an invoked method are only logged.
                while (hostClass != null) {
                    for (Method method : hostClass.getDeclaredMethods()) {
                        AfterPermissionGranted annotation = method.getAnnotation(AfterPermissionGranted.class);
                        if (annotation != null && annotation.value() == 0) {
                            if (method.getParameterTypes().length > 0) {
                                throw new RuntimeException("Cannot execute method " + method.getName()
                                        + " because it is non-void method and/or has input parameters.");
                            }
                            try {
                                if (!method.isAccessible()) {
                                    method.setAccessible(true);
                                }
                                method.invoke(host);
                            } catch (IllegalAccessException e) {
                                Log.e("EasyPermissions", "runDefaultMethod:IllegalAccessException", e);
                            } catch (InvocationTargetException e) {
                                Log.e("EasyPermissions", "runDefaultMethod:InvocationTargetException", e);
                            }
                        }
                    }
                    hostClass = hostClass.getSuperclass();
                }
            }

        }else{
            // The handler is given this activity, which implements PrinterCallback.
            bluetoothService = new BluetoothService(new PrinterCallbackHandler(this));
        }

    }

    /**
     * Web client that shows a progress dialog during loads, hides the page on load errors, sends
     * special link schemes to other apps and meets SSL errors with a dialog that closes the
     * activity.
     */
    public final class MainWebViewClient extends WebViewClient {
        /**
         * Non-null while a load is in progress. onPageStarted creates it only when null, so
         * redirects do not stack dialogs.
         */
        public ProgressDialog progressDialog;


        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The page is hidden behind the error dialog, whose button finishes the activity.
            webView.setVisibility(WebView.INVISIBLE);
            showServerErrorDialog();
        }

        /**
         * tel, whatsapp, mailto and sms links go to other apps, and every other URL is loaded in
         * this WebView. It always returns true, so the WebView never follows a link by itself.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startLinkApp(MainActivity.this, intent, url);
                return true;
            } else if (url.startsWith("whatsapp:")) {
                // If no app handles the whatsapp: scheme, ActivityNotFoundException leads to
                // opening the store page URL instead.
                try {
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.setData(Uri.parse(url));
                    //if whatsApp is not installed then it will throw an exception
                    startActivity(sendIntent);
                } catch (ActivityNotFoundException e) {
                    //whatsApp App is not installed, open its store page instead
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp")));
                }
                return true;
            } else if (url.startsWith("mailto:")) {
                // The recipient comes from the fixed EXTRA_EMAIL and not from the mailto link. The
                // link is used only in the log message.
                Intent emaiIntent = new Intent(Intent.ACTION_SEND);
                emaiIntent.setType("application/octet-stream");
                emaiIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@shop.example"});
                startLinkApp(view.getContext(), emaiIntent, url);
                return true;
            }else if (url.startsWith("sms:")) {
                // The sms: link itself is the SENDTO data, so its number reaches the messaging
                // app.
                Intent smsintent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startLinkApp(view.getContext(), smsintent, url);
                return true;
            }
            // Loading here keeps ordinary navigation inside the app instead of an external
            // browser.
            view.loadUrl(url);
            return true;
        }

        /** Opens the app for a link; a phone with none for it only logs so. */
        private void startLinkApp(Context context, Intent intent, String url) {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(tag, "No app for " + url, e);
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            //show dialog
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(MainActivity.this);
                progressDialog.setMessage("Loading...");
                progressDialog.show();
            }
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            //hide dialog
            try{
                // The dialog is dismissed and nulled so the next load creates a fresh one. The
                // catch covers a finish arriving while progressDialog is null.
                if (progressDialog.isShowing()){
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }catch (Exception exception){
                exception.printStackTrace();
            }
        }


        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {


            // The message stays empty for primary error codes outside the six handled here.
            String fullError = "";
            if(error.getPrimaryError() == SslError.SSL_DATE_INVALID
                    || error.getPrimaryError() == SslError.SSL_EXPIRED
                    || error.getPrimaryError() == SslError.SSL_IDMISMATCH
                    || error.getPrimaryError() == SslError.SSL_UNTRUSTED
                    || error.getPrimaryError() == SslError.SSL_INVALID
                    || error.getPrimaryError() == SslError.SSL_NOTYETVALID){

                if(error.getPrimaryError() == SslError.SSL_DATE_INVALID){
                    fullError = "The date of the certificate is invalid";
                }else if(error.getPrimaryError() == SslError.SSL_INVALID){
                    fullError = "A generic error occurred";
                }else if(error.getPrimaryError() == SslError.SSL_EXPIRED){
                    fullError = "The certificate has expired";
                }else if(error.getPrimaryError() == SslError.SSL_IDMISMATCH){
                    fullError = "Hostname mismatch";
                }else if(error.getPrimaryError() == SslError.SSL_NOTYETVALID){
                    fullError = "The certificate is not yet valid";
                }else if(error.getPrimaryError() == SslError.SSL_UNTRUSTED){
                    fullError = "The certificate authority is not trusted";
                }

            }

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage(fullError);
            // The dialog's only action finishes the activity.
            builder.setPositiveButton("Tutup Aplikasi!",new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                if (resultCode == RESULT_OK) { //connect bluetooth printer
                    // The chosen printer's address arrives in the picker's "device_address" extra.
                    String address = data.getExtras().getString("device_address");
                    BluetoothDevice device;
                    synchronized (bluetoothService) {
                        device = bluetoothService.adapter.getRemoteDevice(address);
                    }
                    synchronized (bluetoothService) {
                        Log.d("BluetoothService", "connect to: " + device);
                        // Replace any running connect and connection threads, then start connecting
                        if (bluetoothService.state == 2) {
                            BluetoothService.ConnectThread connectThread = bluetoothService.connectThread;
                            if (connectThread != null) {
                                connectThread.cancel();
                                bluetoothService.connectThread = null;
                            }
                        }
                        BluetoothService.ConnectedThread connectedThread = bluetoothService.connectedThread;
                        if (connectedThread != null) {
                            connectedThread.cancel();
                            bluetoothService.connectedThread = null;
                        }
                        (bluetoothService.connectThread = bluetoothService.new ConnectThread(device)).start();
                        bluetoothService.setState(2);
                    }
                }
                break;
            case REQUEST_ENABLE_BT:
                String alert = "";

                if (resultCode == RESULT_OK) {
                    alert = "bluetooth aktif !";
                } else {
                    alert = "bluetooth harus aktif untuk menggunakan fitur ini !";
                }
                // A toast tells the user whether Bluetooth was turned on.
                Toast.makeText(this, alert, Toast.LENGTH_SHORT).show();
                break;
            case RC_BARCODE_CAPTURE:
                if (resultCode == RESULT_OK) {
                    scanResult = data.getStringExtra("SCAN_RESULT");
                    // JSONObject.quote makes the scan a safe script string, for example ab"c
                    // becomes "ab\"c". The script fills the kode_varian field and submits its form
                    // with jQuery's $, which the page must provide.
                    webView.loadUrl("javascript: (function(){document.getElementById('kode_varian').value =" + JSONObject.quote(scanResult) +";$(document.getElementById('kode_varian').form).submit();})();");
                } else {
                    Toast.makeText(this, "Coba Scan Ulang !", Toast.LENGTH_LONG).show();
                }
                break;

            default:
                break;
        }

        int sdk = Build.VERSION.SDK_INT;

        // Only file-pick results with a waiting callback continue. Every other code returns here.
        if (requestCode != PICK_FILE_REQUEST_CODE || filePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        Uri[] results = null;

        // Check that the response is a good one
        if (resultCode == Activity.RESULT_OK) {
            // Before Android 11, a result without data means the camera wrote to photoPath.
            // Otherwise the picked item's data string is used. For example, a camera capture gives
            // [file:/…/JPEG_….jpg].
            if (sdk < Build.VERSION_CODES.R){
                if (data == null) {
                    // If there is not data, then we may have taken a photo
                    if (photoPath != null) {
                        results = new Uri[]{Uri.parse(photoPath)};
                    }
                } else {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            // From Android 11, photoPath is the default, and any data string from the picker
            // replaces it.
            if (sdk >= Build.VERSION_CODES.R){
                results = photoPath == null ? null : new Uri[]{ Uri.parse(photoPath) };

                if (data != null) {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
        }

        // The callback is always answered, with null on cancel, and then cleared so the page can
        // open another chooser.
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
        return;

    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_LOCATION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission Denied...", Toast.LENGTH_LONG).show();
                }
                break;
            case 0:
                EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
                break;
            default:

        }
    }

    /**
     * Nothing is needed here, because the annotation reruns setupBluetooth after the grant.
     */
    @Override
    public final void onPermissionsGranted(int requestCode, List<String> perms) {}

    @Override
    public final void onPermissionsDenied(int requestCode, List<String> perms) {
        Toast.makeText(this,"Permission Bluetooth Denied", Toast.LENGTH_LONG).show();
    }

    /**
     * Turns on direct printing and prints text saved before the device picker opened, clearing it
     * so it is printed only once.
     */
    @Override
    public final void onPrinterConnected() {
        dualPrintMode = true;
        if (pendingPrint != null) {
            new JsBridge().doPrint(pendingPrint);
            pendingPrint = null;
        }
    }

    @Override
    public final void onPrinterDisconnected() {
        dualPrintMode = false;
    }

    /**
     * Methods called from page JavaScript on the WebView's background thread, not the UI thread.
     */
    public final class JsBridge {

        @JavascriptInterface
        public void doPrint(String text) {

            boolean bluetoothAvailable;
            synchronized (bluetoothService) {
                bluetoothAvailable = (bluetoothService.adapter != null);
            }
            if(!bluetoothAvailable){
                Toast.makeText(MainActivity.this, "printText: perangkat tidak support bluetooth", Toast.LENGTH_LONG).show();
                return;
            }

            if(dualPrintMode){
                if(text.isEmpty()){
                    Toast.makeText(MainActivity.this, "Tidak dapat mengeprint teks full", Toast.LENGTH_SHORT).show();
                }
                // The text splits on "#" into a centred first line and a left-aligned second line.
                // For example, "TOKO#Item x2" prints "TOKO" centred and "Item x2" left. Parts
                // after the second are not printed.
                String[] textDual = text.split("#");
                bluetoothService.write(PrinterCommands.ALIGN_CENTER);
                bluetoothService.writeLine(textDual[0]);
                bluetoothService.write(PrinterCommands.ALIGN_LEFT);
                bluetoothService.writeLine(textDual[1]);
                return;
            }

            // BLUETOOTH_CONNECT exists from Android 12 on; there it is asked for when missing
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_CONNECT_DEVICE);
                return;
            }
            boolean bluetoothEnabled;
            synchronized (bluetoothService) {
                bluetoothEnabled = bluetoothService.adapter.isEnabled();
            }
            if (!bluetoothEnabled) {
                if (bluetoothService != null) {
                    boolean stillEnabled;
                    synchronized (bluetoothService) {
                        stillEnabled = bluetoothService.adapter.isEnabled();
                    }
                    if (!stillEnabled) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                    }
                }
            } else {
                // Saved so onPrinterConnected can print it once the picked device connects.
                pendingPrint = text;
                Intent serverIntent = new Intent(MainActivity.this, DeviceActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            }
        }


        @JavascriptInterface
        public void closeMyActivity() {
            finish();
        }

        @JavascriptInterface
        public void scanBarcode() {
            Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
            intent.putExtra("PROMPT_MESSAGE", "Barcode scanning...");
            startActivityForResult(intent, RC_BARCODE_CAPTURE);
        }


    }

    /**
     * A non-cancelable notice whose only button finishes the activity. Both the offline check and
     * load errors use it.
     */
    public final void showServerErrorDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.create();
        builder.setIcon(R.drawable.warning);
        builder.setTitle("PEMBERITAHUAN :");
        builder.setMessage("Terjadi Galat Pada Server!");
        builder.setCancelable(false);
        builder.setPositiveButton("YA", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

}
