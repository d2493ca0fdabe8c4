/*
 * Wraps a WebRTC PeerConnection with its own handler thread, a registration with the signal client
 * and recovery logic, while a subclass supplies negotiation, republishing and stats. ICE callbacks
 * are mapped to ConnectionState. A change to DISCONNECTED posts an ICE restart, and a change to
 * FAILED clears the connection hash and posts a reconnect; both run on the handler thread and do
 * nothing while the signal client is down, until tryAutoReconnect schedules them again. The SDP
 * and signal helpers turn asynchronous callbacks into blocking calls through a CountDownLatch and
 * a Result holder. close() marks the object closed, stops stats, waits for closeTransportInternal
 * on the handler thread and then disposes.
 */
package com.qiniu.droid.rtc.peer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import com.qiniu.droid.rtc.error.RtcError;
import com.qiniu.droid.rtc.signal.SignalClient;
import com.qiniu.droid.rtc.signal.SignalListener;
import com.qiniu.droid.rtc.signal.SignalMethod;
import com.qiniu.droid.rtc.util.IdUtils;

public abstract class BasePeerConnection implements SignalListener, PeerConnection.Observer {

    /**
     * Handler on a looper thread created per instance and named label-sessionId; recovery, stats,
     * error delivery and close all run in order on it.
     */
    final Handler handler;
    final SignalClient signalClient;
    final ConnectionListener listener;
    final PeerConnectionFactory factory;
    PeerConnection peerConnection;
    private final String sessionId;
    private String label;
    private volatile boolean closed;
    /**
     * Hash for the current connection; null or empty means not established. It is cleared on
     * FAILED so that autoReconnect does not skip republishing.
     */
    private String connectionHash;
    private volatile boolean statsEnabled;
    private volatile int statsInterval;
    /**
     * Volatile because tryAutoReconnect reads it while ICE callbacks and createPeerConnection
     * write it.
     */
    private volatile ConnectionState connectionState;
    private StatsTask statsTask;
    /**
     * True only while restartIce is inside renegotiate. updateConnectionState then records state
     * changes but schedules no further restart or reconnect, so changes caused by the restart
     * itself do not queue new recovery.
     */
    private volatile boolean iceRestarting;

    /**
     * getSignalMethods is called from this constructor, so an override runs before the subclass
     * constructor body and must not depend on fields that body sets.
     */
    BasePeerConnection(String label, SignalClient signalClient, ConnectionListener listener, PeerConnectionFactory factory) {
        this.sessionId = String.valueOf(IdUtils.nextId());
        this.label = label;
        this.signalClient = signalClient;
        this.listener = listener;
        this.factory = factory;
        this.connectionHash = null;
        this.closed = false;
        this.statsEnabled = false;
        // Default period in milliseconds, the same value enableDefaultStats passes.
        this.statsInterval = 3000;
        this.statsTask = new StatsTask();
        HandlerThread handlerThread = new HandlerThread(label + "-" + this.sessionId);
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        this.connectionState = ConnectionState.NEW;
        this.iceRestarting = false;
        this.signalClient.register(this.getSignalMethods(), this);
    }

