/*
 * Keeps one line-based JSON connection and matches replies to requests by a counter id. connect
 * runs on the caller's thread, opens the socket and starts a daemon reader thread bound to that
 * socket. The reader parses each line and either completes a pending request or fans the event out
 * to registered listeners. Each request gets a timeout on a single daemon timer thread, which also
 * runs the delayed reconnect of close(false); whichever of reply or timeout removes the pending
 * entry first calls the listener. Socket setup and teardown lock the client, while writes lock
 * only the output stream.
 */
package com.qiniu.droid.rtc.signal;

import com.qiniu.droid.rtc.error.RtcError;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.webrtc.Logging;

/**
 * Signalling client: one TCP connection to the signalling server (setting {@code qnrtc.signal},
 * host:port, default 127.0.0.1:7400), UTF-8, one JSON object per line.
 * <ul>
 * <li>request (request/sendRequest): {"id":n,"method":"&lt;wire name&gt;","data":{...}}; send (no reply) has no id.</li>
 * <li>reply: {"id":n,"code":0,"error":"","data":{...}}: handed to the request's SignalErrorListener as
 * onSignalError(method, new RtcError(code, error), data); no reply within the timeout gives code 20102.</li>
 * <li>event: {"method":"&lt;wire name&gt;","data":{...}}: handed, on the reader thread, to every SignalListener
 * registered (register) for that method.</li>
 * <li>connect(token) opens the connection and tells the state listener; disconnect() sends "disconnect"
 * and closes; close(false) drops the connection and connects again after 1 s, close(true) closes for good.</li>
 * </ul>
 */
public class SignalClient {
    private static final String TAG = "SignalClient";

    /**
     * Told when the connection comes up (true) or goes down (false).
     */
    public interface StateListener {
        void onConnectionChanged(boolean connected);
    }

