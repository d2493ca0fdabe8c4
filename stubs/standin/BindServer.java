/*
 * Stand-in for the room screen's binding socket server (ActivityRoom socket_ip:socket_port, 203.0.113.10:8484):
 * newline-terminated JSON in ({"opt":"bind","roomid":...} binds the connection to a live room; {"h":"h"} is a
 * heartbeat), base64-encoded JSON lines out: after each bind and each disconnect every connected client gets
 * {"opt":"broadroom","user":[{"roomid":...}...]} listing the rooms bound at that moment.
 * start() binds 127.0.0.1 on an ephemeral port and sets manxiang.socket.ip / manxiang.socket.port.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BindServer {

    private static BindServer instance;
    private final ServerSocket serverSocket;
    /** connected clients in connecting order -> bound room id (null until bound). */
    private static final Map<Socket, String> clients = new LinkedHashMap<>();

    public static synchronized BindServer start() {
        if (instance == null) {
            try {
                instance = new BindServer(new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("manxiang.socket.ip", "127.0.0.1");
        System.setProperty("manxiang.socket.port", String.valueOf(instance.serverSocket.getLocalPort()));
        return instance;
    }

    private BindServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = serverSocket.accept();
                    synchronized (clients) {
                        clients.put(socket, null);
                    }
                    Thread t = new Thread(() -> serve(socket), "BindServer-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "BindServer-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** The room ids bound at this moment, in binding order, without repeats. */
    public static List<String> boundRooms() {
        List<String> rooms = new ArrayList<>();
        synchronized (clients) {
            for (String roomid : clients.values()) {
                if (roomid != null && !rooms.contains(roomid)) rooms.add(roomid);
            }
        }
        return rooms;
    }

    private static void serve(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                JSONObject json;
                try {
                    json = new JSONObject(line);
                } catch (Exception e) {
                    continue;
                }
                if ("bind".equals(json.optString("opt"))) {
                    synchronized (clients) {
                        clients.put(socket, json.optString("roomid"));
                    }
                    broadroom();
                }
                // {"h":"h"} heartbeats need no answer
            }
        } catch (IOException e) {
            // connection gone
        }
        synchronized (clients) {
            clients.remove(socket);
        }
        try {
            socket.close();
        } catch (IOException e) {
            // closed already
        }
        broadroom();
    }

    private static void broadroom() {
        String json;
        try {
            JSONArray user = new JSONArray();
            for (String roomid : boundRooms()) {
                user.put(new JSONObject().put("roomid", roomid));
            }
            json = new JSONObject().put("opt", "broadroom").put("user", user).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        byte[] line = (Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)) + "\n")
                .getBytes(StandardCharsets.UTF_8);
        List<Socket> sockets;
        synchronized (clients) {
            sockets = new ArrayList<>(clients.keySet());
        }
        for (Socket s : sockets) {
            try {
                synchronized (s) {
                    OutputStream os = s.getOutputStream();
                    os.write(line);
                    os.flush();
                }
            } catch (IOException e) {
                // the reader thread of that client drops it
            }
        }
    }
}
