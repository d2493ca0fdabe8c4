/*
 * Wraps the room endpoints as form-encoded POSTs that share roomParams and post, and adds a plain
 * GET helper. Each call opens a fresh connection and blocks until the reply arrives, so callers
 * must run it off the main thread. Failures never throw to the caller; a non-200 status or an I/O
 * error becomes "" or null, depending on the method.
 */
package com.example.jpushdemo;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 连麦房间的应用服务器接口：房间检查、房间 token、房间用户列表，以及普通 GET 请求
 */
public class QNAppServer {

    /**
     * Created eagerly when the class loads; the class holds no other state.
     */
    private static QNAppServer instance = new QNAppServer();

    public static QNAppServer getInstance() {
        return instance;
    }

    //房间是否存在、密码是否正确，返回服务器的 json，没有应答时返回 ""
    public String checkRoomExist(String registerid, String token, String roomname, String password) {
        try {
            // The password is appended after the three shared fields registerid, token and
            // roomname.
            String params = roomParams(registerid, token, roomname) + "&password=" + URLEncoder.encode(password, "UTF-8");
            String text = post(GlobalData.url_checkRoomExist, params);
            // A non-200 reply (null from post) and an IOException both end as "".
            return text == null ? "" : text;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    //获取进入房间的 token，失败返回 null
    public String requestRoomToken(String registerid, String token, String roomname) {
        try {
            String text = post(GlobalData.url_roomToken, roomParams(registerid, token, roomname));
            // post appends "\n" to every line, so trim is what turns a reply of "abc\n" into the
            // bare token "abc". This method alone reports failure as null instead of "".
            return text == null ? null : text.trim();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    //房间里的用户列表 json
    public String getRoomListUser(String registerid, String token, String roomname) {
        try {
            String text = post(GlobalData.url_roomUsers, roomParams(registerid, token, roomname));
            return text == null ? "" : text;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    //GET 请求，返回内容
    public String getHttpResponse(String url) {
        // Starts as "", which is also the result for a non-200 status or an I/O error.
        String resultString = "";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    resultString += line + "\n";
                }
                reader.close();
            }
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d("tff", "QNAppServer getHttpResponse url == " + url + " / result == " + resultString);
        return resultString;
    }

    /**
     * Declares IOException because URLEncoder.encode with a charset name throws
     * UnsupportedEncodingException, which is a subclass of IOException.
     */
    private String roomParams(String registerid, String token, String roomname) throws IOException {
        return "registerid=" + URLEncoder.encode(registerid, "UTF-8")
                + "&token=" + URLEncoder.encode(token, "UTF-8")
                + "&roomname=" + URLEncoder.encode(roomname, "UTF-8");
    }

    private String post(String path, String params) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("Content-Length", params.length() + "");
        connection.setDoOutput(true);
        connection.getOutputStream().write(params.getBytes());
        int responseCode = connection.getResponseCode();
        Log.d("tff", "QNAppServer post " + path + " responseCode == " + responseCode);
        // Returns null for any non-200 status instead of throwing, so callers can tell a refusal
        // apart from an I/O failure.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            return null;
        }
        StringBuffer response = new StringBuffer();
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null) {
            // Every line, including the last, gets a trailing "\n", so a non-empty body always
            // ends with a newline.
            response.append(line + "\n");
        }
        reader.close();
        connection.disconnect();
        return response.toString();
    }
}
