/*
 * Replacement for the Bluetooth printer SDK's printer service, which no package registry serves.
 * Real code on android.bluetooth: it connects to a printer over RFCOMM (serial-port profile),
 * keeps the connection and writes bytes to it, and reports its state to the handler it is given.
 */
package stubs.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public final class BluetoothService {
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_CONNECTION_FAILED = 2;
    public static final int MESSAGE_CONNECTION_LOST = 3;
    private static final String TAG = "BluetoothService";
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** The phone's Bluetooth adapter; null where it has none. */
    public final BluetoothAdapter adapter;
    private final Handler handler;
    /** The connect thread, while connecting. */
    public ConnectThread connectThread;
    /** The connected thread, while connected. */
    public ConnectedThread connectedThread;
    /** The state: 0 idle, 2 connecting, 3 connected. */
    public int state;

    public BluetoothService(Handler handler) {
        this.handler = handler;
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /** Sets the state and reports it to the handler. */
    public synchronized void setState(int state) {
        this.state = state;
        handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /** Writes the bytes to the connected printer; nothing when none is connected. */
    public void write(byte[] bytes) {
        ConnectedThread connected;
        synchronized (this) {
            if (state != 3) {
                return;
            }
            connected = connectedThread;
        }
        try {
            connected.out.write(bytes);
        } catch (IOException ex) {
            Log.e(TAG, "write failed", ex);
        }
    }

    /** Writes the text and a line feed. */
    public void writeLine(String text) {
        write((text + "\n").getBytes());
    }

    /** Connects to one device; on success it hands the socket to a connected thread. */
    public final class ConnectThread extends Thread {
        private final BluetoothSocket socket;

        public ConnectThread(BluetoothDevice device) {
            BluetoothSocket created = null;
            try {
                created = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            } catch (IOException ex) {
                Log.e(TAG, "socket create failed", ex);
            }
            socket = created;
        }

        @Override
        public void run() {
            adapter.cancelDiscovery();
            ConnectedThread connected;
            try {
                if (socket == null) {
                    throw new IOException("no socket");
                }
                socket.connect();
                connected = new ConnectedThread(socket);
            } catch (IOException ex) {
                Log.e(TAG, "unable to connect", ex);
                cancel();
                synchronized (BluetoothService.this) {
                    if (connectThread == this) {
                        connectThread = null;
                        handler.obtainMessage(MESSAGE_CONNECTION_FAILED).sendToTarget();
                        setState(0);
                    }
                }
                return;
            }
            synchronized (BluetoothService.this) {
                connectThread = null;
                (connectedThread = connected).start();
                setState(3);
            }
        }

        public void cancel() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ex) {
                Log.e(TAG, "close failed", ex);
            }
        }
    }

    /** Holds an open connection: reads until it breaks, and carries the writes. */
    public final class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream in;
        final OutputStream out;

        ConnectedThread(BluetoothSocket socket) throws IOException {
            this.socket = socket;
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            try {
                while (in.read(buffer) != -1) {
                    // the printer's answers are not used
                }
            } catch (IOException ex) {
                Log.i(TAG, "connection closed", ex);
            }
            synchronized (BluetoothService.this) {
                if (connectedThread == this) {
                    connectedThread = null;
                    handler.obtainMessage(MESSAGE_CONNECTION_LOST).sendToTarget();
                    setState(0);
                }
            }
        }

        public void cancel() {
            try {
                socket.close();
            } catch (IOException ex) {
                Log.e(TAG, "close failed", ex);
            }
        }
    }
}