    /**
     * Offer and answer constraints: receive both audio and video, with DTLS-SRTP key agreement as
     * an optional constraint.
     */
    static MediaConstraints createMediaConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        return constraints;
    }

    protected abstract Set<SignalMethod> getSignalMethods();

    protected abstract RtcError createTransportInternal();

    protected abstract RtcError renegotiate();

    protected abstract void closeTransportInternal();

    protected abstract void republish();

    abstract void updateStats();

    /**
     * Meant for when signaling comes back: it repeats the choice updateConnectionState made,
     * because that attempt was skipped while signaling was down. Example: ICE went DISCONNECTED
     * during a signal outage and restartIce only logged; the state is still DISCONNECTED, so a
     * restart is posted now.
     */
    public void tryAutoReconnect() {
        Logging.d(this.label, "tryAutoReconnectAfterSignalRecover()");
        if (this.connectionState == ConnectionState.DISCONNECTED) {
            Logging.d(this.label, "tryAutoReconnectAfterSignalRecover, schedule restart ice");
            this.handler.post(RestartIceTask.create(this));
        } else if (this.connectionState == ConnectionState.FAILED) {
            Logging.d(this.label, "tryAutoReconnectAfterSignalRecover, schedule reconnect");
            // Without clearing the hash, autoReconnect would treat the connection as established
            // and skip republish.
            this.setConnectionHash(null);
            this.handler.post(ReconnectTask.create(this));
        } else {
            Logging.d(this.label, "skip transport recover in state: " + this.connectionState.name());
        }
    }

    private void setIceRestarting(boolean restarting) {
        this.iceRestarting = restarting;
    }

    /**
     * An ICE restart renegotiates an existing connection, so it needs a confirmed hash and a
     * connected signal client; otherwise it only logs. The flag is raised only around renegotiate,
     * and the RtcError that renegotiate returns is not examined.
     */
    @WorkerThread
    void restartIce() {
        Logging.d(this.label, "handlerRestartIce()");
        if (!this.isClosed()) {
            if (!this.hasConnectionHash()) {
                Logging.w(this.label, "skip auto restart ice. pc has disconnected.");
            } else if (!this.signalClient.isConnected()) {
                Logging.w(this.label, "skip auto restart ice. waiting for signal reconnected.");
            } else {
                this.setIceRestarting(true);
                this.renegotiate();
                this.setIceRestarting(false);
            }
        }
    }

    /**
     * Uses the opposite hash test to restartIce: republish runs only when the hash is empty, as
     * after FAILED; a hash that is present means a newer negotiation has already succeeded.
     */
    @WorkerThread
    void autoReconnect() {
        Logging.d(this.label, "handlerAutoReconnect()");
        if (!this.isClosed()) {
            if (this.hasConnectionHash()) {
                Logging.d(this.label, "sub-pc, hash already connected. skip republish");
            } else if (!this.signalClient.isConnected()) {
                Logging.w(this.label, "skip auto reconnect. waiting for signal reconnected.");
            } else {
                this.republish();
            }
        }
    }

    /**
     * Only the first call has any effect because the closed flag is checked. The caller blocks
     * until the transport is closed, then dispose quits the handler thread.
     */
    public void close() {
        Logging.d(this.label, "close()");
        if (!this.closed) {
            this.closed = true;
            if (this.statsEnabled) {
                this.disableStats();
            }

            // Closing the transport runs on the handler thread; this thread blocks until it
            // finishes so dispose does not quit the looper under it. Called on the handler thread
            // itself, it runs here, since a posted task could not run while this thread waits.
            final CountDownLatch latch = new CountDownLatch(1);
            if (Looper.myLooper() == this.handler.getLooper()) {
                completeClose(this, latch);
            } else {
                this.handler.post(CloseTask.create(this, latch));
            }

            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Reached even after an interrupt, so resources are released whether or not the close
            // completed.
            this.dispose();
        }
    }

    // Runs on the handler thread; close() waits on the latch until this is done.
    static void completeClose(BasePeerConnection connection, CountDownLatch latch) {
        connection.closeTransportInternal();
        latch.countDown();
    }

    public void enableDefaultStats() {
        this.enableStats(3000);
    }

    /**
     * An interval outside 1000..10000 ms, such as 500, is only logged; stats are still enabled
     * with the previous interval, which is 3000 by default.
     */
    public void enableStats(int interval) {
        Logging.d(this.label, "enableStats(), interval: " + interval);
        if (interval >= 1000 && interval <= 10000) {
            this.statsInterval = interval;
        } else {
            Logging.w(this.label, "Statistics period must be more than 1 second and less than 10 seconds.!");
        }

        this.statsEnabled = true;
        // A pending run is replaced, so enabling twice keeps one chain.
        this.handler.removeCallbacks(this.statsTask);
        // The first run happens at once, and StatsTask then reposts itself every statsInterval ms.
        this.handler.post(this.statsTask);
    }

    public void disableStats() {
        Logging.d(this.label, "disableStats()");
        this.statsEnabled = false;
        this.handler.removeCallbacks(this.statsTask);
    }

    /**
     * Unregistering comes first so that no further signal events reach this object. After the
     * looper quits, tasks still queued on the handler do not run.
     */
    protected void dispose() {
        this.signalClient.unregister(this);
        this.handler.getLooper().quit();
        if (this.peerConnection != null) {
            this.peerConnection.dispose();
        }

    }

    public String getSessionId() {
        return this.sessionId;
    }

    protected boolean isClosed() {
        return this.closed;
    }

    /**
     * Both null and "" count as no hash.
     */
    boolean hasConnectionHash() {
        return !TextUtils.isEmpty(this.connectionHash);
    }

    // The server confirmed the current pcid: the connection is negotiated and usable.
    boolean isEstablished() {
        return hasConnectionHash();
    }

    String getConnectionHash() {
        return this.connectionHash;
    }

    void setConnectionHash(String hash) {
        this.connectionHash = hash;
    }

    /**
     * Posts to the handler so that the listener is called on the handler thread. deliverError
     * checks closed again because close() may happen between the post and the run.
     */
    void reportError(RtcError error) {
        if (!this.isClosed()) {
            this.handler.post(ReportErrorTask.create(this, error));
        }
    }

    static void deliverError(BasePeerConnection connection, RtcError error) {
        if (connection.isClosed()) {
            return;
        }
        ConnectionListener listener = connection.listener;
        if (listener != null) {
            listener.onError(error);
        }
    }

    /**
     * Acts only on a real change, so a repeated state queues no duplicate task. Example: CONNECTED
     * then DISCONNECTED posts one restart, and a second DISCONNECTED is ignored.
     */
    private void updateConnectionState(ConnectionState state) {
        if (state != this.connectionState) {
            this.connectionState = state;
            if (!this.iceRestarting) {
                if (this.connectionState == ConnectionState.DISCONNECTED) {
                    Logging.d(this.label, "updateConnectionState, schedule restart ice");
                    this.handler.post(RestartIceTask.create(this));
                } else if (this.connectionState == ConnectionState.FAILED) {
                    Logging.d(this.label, "updateConnectionState, schedule reconnect");
                    this.setConnectionHash(null);
                    this.handler.post(ReconnectTask.create(this));
                }
            }
        }

    }

    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Logging.d(this.label, "SignalingState: " + signalingState);
    }

    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Logging.d(this.label, "onIceConnectionChange: " + iceConnectionState.name());
        // CONNECTED and COMPLETED both map to CONNECTED; NEW and any other state leave
        // connectionState as it is.
        switch (iceConnectionState) {
            case CHECKING:
                this.updateConnectionState(ConnectionState.CONNECTING);
                break;
            case CONNECTED:
            case COMPLETED:
                this.updateConnectionState(ConnectionState.CONNECTED);
                break;
            case FAILED:
                this.updateConnectionState(ConnectionState.FAILED);
                break;
            case DISCONNECTED:
                this.updateConnectionState(ConnectionState.DISCONNECTED);
                break;
            case CLOSED:
                this.updateConnectionState(ConnectionState.CLOSED);
        }

    }

    public void onIceConnectionReceivingChange(boolean receiving) {
        Logging.d(this.label, "IceConnectionReceiving changed to " + receiving);
    }

    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Logging.d(this.label, "IceGatheringState: " + iceGatheringState);
    }

    public void onIceCandidate(IceCandidate iceCandidate) {
    }

    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
    }

    public void onAddStream(MediaStream mediaStream) {
    }

    public void onRemoveStream(MediaStream mediaStream) {
    }

    public void onDataChannel(DataChannel dataChannel) {
    }

    public void onRenegotiationNeeded() {
    }

    /**
     * Disposes any previous connection and resets the state to NEW directly, without going through
     * updateConnectionState, so no recovery is scheduled and the first ICE change from the new
     * connection counts as a transition. Returns false when the factory returns null.
     */
    @WorkerThread
    boolean createPeerConnection() {
        Logging.d(this.label, "createPeerConnection()");
        if (this.peerConnection != null) {
            Logging.d(this.label, "dispose the pre one");
            this.peerConnection.dispose();
        }

        this.connectionState = ConnectionState.NEW;

        // Empty ICE server list; TCP candidates are disabled, all media is bundled on one
        // transport with RTCP muxed, and the certificate uses ECDSA.
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(new ArrayList<>());
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        this.peerConnection = this.factory.createPeerConnection(rtcConfig, this);
        return this.peerConnection != null;
    }

    /**
     * Blocks for at most 6000 ms. The return value of await is ignored, so a timeout is detected
     * only because both fields are still null, and it is then reported as error 20102.
     */
    Result<JSONObject> requestSignal(SignalMethod method, JSONObject args) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        Result<JSONObject> signalResult = new Result<>();
        this.signalClient.request(method, args, ResultCallback.create(signalResult, latch));
        latch.await(6000L, TimeUnit.MILLISECONDS);
        if (signalResult.value == null && signalResult.error == null) {
            signalResult.error = new RtcError(20102, "signal: " + method.getName() + " timeout");
        }

        return signalResult;
    }

    // A zero error code means success: the response becomes the value, otherwise the error is kept.
    static void completeSignalRequest(Result<JSONObject> result, CountDownLatch latch, SignalMethod method,
            RtcError error, JSONObject response) {
        // error must not be null, since its code is read directly.
        if (error.getCode() == 0) {
            result.value = response;
        } else {
            result.error = error;
        }
        latch.countDown();
    }

    /**
     * Blocks with no timeout until create succeeds or fails; the set callbacks are unused here.
     * SDP failures become error 20300.
     */
    Result<SessionDescription> createOffer(MediaConstraints constraints) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        final Result<SessionDescription> result = new Result<>();
        this.peerConnection.createOffer(new SdpObserver() {
            public void onCreateSuccess(SessionDescription description) {
                result.value = description;
                latch.countDown();
            }

            public void onSetSuccess() {
            }

            public void onCreateFailure(String error) {
                result.error = new RtcError(20300, error);
                latch.countDown();
            }

            public void onSetFailure(String s) {
            }
        }, constraints);
        latch.await();
        return result;
    }

    @WorkerThread
    Result<SessionDescription> createAnswer(MediaConstraints constraints) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        final Result<SessionDescription> result = new Result<>();
        this.peerConnection.createAnswer(new SdpObserver() {
            public void onCreateSuccess(SessionDescription description) {
                result.value = description;
                latch.countDown();
            }

            public void onSetSuccess() {
            }

            public void onCreateFailure(String error) {
                result.error = new RtcError(20300, error);
                latch.countDown();
            }

            public void onSetFailure(String s) {
            }
        }, constraints);
        latch.await();
        return result;
    }

    @WorkerThread
    Result<Boolean> setLocalDescription(SessionDescription sdp) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        final Result<Boolean> result = new Result<>();
        this.peerConnection.setLocalDescription(new SdpObserver() {
            public void onCreateSuccess(SessionDescription description) {
            }

            public void onSetSuccess() {
                result.value = true;
                latch.countDown();
            }

            public void onCreateFailure(String s) {
            }

            public void onSetFailure(String error) {
                result.error = new RtcError(20300, error);
                latch.countDown();
            }
        }, sdp);
        latch.await();
        return result;
    }

    @WorkerThread
    Result<Boolean> setRemoteDescription(SessionDescription sdp) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        final Result<Boolean> result = new Result<>();
        this.peerConnection.setRemoteDescription(new SdpObserver() {
            public void onCreateSuccess(SessionDescription description) {
            }

            public void onSetSuccess() {
                result.value = true;
                latch.countDown();
            }

            public void onCreateFailure(String s) {
            }

            public void onSetFailure(String error) {
                result.error = new RtcError(20300, error);
                latch.countDown();
            }
        }, sdp);
        latch.await();
        return result;
    }

    /**
     * Holder filled by a callback thread and read after the latch opens. isFailed needs a non-null
     * error with a non-zero code, so an error with code 0 counts as success.
     */
    static class Result<T> {
        T value;
        RtcError error;

        boolean isFailed() {
            return this.error != null && this.error.getCode() != 0;
        }
    }

    enum ConnectionState {
        NEW,
        CONNECTING,
        CONNECTED,
        FAILED,
        DISCONNECTED,
        CLOSED
    }

    /**
     * Self-rescheduling poll: each run updates stats and posts itself again after statsInterval.
     * The chain stops once the connection is closed or stats are disabled, and disableStats also
     * removes any pending post.
     */
    private class StatsTask implements Runnable {
        public void run() {
            if (!BasePeerConnection.this.isClosed()) {
                if (!BasePeerConnection.this.statsEnabled) {
                    return;
                }

                BasePeerConnection.this.updateStats();
                BasePeerConnection.this.handler.postDelayed(this, BasePeerConnection.this.statsInterval);
            }

        }
    }
}
