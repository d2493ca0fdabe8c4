/*
 * Stand-in for the RTC service's room token scheme (shared by the app server stand-in, which issues
 * tokens, and the signalling server stand-in, which checks them):
 * <appKey>:<base64url(HMAC-SHA1(secret, payload))>:<payload>, payload = base64url of
 * {"appId","roomName","userId","expireAt","permission"}, base64url without padding.
 */
package standin;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RoomTokens {
    public static final String APP_KEY = "manxiang-ak";
    public static final String SECRET = "manxiang-sk";

    public static String sign(String appId, String roomName, String userId, long expireAt, String permission) {
        try {
            JSONObject json = new JSONObject();
            json.put("appId", appId);
            json.put("roomName", roomName);
            json.put("userId", userId);
            json.put("expireAt", expireAt);
            json.put("permission", permission);
            String payload = base64(json.toString().getBytes(StandardCharsets.UTF_8));
            return APP_KEY + ":" + signature(payload) + ":" + payload;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The token's JSON when the key and signature match and it has not expired, else null. */
    public static JSONObject verify(String token) {
        try {
            String[] parts = token == null ? new String[0] : token.split(":");
            if (parts.length != 3 || !APP_KEY.equals(parts[0]) || !signature(parts[2]).equals(parts[1])) {
                return null;
            }
            JSONObject json = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8));
            return json.optLong("expireAt") * 1000 > System.currentTimeMillis() ? json : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String signature(String payload) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return base64(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
    }

    private static String base64(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
}
