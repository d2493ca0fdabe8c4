/*
 * Stand-in for the live-room service the room screen asks by host name (fx.service.kugou.com):
 * "VServices/RoomService.RoomService.roomInfo/<roomid>" (the room's nickName, userLogo, starIcon) and
 * "fx-rank-service/web/rank/getCurrentRank.json?roomId=" (the fans ranking: nickName, total, userLogo, richLevel),
 * answered from the public static data below, with the images they name served by this server itself.
 * It is reached as an HTTP proxy: start() binds 127.0.0.1 on an ephemeral port and sets http.proxyHost /
 * http.proxyPort to it (http.nonProxyHosts keeps its default, so loopback calls still go direct).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LiveRoomServer {

    // ================================================================ seed data (tests may read and change it)

    public static class Room {
        public String nickName;
        public int starLevel;

        public Room(String nickName, int starLevel) {
            this.nickName = nickName;
            this.starLevel = starLevel;
        }
    }

    public static class Fan {
        public String nickName;
        public int total;        // 星币
        public int richLevel;    // 1..32

        public Fan(String nickName, int total, int richLevel) {
            this.nickName = nickName;
            this.total = total;
            this.richLevel = richLevel;
        }
    }

    /** roomid -> room (the app users' own rooms 1001..1003 and the mic-link rooms 8001, 8002). */
    public static final Map<String, Room> ROOMS = new LinkedHashMap<>();
    /** roomid -> fans (ranked by total when answered). */
    public static final Map<String, List<Fan>> FANS = new LinkedHashMap<>();

    static {
        ROOMS.put("1001", new Room("小象主播", 5));
        ROOMS.put("1002", new Room("大象主播", 12));
        ROOMS.put("1003", new Room("象群会长", 20));
        ROOMS.put("8001", new Room("连麦一号厅", 8));
        ROOMS.put("8002", new Room("连麦二号厅", 3));

        List<Fan> fans = new ArrayList<>();
        fans.add(new Fan("土豪甲", 1234567, 12));
        fans.add(new Fan("土豪乙", 88888, 5));
        fans.add(new Fan("土豪丙", 6666, 1));
        FANS.put("8001", fans);
        fans = new ArrayList<>();
        fans.add(new Fan("粉丝一", 520, 2));
        FANS.put("8002", fans);
    }

    // ================================================================ server

    private static LiveRoomServer instance;
    /** Base URL of this server for direct (loopback) requests, with trailing slash. */
    public static String base;
    private final HttpServer server;

    public static synchronized LiveRoomServer start() {
        if (instance == null) {
            try {
                instance = new LiveRoomServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            base = "http://127.0.0.1:" + instance.server.getAddress().getPort() + "/";
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(instance.server.getAddress().getPort()));
        return instance;
    }

    private LiveRoomServer() throws IOException {
        server = AppServer.listen("LiveRoomServer", this::handle);
    }

    private static final String ROOM_INFO = "/VServices/RoomService.RoomService.roomInfo/";

    private void handle(HttpExchange ex) throws IOException {
        try {
            // proxy-style requests carry the absolute URI; the path is the same either way
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = AppServer.params(ex);
            if (path.startsWith("/images/") && path.endsWith(".png")) {
                AppServer.send(ex, 200, "image/png", AppServer.png(48, 48, path.hashCode() & 0xffffff));
            } else if (path.startsWith(ROOM_INFO)) {
                String roomid = path.substring(ROOM_INFO.length());
                JSONObject json;
                synchronized (LiveRoomServer.class) {
                    Room room = ROOMS.get(roomid);
                    json = room == null
                            ? new JSONObject().put("status", 0).put("errorcode", 100035).put("data", JSONObject.NULL)
                            : new JSONObject().put("status", 1).put("data", new JSONObject()
                            .put("roomId", roomid)
                            .put("nickName", room.nickName)
                            .put("userLogo", base + "images/logo_" + roomid + ".png")
                            .put("starIcon", base + "images/star_" + room.starLevel + ".png")
                            .put("starLevel", room.starLevel));
                }
                AppServer.send(ex, 200, "application/json; charset=utf-8", AppServer.bytes(json.toString()));
            } else if (path.endsWith("/getCurrentRank.json")) {
                JSONArray data = new JSONArray();
                synchronized (LiveRoomServer.class) {
                    List<Fan> fans = new ArrayList<>(FANS.getOrDefault(p.getOrDefault("roomId", ""), new ArrayList<>()));
                    fans.sort((a, b) -> Integer.compare(b.total, a.total));
                    int i = 0;
                    for (Fan f : fans) {
                        data.put(new JSONObject().put("nickName", f.nickName).put("total", f.total)
                                .put("userLogo", base + "images/fan_" + (++i) + "_" + f.richLevel + ".png")
                                .put("richLevel", f.richLevel));
                    }
                }
                AppServer.send(ex, 200, "application/json; charset=utf-8",
                        AppServer.bytes(new JSONObject().put("status", 1).put("data", data).toString()));
            } else {
                AppServer.send(ex, 404, "text/plain", AppServer.bytes("not found"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppServer.send(ex, 500, "text/plain", AppServer.bytes(String.valueOf(e)));
        }
    }
}
