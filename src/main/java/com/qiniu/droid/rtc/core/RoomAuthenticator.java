/*
 * Produces the capability SDP by creating a peer connection with no ICE servers and asking it for
 * a receive-only offer. The connection is disposed as soon as the offer succeeds or fails. Results
 * reach the AuthListener from the SdpObserver callback. destroy only silences later callbacks and
 * does not cancel an offer already in flight.
 */
package com.qiniu.droid.rtc.core;

import android.support.annotation.NonNull;

import com.qiniu.droid.rtc.error.RtcError;

import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.util.ArrayList;

/**
 * Makes the local capability SDP sent with auth: an offer to receive audio and video from a
 * throw-away peer connection, listing the codecs this engine handles.
 */
public class RoomAuthenticator {
    private static final String TAG = "RoomAuthenticator";

    public interface AuthListener {
        void onSdpCreated(@NonNull SessionDescription sdp);

        void onSdpError(@NonNull RtcError error);
    }

    private final AuthListener listener;
    private final PeerConnectionFactory factory;
    /**
     * volatile because destroy may run on a different thread than the SDP callback that reads the
     * flag.
     */
    private volatile boolean destroyed;

    public RoomAuthenticator(AuthListener listener, PeerConnectionFactory factory) {
        this.listener = listener;
        this.factory = factory;
    }

    public void getLocalSdp() {
        Logging.d(TAG, "getLocalSdp()");
        if (destroyed) {
            return;
        }
        final PeerConnection pc = factory.createPeerConnection(
                new PeerConnection.RTCConfiguration(new ArrayList<>()), new PeerConnection.Observer() {
                });
        // A null connection is reported at once, on the caller's thread, with code 20300, the same
        // code an offer failure gets.
        if (pc == null) {
            listener.onSdpError(new RtcError(20300, "fail to create peerConnection"));
            return;
        }
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        pc.createOffer(new SdpObserver() {
            public void onCreateSuccess(SessionDescription description) {
                // Disposed before the listener runs, so the connection never outlives its offer;
                // the description itself is still delivered.
                pc.dispose();
                if (!destroyed) {
                    listener.onSdpCreated(description);
                }
            }

            public void onSetSuccess() {
            }

            public void onCreateFailure(String error) {
                pc.dispose();
                if (!destroyed) {
                    listener.onSdpError(new RtcError(20300, error));
                }
            }

            public void onSetFailure(String error) {
            }
        }, constraints);
    }

    /**
     * Irreversible: after this, getLocalSdp returns early and any offer still pending completes
     * without telling the listener.
     */
    public void destroy() {
        destroyed = true;
    }
}