    /**
     * Maps each listener to the methods it wants; concurrent so the reader thread can iterate
     * while other threads register.
     */
    private final Map<SignalListener, Set<SignalMethod>> listeners = new ConcurrentHashMap<>();
    /**
     * Removing an entry from this map is what decides whether the reply or the timeout gets to
     * call the listener.
     */
    private final Map<Integer, Pending> pendings = new ConcurrentHashMap<>();
    /**
     * Never reset across reconnects, so ids keep rising for the client's whole life.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);
    /**
     * One thread serves both request timeouts and reconnect attempts, so a slow timeout listener
     * delays a reconnect.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "SignalTimer");
        thread.setDaemon(true);
        return thread;
    });
    private volatile StateListener stateListener;
    private volatile Socket socket;
    private volatile OutputStream out;
    private volatile boolean connected;
    /**
     * Last token given to connect; close(false) reconnects with it, and while it is null no
     * reconnect is scheduled.
     */
    private String token;

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    public synchronized void connect(String token) {
        this.token = token;
        // Nulling the old socket first makes the old reader's identity check fail, so it exits
        // without reporting a loss.
        closeSocket();
        String address = System.getProperty("qnrtc.signal", "127.0.0.1:7400");
        int colon = address.lastIndexOf(':');
        try {
            Socket s = new Socket();
            // Blocks the caller for up to 5000 ms while holding the client lock.
            s.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 5000);
            socket = s;
            out = s.getOutputStream();
            connected = true;
        } catch (Exception e) {
            Logging.e(TAG, "connect " + address + " failed: " + e);
            // A failed connect schedules no retry; only close(false) reconnects.
            notifyState(false);
            return;
        }
        // Captured so the reader can later tell whether its socket is still the current one.
        final Socket readSocket = socket;
        Thread reader = new Thread(() -> readLoop(readSocket), "SignalReader");
        reader.setDaemon(true);
        reader.start();
        Logging.d(TAG, "connected to " + address);
        // Called inside the synchronized connect, so the listener runs with the client lock held.
        notifyState(true);
    }

    public void disconnect() {
        // Sent before closing so the server can see it; when already disconnected, write drops it
        // without error.
        send(SignalMethod.DISCONNECT, new JSONObject());
        close(true);
    }

    public void close(boolean release) {
        Logging.d(TAG, "close(" + release + ")");
        synchronized (this) {
            closeSocket();
        }
        // The reconnect runs once, 1000 ms later, and a failed reconnect does not schedule
        // another.
        if (!release && token != null) {
            final String lastToken = token;
            timer.schedule(() -> connect(lastToken), 1000, TimeUnit.MILLISECONDS);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void register(Set<SignalMethod> methods, SignalListener listener) {
        // Replaces any earlier set for the same listener instead of merging.
        listeners.put(listener, methods);
    }

    public void unregister(SignalListener listener) {
        listeners.remove(listener);
    }

    public void send(SignalMethod method, JSONObject data) {
        JSONObject message = new JSONObject();
        try {
            message.put("method", method.getName());
            message.put("data", data == null ? new JSONObject() : data);
        } catch (Exception e) {
            return;
        }
        write(message);
    }

    public void request(SignalMethod method, JSONObject data, SignalErrorListener listener) {
        // Default reply timeout of 6000 ms.
        sendRequest(method, data, listener, 6000);
    }

    public void sendRequest(SignalMethod method, JSONObject data, SignalErrorListener listener, long timeoutMs) {
        final int id = nextId.getAndIncrement();
        final Pending pending = new Pending(method, listener);
        // Registered before the message is written, so a fast reply finds it.
        pendings.put(id, pending);
        pending.timeout = timer.schedule(() -> {
            // If the reply already removed the entry, this does nothing; a request dropped while
            // disconnected still ends here with 20102 after timeoutMs.
            if (pendings.remove(id) != null) {
                listener.onSignalError(method, new RtcError(20102, "signal: " + method.getName() + " timeout"), new JSONObject());
            }
        }, timeoutMs, TimeUnit.MILLISECONDS);
        JSONObject message = new JSONObject();
        try {
            message.put("id", id);
            message.put("method", method.getName());
            message.put("data", data == null ? new JSONObject() : data);
        } catch (Exception e) {
            // The pending entry stays, so the caller still gets the timeout error.
            return;
        }
        write(message);
    }

    private void write(JSONObject message) {
        // Read once, so a concurrent closeSocket nulling the field cannot break the write halfway.
        OutputStream stream = out;
        if (!connected || stream == null) {
            Logging.w(TAG, "not connected, drop " + message.optString("method"));
            return;
        }
        try {
            // Locking the stream keeps lines from different threads from interleaving.
            synchronized (stream) {
                stream.write((message.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                stream.flush();
            }
        } catch (Exception e) {
            // Only logged; a broken connection is noticed when the reader ends.
            Logging.e(TAG, "write failed: " + e);
        }
    }

    private void readLoop(Socket readSocket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(readSocket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    // A malformed line throws here, ending the loop and tearing down the whole
                    // connection.
                    dispatch(new JSONObject(line));
                }
            }
        } catch (Exception e) {
            Logging.d(TAG, "read ended: " + e);
        }
        boolean lost = false;
        synchronized (this) {
            // Only the reader of the current socket tears it down and reports the loss; readers of
            // replaced sockets exit quietly.
            if (socket == readSocket) {
                closeSocket();
                lost = true;
            }
        }
        if (lost) {
            // Reported outside the lock and without a reconnect; the state listener must call
            // close(false) or connect.
            notifyState(false);
        }
    }

    private void dispatch(JSONObject message) {
        JSONObject data = message.optJSONObject("data");
        if (data == null) {
            data = new JSONObject();
        }
        // Any message carrying an id counts as a reply; an unknown id, or one whose request
        // already timed out, is ignored.
        if (message.has("id")) {
            Pending pending = pendings.remove(message.optInt("id"));
            if (pending != null) {
                // cancel(false) lets a timeout already running finish, but it will find the entry
                // gone, so the listener is not called twice.
                pending.timeout.cancel(false);
                // A missing code reads as 0, i.e. success, and a missing error reads as an empty
                // string.
                pending.listener.onSignalError(pending.method, new RtcError(message.optInt("code"), message.optString("error")), data);
            }
            return;
        }
        SignalMethod method = SignalMethod.fromName(message.optString("method"));
        if (method == null) {
            Logging.w(TAG, "unknown event " + message.optString("method"));
            return;
        }
        // Listeners run one after another on the reader thread, so a slow one holds back every
        // later message.
        for (Map.Entry<SignalListener, Set<SignalMethod>> entry : listeners.entrySet()) {
            if (entry.getValue().contains(method)) {
                entry.getKey().onSignalEvent(method, data);
            }
        }
    }

    private void closeSocket() {
        // Cleared first so that concurrent writes stop using the stream.
        connected = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                // already closed
            }
        }
        socket = null;
        out = null;
    }

    private void notifyState(boolean isConnected) {
        StateListener listener = stateListener;
        if (listener != null) {
            listener.onConnectionChanged(isConnected);
        }
    }

    private static class Pending {
        final SignalMethod method;
        final SignalErrorListener listener;
        /**
         * Assigned after the entry is stored, once the timer task is scheduled.
         */
        ScheduledFuture<?> timeout;

        Pending(SignalMethod method, SignalErrorListener listener) {
            this.method = method;
            this.listener = listener;
        }
    }
}
