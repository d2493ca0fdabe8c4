/*
 * Stand-in hosts: brings up, on loopback, every server the app talks to that can't be had here
 * (app server, live-room service, binding socket server, RTC signalling server) and points the
 * settings (JVM system properties) at them. Tests and the start call it before any app class loads.
 */
package standin;

public class Hosts {

    public static synchronized void startAll() {
        AppServer.start();
        LiveRoomServer.start();
        BindServer.start();
        SignalServer.start();
    }
}
