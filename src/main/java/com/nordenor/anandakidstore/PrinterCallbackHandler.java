/*
 * Runs on the main looper, so messages the printer service sends from its connect and connected
 * threads reach the callback on the UI thread. A state change calls onPrinterConnected only when
 * arg1 is 3, the state the service sets after a successful connect. A failed or lost connection
 * calls onPrinterDisconnected, and other messages are ignored.
 */
package com.nordenor.anandakidstore;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import stubs.printer.BluetoothService;

/** Turns the printer service's reports into calls on its PrinterCallback, on the main thread. */
public final class PrinterCallbackHandler extends Handler {

    public interface PrinterCallback {
        void onPrinterConnected();

        void onPrinterDisconnected();
    }

    private final PrinterCallback callback;

    public PrinterCallbackHandler(PrinterCallback callback) {
        super(Looper.getMainLooper());
        this.callback = callback;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case BluetoothService.MESSAGE_STATE_CHANGE:
                if (msg.arg1 == 3) {
                    callback.onPrinterConnected();
                }
                break;
            case BluetoothService.MESSAGE_CONNECTION_FAILED:
            case BluetoothService.MESSAGE_CONNECTION_LOST:
                callback.onPrinterDisconnected();
                break;
            default:
                break;
        }
    }
}
