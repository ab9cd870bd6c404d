/*
 * Replacement for the Bluetooth printer SDK's printer service, which no package registry serves.
 * Real code on android.bluetooth: it connects to a printer over RFCOMM (serial-port profile),
 * keeps the connection and writes bytes to it, and reports its state to the handler it is given.
 */
package z2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public final class a_2 {
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_CONNECTION_FAILED = 2;
    public static final int MESSAGE_CONNECTION_LOST = 3;
    private static final String TAG = "BluetoothService";
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** The phone's Bluetooth adapter; null where it has none. */
    public final BluetoothAdapter a;
    private final Handler handler;
    /** The connect thread, while connecting. */
    public b_2 d;
    /** The connected thread, while connected. */
    public c e;
    /** The state: 0 idle, 2 connecting, 3 connected. */
    public int f;

    public a_2(Handler handler) {
        this.handler = handler;
        a = BluetoothAdapter.getDefaultAdapter();
    }

    /** Sets the state and reports it to the handler. */
    public synchronized void d(int state) {
        f = state;
        handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /** Writes the bytes to the connected printer; nothing when none is connected. */
    public void f(byte[] bytes) {
        c connected;
        synchronized (this) {
            if (f != 3) {
                return;
            }
            connected = e;
        }
        try {
            connected.out.write(bytes);
        } catch (IOException ex) {
            Log.e(TAG, "write failed", ex);
        }
    }

    /** Writes the text and a line feed. */
    public void c(String text) {
        f((text + "\n").getBytes());
    }

    /** Connects to one device; on success it hands the socket to a connected thread. */
    public final class b_2 extends Thread {
        private final BluetoothSocket socket;

        public b_2(BluetoothDevice device) {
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
            a.cancelDiscovery();
            c connected;
            try {
                if (socket == null) {
                    throw new IOException("no socket");
                }
                socket.connect();
                connected = new c(socket);
            } catch (IOException ex) {
                Log.e(TAG, "unable to connect", ex);
                a();
                synchronized (a_2.this) {
                    if (d == this) {
                        d = null;
                        handler.obtainMessage(MESSAGE_CONNECTION_FAILED).sendToTarget();
                        d(0);
                    }
                }
                return;
            }
            synchronized (a_2.this) {
                d = null;
                (e = connected).start();
                d(3);
            }
        }

        public void a() {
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
    public final class c extends Thread {
        private final BluetoothSocket socket;
        private final InputStream in;
        final OutputStream out;

        c(BluetoothSocket socket) throws IOException {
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
            synchronized (a_2.this) {
                if (e == this) {
                    e = null;
                    handler.obtainMessage(MESSAGE_CONNECTION_LOST).sendToTarget();
                    d(0);
                }
            }
        }

        public void a() {
            try {
                socket.close();
            } catch (IOException ex) {
                Log.e(TAG, "close failed", ex);
            }
        }
    }
}
