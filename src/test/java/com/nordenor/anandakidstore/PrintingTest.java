package com.nordenor.anandakidstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import stubs.printer.BluetoothService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

/** Printing through Android.doPrint, with the printer picked in DeviceActivity. */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private BluetoothDevice printer;
    private MainActivity main;
    private MainActivity.JsBridge page;

    @Before
    public void setUp() {
        // BLUETOOTH and BLUETOOTH_ADMIN as a phone grants them at install; Robolectric's sockets need BLUETOOTH_CONNECT
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        printer = adapter.getRemoteDevice(ADDRESS);
        shadowOf(printer).setName("Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = (MainActivity.JsBridge) shadowOf(main.webView).getJavascriptInterface("Android");
    }

    private BluetoothSocket socket() throws IOException {
        return printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** Waits for the printer service to settle in the state, then runs what it reported on the main thread. */
    private void awaitState(int state) throws InterruptedException {
        BluetoothService service = main.bluetoothService;
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(20)) {
            synchronized (service) {
                if (service.state == state && service.connectThread == null) {
                    break;
                }
            }
            if (System.currentTimeMillis() > end) {
                fail("printer service never reached state " + state);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pick(int expectedState) throws InterruptedException {
        main.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("device_address", ADDRESS));
        awaitState(expectedState);
    }

    @Test
    public void printsHeadAndBodyOnThePickedPrinter() throws Exception {
        page.doPrint("TOKO#Total 10.000");
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DeviceActivity.class.getName(), picker.intent.getComponent().getClassName());

        DeviceActivity devices = Robolectric.buildActivity(DeviceActivity.class, picker.intent).setup().get();
        ListView list = devices.findViewById(R.id.paired_devices);
        assertEquals("Printer\n" + ADDRESS, list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        assertTrue(devices.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());

        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, shadowOf(devices).getResultIntent());
        awaitState(3);
        assertTrue(main.dualPrintMode);

        byte[] expected = "\u001ba\u0001TOKO\n\u001ba\u0000Total 10.000\n".getBytes();
        InputStream printed = shadowOf(socket()).getOutputStreamSink();
        assertEquals(expected.length, printed.available()); // the text given before the printer was picked
        byte[] got = new byte[expected.length];
        assertEquals(expected.length, printed.read(got));
        assertArrayEquals(expected, got);
        assertEquals(0, printed.available());
    }

    @Test
    public void printingNeedsBluetoothAndAConnection() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        page.doPrint("TOKO#Total");
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        page.doPrint("TOKO#Total");
        ShadowActivity.IntentForResult enable = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(main).receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertEquals("bluetooth aktif !", ShadowToast.getTextOfLatestToast());
        shadowOf(main).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        assertEquals("bluetooth harus aktif untuk menggunakan fitur ini !", ShadowToast.getTextOfLatestToast());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        pick(3);
        assertTrue(main.dualPrintMode);
        shadowOf(socket()).getInputStreamFeeder().close(); // the printer goes away
        awaitState(0);
        assertFalse(main.dualPrintMode);

        ShadowBluetoothDevice.reset(); // a fresh socket; Robolectric fails the connect of a closed one
        socket().close();
        main.dualPrintMode = true;
        pick(0);
        assertFalse(main.dualPrintMode);
    }

    @Test
    public void withoutBluetoothThePageIsTold() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = (MainActivity.JsBridge) shadowOf(main.webView).getJavascriptInterface("Android");
        page.doPrint("TOKO#Total");
        assertEquals("printText: perangkat tidak support bluetooth", ShadowToast.getTextOfLatestToast());
    }
}
