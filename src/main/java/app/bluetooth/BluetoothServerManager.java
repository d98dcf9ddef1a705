/*
 * Runs an RFCOMM Bluetooth server that accepts sockets only from the allowed address, keeps each
 * accepted client alive with a periodic byte and reports adapter and client events as app
 * broadcasts. The constructor registers a receiver for adapter and discovery events.
 * startListening moves the state from NONE to LISTEN and starts an AcceptThread, which sets
 * LISTENING, accepts sockets and hands each allowed one to its own ClientThread. A ClientThread
 * records its address, sets CONNECTED, writes a keep-alive byte every 10 seconds and, once writing
 * fails, removes the address and broadcasts the disconnect. stopAcceptThread closes the server
 * socket, after which the accept thread interrupts its clients and resets the state to NONE.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothServerManager {
    /**
     * Name and UUID of the service record the server publishes; a client has to connect with this
     * same UUID to reach the accept loop.
     */
    private static final UUID serviceUuid = UUID.fromString("0000110E-4231-1000-8000-00805F9B34FB");
    private BluetoothAdapter adapter;
    private Context context;
    private AcceptThread acceptThread = null;
    /**
     * Read and written under this object's lock through getState and setState; the values are the
     * constants at the end of the class.
     */
    private int state = STATE_NONE;
    /**
     * Only sockets whose remote address is contained in this string reach handleClient; while it
     * is null or empty every incoming socket is closed.
     */
    private String allowedAddress = null;
    /**
     * One intent shared by the receiver and all threads; extras are only overwritten, never
     * removed, so each sent copy can carry keys left from earlier events, and receivers tell
     * events apart by ACTION.
     */
    private Intent broadcastIntent;
    /**
     * One entry per kept client address, used by both handleClient and ClientThread to turn away a
     * second socket from the same device.
     */
    private List<String> connectedAddresses = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Mirrors whether the adapter is on; the accept loop and every client loop stop once it is
     * false.
     */
    private boolean enabled = false;

    public BluetoothServerManager(Context context) {
        this.context = context;
        broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fennevan.common.bluetooth.receiver");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // API 34 added the registerReceiver overload that takes an export flag, and it is used
        // there with RECEIVER_EXPORTED.
        if (android.os.Build.VERSION.SDK_INT >=
                android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // API 34
            context.registerReceiver(stateReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(stateReceiver, intentFilter);
        }

        // On a device without Bluetooth the adapter stays null and enabled stays false.
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            enabled = adapter.isEnabled();
        }
    }

    /**
     * Turns system Bluetooth events into app broadcasts carrying an ACTION extra; ACL connects and
     * disconnects, intermediate adapter states and any other action send nothing.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Client threads fill the same intent, so each event is filled and sent under its lock.
            synchronized (broadcastIntent) {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    broadcastIntent.putExtra("ACTION", "DISCOVERY_STARTED");

                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    broadcastIntent.putExtra("ACTION", "DISCOVERY_FINISHED");
                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    broadcastIntent.putExtra("ACTION", "FOUND_DEVICE");
                    broadcastIntent.putExtra("DEVICE_NAME", device.getName());
                    broadcastIntent.putExtra("DEVICE_HW", device.getAddress());

                } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    return;
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    return;
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                        // Adapter off sends its broadcast at once, then stops listening and
                        // returns, so the common send at the end does not send it a second time.
                        case BluetoothAdapter.STATE_OFF:
                            enabled = false;
                            broadcastIntent.putExtra("ACTION", "STATE_CHANGED");
                            broadcastIntent.putExtra("IS_ENABLED", false);
                            BluetoothServerManager.this.context.sendBroadcast(new Intent(broadcastIntent));
                            stopAcceptThread();
                            onStopped();
                            return;
                        case BluetoothAdapter.STATE_ON:
                            enabled = true;
                            broadcastIntent.putExtra("ACTION", "STATE_CHANGED");
                            broadcastIntent.putExtra("IS_ENABLED", true);
                            break;
                        // TURNING_ON, TURNING_OFF and an ERROR from a missing extra send nothing.
                        default:
                            return;
                    }
                } else {
                    return;
                }
                // A copy is sent, so later changes to the shared intent by other threads do not
                // reach a broadcast already handed off.
                BluetoothServerManager.this.context.sendBroadcast(new Intent(broadcastIntent));
            }
        }
    };


    /**
     * Returns the live list, which client threads add to and remove from while callers hold it;
     * each call on it is synchronized.
     */
    public List<String> getConnectedAddresses() {
        return connectedAddresses;
    }

    /**
     * Listening is stopped before the adapter is told to turn off; nothing happens when it is
     * already off or turning off.
     */
    public void disableAdapter() {
        try {
            if (adapter != null) {
                int state = adapter.getState();
                if (state != BluetoothAdapter.STATE_TURNING_OFF && state != BluetoothAdapter.STATE_OFF) {
                    stopAcceptThread();
                    onStopped();
                    adapter.disable();
                }
            }
        } catch (Exception ex) {
            Log.w("Sampleworks", "Bluetooth enable failed: ", ex);
        }
    }

    /**
     * Only an adapter that is fully off is told to turn on; any other state is left alone.
     */
    public void enableAdapter() {
        try {
            if (adapter != null) {
                if (adapter.getState() == BluetoothAdapter.STATE_OFF) {
                    adapter.enable();
                }
            }
        } catch (Exception ex) {
            Log.w("Sampleworks", "Bluetooth enable failed: ", ex);
        }
    }


    /**
     * Maps each paired device's address to its name, or to the address again when the name is
     * empty; devices without an address are skipped. Returns null, not an empty table, when there
     * is no adapter or no paired device.
     */
    public Hashtable getBondedDevices() {
        if (adapter == null) {
            return null;
        }

        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        if ((pairedDevices == null) || (pairedDevices.size() <= 0)) {
            return null;
        }
        Hashtable list = new Hashtable();
        for (BluetoothDevice device : pairedDevices) {
            if (TextUtils.isEmpty(device.getAddress())) {
                continue;
            }
            if (TextUtils.isEmpty(device.getName())) {
                list.put(device.getAddress(), device.getAddress());
            } else {
                list.put(device.getAddress(), device.getName());
            }
        }
        return list;
    }

    public int getState() {
        synchronized (this) {
            return state;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    // Start the thread that opens the server socket and listens
    public void startListening() {
        // Only starts from NONE, so a call while starting, listening or connected does nothing.
        if (getState() != STATE_NONE) return;
        setState(STATE_LISTEN);

        try {
            acceptThread = new AcceptThread();
            acceptThread.start();
        } catch (Exception ex) {
            // If creating or starting the thread throws, the state goes back to NONE so a later
            // call can try again.
            setState(STATE_NONE);
        }
    }

    /**
     * Exceptions are swallowed, so calling release again, when the receiver is no longer
     * registered, does not throw.
     */
    public void release() {
        try {
            context.unregisterReceiver(stateReceiver);
            stopAcceptThread();
            onStopped();
        } catch (Exception ex) {
        }
    }

    public void setState(int state) {
        synchronized (this) {
            this.state = state;
        }
    }

    /**
     * The value "-1", in any case, clears the filter, after which every incoming socket is closed.
     */
    public void setAllowedAddress(String address) {
        if (address.equalsIgnoreCase("-1")) {
            address = null;
        }
        this.allowedAddress = address;
    }

    /**
     * Empty hook, run after listening is stopped by disableAdapter, by the adapter turning off and
     * by release; a subclass can override it.
     */
    public void onStopped() {

    }

    // This thread listens for incoming client connections and hands them to client threads
    private class AcceptThread extends Thread {
        /**
         * Set to null once closed, which the accept loop reads as its signal to end.
         */
        private BluetoothServerSocket serverSocket = null;
        /**
         * Touched only from this thread; finished clients stay in the list until closeAll clears
         * it.
         */
        private ArrayList<Thread> clientThreads = new ArrayList<Thread>();

        public AcceptThread() {

        }

        private void closeSocket(BluetoothSocket socket) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }
        }

        // Handles a client connection
        private void handleClient(BluetoothSocket socket) {
            // The ClientThread constructor starts the thread. An address already connected gets no
            // new thread, and the new socket is closed.
            if (!connectedAddresses.contains(socket.getRemoteDevice().getAddress())) {
                clientThreads.add(new ClientThread(socket));
            } else {
                closeSocket(socket);
            }
        }

        private void broadcastListenFailed() {
            synchronized (broadcastIntent) {
                broadcastIntent.putExtra("ACTION", "LISTENING_ATTEMPT_FAILED");
                context.sendBroadcast(new Intent(broadcastIntent));
            }
        }

        /**
         * Clients are only interrupted, which cuts a keep-alive sleep short; each one leaves its
         * loop on seeing state NONE, set at the end of run, or on a failed write.
         */
        private void closeAll() {
            try {
                closeServerSocket();
                if (clientThreads != null) {
                    if (clientThreads.size() > 0) {
                        try {
                            for (Thread thread : clientThreads) {
                                thread.interrupt();
                            }
                        } catch (Exception e) {

                        }
                        clientThreads.clear();
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Called from other threads through stopAcceptThread; closing makes a waiting accept
         * throw, and the null ends the loop.
         */
        public void closeServerSocket() {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                    serverSocket = null;
                }
            } catch (Exception e) {

            }
        }

        public void run() {
            setState(STATE_LISTENING);
            BluetoothSocket socket = null;
            try {
                // If the server socket cannot be opened, the adapter is turned off, left for 10
                // seconds and turned on again, the failure is broadcast and the thread ends with
                // state NONE, so listening has to be started again.
                serverSocket = adapter.listenUsingRfcommWithServiceRecord("COM.SAMPLEWORKS.BLUETOOTH", serviceUuid);
            } catch (Exception ex) {
                try {
                    adapter.disable();
                } catch (Exception e) {
                    Log.d("Sampleworks exception:", e.getMessage());
                }

                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {

                }

                try {
                    adapter.enable();
                } catch (Exception e) {
                    Log.d("Sampleworks exception:", e.getMessage());
                }

                serverSocket = null;
            }

            if (serverSocket == null) {
                broadcastListenFailed();
            }

            // Runs until the adapter goes off or the server socket is closed.
            while (enabled && serverSocket != null) {
                try {
                    try {
                        // The 60-second timeout makes the loop recheck its condition at least once
                        // a minute even when no client connects.
                        socket = serverSocket.accept(60000);
                    } catch (IOException ex) {
                        socket = null;
                        if (!ex.getMessage().toLowerCase().contains("try again") && !ex.getMessage().toLowerCase().contains("connection timed out")) {
                            closeSocket(socket);
                        }
                        continue;
                    } catch (Exception ex) {
                        socket = null;
                        break;
                    }
                    if (socket == null) {
                        continue;
                    }
                    // Rechecked after accept returns, since the adapter may have gone off or
                    // listening been stopped during the wait.
                    if (!enabled || serverSocket == null) {
                        closeSocket(socket);
                        socket = null;
                        break;
                    }
                    if (!TextUtils.isEmpty(allowedAddress) && allowedAddress.contains(socket.getRemoteDevice().getAddress())) {
                        handleClient(socket);
                    } else {
                        closeSocket(socket);
                    }
                } catch (Exception e) {
                    closeSocket(socket);
                    socket = null;
                    break;
                }
            }
            closeSocket(socket);
            closeAll();

            // NONE lets startListening start a new accept thread.
            setState(STATE_NONE);
        }
    }

    /**
     * Owns one accepted socket; its run adds the address, broadcasts the connection and keeps the
     * link alive.
     */
    private class ClientThread extends Thread {

        BluetoothSocket socket = null;

        /**
         * A null socket leaves the thread unstarted.
         */
        public ClientThread(BluetoothSocket socket) {
            if (socket != null) {
                this.socket = socket;
                start();
            }
        }

        /**
         * Removes the address and broadcasts CLIENT_DISCONNECTED; if reading the remote device
         * throws, the broadcast carries empty name and address.
         */
        public void disconnect() {
            String address = "";
            String name = "";
            try {
                name = socket.getRemoteDevice().getName();
                address = socket.getRemoteDevice().getAddress();
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (Exception e) {
            }
            if (connectedAddresses.contains(address)) {
                connectedAddresses.remove(address);
            }
            synchronized (broadcastIntent) {
                broadcastIntent.putExtra("ACTION", "CLIENT_DISCONNECTED");
                broadcastIntent.putExtra("DEVICE_NAME", name);
                broadcastIntent.putExtra("DEVICE_HW", address);
                context.sendBroadcast(new Intent(broadcastIntent));
            }
        }

        public void run() {

            // The duplicate check is repeated here because handleClient and this thread both read
            // the list. The check, the add and CONNECTED are one step under the state's lock, so
            // neither a second client nor the accept thread's NONE comes in between.
            boolean added = false;
            synchronized (BluetoothServerManager.this) {
                // A state of NONE means the accept thread has shut down, so the socket is not
                // kept.
                if (!connectedAddresses.contains(socket.getRemoteDevice().getAddress()) && state != STATE_NONE) {
                    connectedAddresses.add(socket.getRemoteDevice().getAddress());
                    setState(STATE_CONNECTED);
                    added = true;
                }
            }
            if (!added) {
                // A socket that is not kept is closed.
                try {
                    socket.close();
                } catch (Exception e) {
                }
            } else {
                synchronized (broadcastIntent) {
                    broadcastIntent.putExtra("ACTION", "CLIENT_CONNECTED");
                    broadcastIntent.putExtra("DEVICE_NAME", socket.getRemoteDevice().getName());
                    broadcastIntent.putExtra("DEVICE_HW", socket.getRemoteDevice().getAddress());
                    context.sendBroadcast(new Intent(broadcastIntent));
                }
                OutputStream out;
                // Keep-alive byte every 10 seconds until the write fails
                while (enabled && BluetoothServerManager.this.getState() != STATE_NONE) {
                    try {
                        out = socket.getOutputStream();
                        // Writes a single byte, the low eight bits of the int.
                        out.write(254);
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {

                        }
                    } catch (Exception ex) {
                        break;
                    }
                }
                disconnect();
            }
        }
    }

    /**
     * Values stored in state; CONNECTED is set by each new client while the accept thread keeps
     * listening.
     */
    private static final int STATE_NONE = 0;       // not listening
    private static final int STATE_LISTEN = 1;     // accept thread is starting
    private static final int STATE_LISTENING = 2;  // accept thread is listening for incoming connections
    private static final int STATE_CONNECTED = 5;  // a client is connected

    /**
     * Only closes the server socket; the accept thread then closes its clients and resets the
     * state itself.
     */
    public void stopAcceptThread() {
        if (acceptThread != null) {
            acceptThread.closeServerSocket();
        }
    }
}
