/*
 * Runs a voice room screen that joins a Qiniu RTC room with a single local audio track and shows
 * two panels: a six-slot member grid and a five-slot ranking list. Panel contents are kept in
 * parallel arrays holding text, drawable ids or downloaded Bitmaps. Background threads fill these
 * arrays from HTTP JSON responses, then updateUI rebuilds both adapters on the UI thread. A socket
 * thread sends queued messages and heartbeats, reads Base64 lines and passes the decoded JSON to
 * opt_update_ui, while RTC join and leave callbacks refresh members through update_all_ui.
 * onCreate must init the socket, UI, engine and local track in that order, before onStart calls
 * joinRoom.
 */
package com.example.jpushdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.ManXiangAppStore.R;
import com.qiniu.droid.rtc.QNRTCEngine;
import com.qiniu.droid.rtc.QNRTCEngineEventListener;
import com.qiniu.droid.rtc.QNRoomState;
import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNTrackInfo;
import com.qiniu.droid.rtc.model.QNAudioDevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 房间界面
 */
public class ActivityRoom extends Activity implements QNRTCEngineEventListener {

    /**
     * Intent extra keys read in onCreate. The user id extra must be present, because onCreate
     * calls equals on it without a null check.
     */
    public static final String EXTRA_ROOM_TOKEN = "ROOM_TOKEN";
    public static final String EXTRA_USER_ID = "USER_ID";
    public static final String EXTRA_ROOM_ID = "ROOM_ID";
    /**
     * Each entry is checked after the permission request in onCreate, and the activity finishes
     * with RESULT_CANCELED if any one of them is not granted at that moment.
     */
    private static final String[] MANDATORY_PERMISSIONS = {
            "android.permission.MODIFY_AUDIO_SETTINGS",
            "android.permission.RECORD_AUDIO",
            "android.permission.INTERNET",
    };
    private String mRoomToken;
    private String mUserId;
    private String mRoomId;
    private QNRTCEngine mEngine;
    private ImageButton mToggleMicButton;
    private ImageButton mToggleSpeakerButton;
    private ImageButton mDisconnectButton;
    private Chronometer mTimer;
    private boolean mMicEnabled = true;
    private boolean mBeautyEnabled = false;
    private boolean mVideoEnabled = true;
    private boolean mSpeakerEnabled = true;
    /**
     * Set by reportError the first time it runs and never cleared, so only the first serious RTC
     * error shows a dialog.
     */
    private boolean mIsError = false;
    private boolean mIsAdmin = false;
    /**
     * Becomes true once the room reaches CONNECTED; the shown code never reads it.
     */
    private boolean mIsJoinedRoom = false;
    private List<QNTrackInfo> mLocalTrackList;
    private QNTrackInfo mLocalAudioTrack;
    private Toast mLogToast;

    private GridView gridview_user;
    private ListView list_view_fans;

    /**
     * One-slot outbox shared through a static field. socketSendData overwrites it, and the socket
     * thread takes and clears it in getSocketSendData. A second message queued before the loop's
     * next pass, up to about 100 ms later, replaces the first.
     */
    private static String socket_send_data = null;
    private Socket socket;
    /**
     * The host and port come from system properties when set, otherwise from the defaults given
     * here.
     */
    private String socket_ip = System.getProperty("manxiang.socket.ip", "203.0.113.10");
    private int socket_port = Integer.getInteger("manxiang.socket.port", 8484);

    BufferedReader br;
    InputStreamReader isr;
    InputStream inputStream;
    OutputStream outputStream;
    String response;

    /**
     * Six parallel slots for the member grid, one per grid cell. The image arrays are typed Object
     * so each slot can hold either an Integer drawable id or a downloaded Bitmap, and the
     * ViewBinder in updateUI handles both.
     */
    final String[] user_text_name = {"无", "无", "无", "无", "无", "无"};
    final Object[] user_image_icon = {R.drawable.room_icon, R.drawable.room_icon, R.drawable.room_icon,
            R.drawable.room_icon, R.drawable.room_icon, R.drawable.room_icon};
    final Object[] user_image_starlevel = {R.drawable.room_starlevel_0, R.drawable.room_starlevel_0, R.drawable.room_starlevel_0,
            R.drawable.room_starlevel_0, R.drawable.room_starlevel_0, R.drawable.room_starlevel_0};

    /**
     * Five parallel slots for the ranking list. fans_image_no holds fixed rank badges 1 to 5; the
     * other arrays are overwritten by update_fans_data.
     */
    final String[] fans_textview_name = {"无", "无", "无", "无", "无"};
    int[] fans_image_no = {R.drawable.room_no_1, R.drawable.room_no_2, R.drawable.room_no_3,
            R.drawable.room_no_4, R.drawable.room_no_5};
    final String[] fans_textview_money = {"0 星币", "0 星币", "0 星币", "0 星币", "0 星币"};
    final Object[] fans_image_icon = {R.drawable.room_icon, R.drawable.room_icon, R.drawable.room_icon,
            R.drawable.room_icon, R.drawable.room_icon};
    final Object[] fans_image_richlevel = {R.drawable.room_richlevel_0, R.drawable.room_richlevel_0, R.drawable.room_richlevel_0,
            R.drawable.room_richlevel_0, R.drawable.room_richlevel_0,};

    /**
     * Set in onDestroy. The socket loop checks it on every pass, so the thread stops within about
     * one 100 ms sleep and then closes the socket.
     */
    private boolean exit_socket = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room);

        Intent intent = getIntent();
        mRoomToken = intent.getStringExtra(EXTRA_ROOM_TOKEN);
        mUserId = intent.getStringExtra(EXTRA_USER_ID);
        mRoomId = intent.getStringExtra(EXTRA_ROOM_ID);
        // The admin flag comes only from comparing the user id with a fixed string; no other check
        // is made here.
        mIsAdmin = mUserId.equals("test_admin");
        Log.d("tff", "onCreate: mRoomToken received = " + (mRoomToken != null));
        Log.d("tff", "onCreate: mUserId = " + mUserId);
        Log.d("tff", "onCreate: mRoomId = " + mRoomId);
        Log.d("tff", "onCreate: mIsAdmin = " + mIsAdmin);

        // Asks for the same three permissions listed in MANDATORY_PERMISSIONS. The loop below
        // checks the result right away, so a permission still pending at this point counts as not
        // granted.
        RxPermissionsTool.with(this)
                .addPermission("android.permission.MODIFY_AUDIO_SETTINGS")
                .addPermission("android.permission.RECORD_AUDIO")
                .addPermission("android.permission.INTERNET")
                .initPermission();

        for (String permission : MANDATORY_PERMISSIONS) {
            if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permission " + permission + " is not granted", Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        }

        // The socket thread starts first so the bind message queued at the end of onCreate is
        // picked up by its loop. initQNRTCEngine must come before initLocalTrackInfoList, because
        // the track builder is taken from mEngine.
        initSocketClient();
        initUI();
        initQNRTCEngine();
        initLocalTrackInfoList();

        //给服务器发送绑定主房间号的消息
        String send_data = "{\"opt\":\"bind\",\"roomid\":\"" + GlobalData.fanxin_roomid + "\"}";
        // Only queues the message. It reaches the server when the socket thread's loop next runs,
        // after the connection succeeds.
        socketSendData(send_data);

    }

    /**
     * Replaces any message that has not yet been sent; it does not append.
     */
    private void socketSendData(String data) {
        socket_send_data = data;
    }

    /**
     * Read-and-clear, so each queued message is written at most once. It returns null when nothing
     * is pending.
     */
    private String getSocketSendData() {
        String data = socket_send_data;
        socket_send_data = null;
        return data;
    }

    private void initSocketClient() {
        Log.d("tff", " ActivityRoom  initSocketClient ");

        // A single background thread owns the socket: it connects, then polls about every 100 ms
        // to send a heartbeat, send a queued message and read one reply line. An IOException ends
        // the loop for good, and the shown code never reconnects.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket = new Socket(socket_ip, socket_port);
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    isr = new InputStreamReader(inputStream);
                    br = new BufferedReader(isr);
                    Log.d("tff", " ActivityRoom  initSocketClient socket = " + socket);
                    int numcount = 0;
                    String str;
                    // numcount is tested at values 0 through 100, which are 101 passes, and the
                    // heartbeat goes out on the next pass at 101. So the heartbeat is sent once
                    // every 102 passes, about 10.2 seconds given the 100 ms sleep.
                    while (!exit_socket) {
                        // 约每 100 次循环发送一次心跳
                        if (numcount > 100) {
                            numcount = 0;
                            str = "{\"h\":\"h\"}";
                            Log.d("tff", " ActivityRoom  initSocketClient heart_str = " + str);
                            // Each outgoing message is one UTF-8 line ending in a newline; the
                            // server is expected to read it line by line.
                            outputStream.write((str + "\n").getBytes("utf-8"));
                            outputStream.flush();
                        } else {
                            numcount++;
                        }

                        str = getSocketSendData();
                        if (null != str) {
                            Log.d("tff", " ActivityRoom  initSocketClient send_data = " + str);
                            outputStream.write((str + "\n").getBytes("utf-8"));
                            outputStream.flush();
                        }

                        // ready() avoids blocking while the loop still has to send heartbeats and
                        // queued data. readLine can still wait if only part of a line has arrived.
                        if (br.ready()) {
                            response = br.readLine();
                            Log.d("tff", " ActivityRoom  initSocketClient response = " + response);
                            // Each reply line is Base64 text. The decoded bytes are turned into
                            // the JSON string that opt_update_ui parses.
                            String str2 = new String(Base64.decode(response.getBytes(), Base64.DEFAULT));
                            Log.d("tff", " ActivityRoom  initSocketClient response str2 = " + str2);

                            final String opt_json = str2;
                            // opt_update_ui touches views through updateUI, so it is posted to the
                            // UI thread instead of running on the socket thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    opt_update_ui(opt_json);
                                }
                            });
                        }
                        // This sleep sets the poll rate, and the heartbeat interval above is
                        // counted in these passes.
                        Thread.sleep(100);
                    }

                } catch (IOException e) {
                    Log.d("tff", " ActivityRoom  initSocketClient IOException e = " + e);
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    Log.d("tff", " ActivityRoom  initSocketClient InterruptedException e = " + e);
                    e.printStackTrace();
                } finally {
                    try {
                        // Runs on both a normal exit and an error exit, so the socket is closed
                        // whenever the thread ends.
                        if (socket != null) socket.close();
                    } catch (IOException e) {
                    }
                }
            }
        }).start();

    }

    private void initUI() {
        gridview_user = (GridView) findViewById(R.id.gridview_user);
        // Draws a 3000x2000 background with 1000-pixel cells, which gives three columns and two
        // rows to match the six grid slots. Lines at y=1000 and y=2000 split the rows; lines at
        // x=0, 1000, 2000 and 3000 split the columns.
        Bitmap bitmap = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888);
        Drawable drawable = new BitmapDrawable(bitmap);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(208, 208, 208));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        canvas.drawLine(0, 1000, 3000, 1000, paint);
        canvas.drawLine(0, 2000, 3000, 2000, paint);
        canvas.drawLine(1000, 0, 1000, 2000, paint);
        canvas.drawLine(2000, 0, 2000, 2000, paint);
        canvas.drawLine(0, 0, 0, 2000, paint);
        canvas.drawLine(3000, 0, 3000, 2000, paint);
        drawable.draw(canvas);
        gridview_user.setBackground(drawable);

        mToggleMicButton = (ImageButton) findViewById(R.id.microphone_button);
        mToggleMicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag, sets the track's mute state from it, and then passes the track
                // to muteTracks so the engine applies the new state. The icon then follows the
                // flag.
                mMicEnabled = !mMicEnabled;
                mLocalAudioTrack.setMuted(!mMicEnabled);
                mEngine.muteTracks(Collections.singletonList(mLocalAudioTrack));
                mToggleMicButton.setImageResource(mMicEnabled ? R.mipmap.microphone : R.mipmap.microphone_disable);
            }
        });

        mToggleSpeakerButton = (ImageButton) findViewById(R.id.speaker_button);
        mToggleSpeakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSpeakerEnabled = !mSpeakerEnabled;
                // Mutes or unmutes all remote audio playback. It does not change the local mic
                // track.
                mEngine.muteRemoteAudio(!mSpeakerEnabled);
                mToggleSpeakerButton.setImageResource(mSpeakerEnabled ? R.mipmap.loudspeaker : R.mipmap.loudspeaker_disable);
            }
        });

        mDisconnectButton = (ImageButton) findViewById(R.id.disconnect_button);
        mDisconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the RTC room before closing the screen; onDestroy then stops the socket
                // thread and destroys the engine.
                if (mEngine != null) {
                    mEngine.leaveRoom();
                }

                finish();
            }
        });

        mTimer = (Chronometer) findViewById(R.id.timer);

        // Seeds the first two grid slots with the two room ids from GlobalData before any server
        // data arrives. The same two ids are always put first by update_all_ui.
        List<String> user_list = new ArrayList<String>();
        user_list.add(GlobalData.qiniu_roomname);
        user_list.add(GlobalData.fanxin_roomid);
        update_user_data(user_list);
        update_fans_data(GlobalData.qiniu_roomname);

        // Shows the default arrays right away; the threads started above call updateUI again once
        // their downloads finish.
        updateUI();
    }


    /**
     * Called from the RTC join and leave callbacks. It fetches the room's user list on a
     * background thread and rebuilds the member and ranking panels on the UI thread.
     */
    private void update_all_ui() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //获取用户列表
                String json_str = QNAppServer.getInstance().getRoomListUser(GlobalData.registerid, GlobalData.token, GlobalData.qiniu_roomname);
                Log.d("tff", "ActivityRoom update_all_ui json_str = " + json_str);
                try {
                    JSONObject jsonobject = new JSONObject(json_str);
                    String jsonStr_result = jsonobject.getString("code");
                    // Only code "2" leads to an update; any other code leaves the panels as they
                    // are. A JSON key mismatch ends in the catch below.
                    if (jsonStr_result.equals("2")) {
                        JSONArray jsonarray = jsonobject.getJSONArray("data");
                        JSONArray jarray = jsonarray.getJSONObject(0).getJSONArray("users");
                        final List<String> user_list = new ArrayList<String>();
                        user_list.add(GlobalData.qiniu_roomname);
                        user_list.add(GlobalData.fanxin_roomid);

                        // Keeps the two fixed ids in slots 0 and 1 and skips them if they also
                        // appear in the user list. For example, users [X, roomname, Y] become
                        // [roomname, fanxinid, X, Y]. Other duplicates are kept, and only the
                        // first six entries are shown.
                        for (int i = 0; i < jarray.length(); i++) {
                            String list_userid = jarray.getJSONObject(i).getString("userId");
                            if (!list_userid.equals(GlobalData.qiniu_roomname) && !list_userid.equals(GlobalData.fanxin_roomid)) {
                                user_list.add(list_userid);
                            }
                        }

                        //更新UI
                        Log.d("tff", "ActivityRoom update_all_ui user_list = " + user_list);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                update_user_data(user_list);
                                update_fans_data(GlobalData.qiniu_roomname);
                                updateUI();
                            }
                        });
                    }

                } catch (JSONException ex) {
                    // 键不匹配报错
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Handles decoded socket messages on the UI thread. Only opt "broadroom" is acted on: for
     * {"opt":"broadroom","user":[{"roomid":"A"},{"roomid":"B"}]} the grid is refilled with A and
     * B, and the other slots are reset to defaults.
     */
    private void opt_update_ui(String opt_json) {
        Log.d("tff", " ActivityRoom  opt_update_ui opt_json = " + opt_json);

        try {
            JSONObject jsonobject_opt = new JSONObject(opt_json);
            String opt_str = jsonobject_opt.getString("opt");
            if (opt_str.equals("broadroom")) {
                JSONArray jsonarray_user = jsonobject_opt.getJSONArray("user");
                List<String> user_list = new ArrayList<String>();
                for (int i = 0; i < jsonarray_user.length(); i++) {
                    String room_id = jsonarray_user.getJSONObject(i).getString("roomid");
                    user_list.add(room_id);
                }

                //更新UI
                update_user_data(user_list);
                update_fans_data(GlobalData.qiniu_roomname);
                updateUI();
            }
        } catch (JSONException ex) {
            // 键不匹配报错
            ex.printStackTrace();
        }
    }

    /**
     * Fills the six grid slots in order on a new thread. Slots past the end of the list are reset
     * to "无" and the default drawables. For each id, the nickname is stored at once from this
     * thread, while the two images are fetched and put in place through runOnUiThread.
     */
    private void update_user_data(final List<String> user_list) {
        Log.d("tff", "ActivityRoom update_user_data user_list = " + user_list);
        new Thread(new Runnable() {
            @Override
            public void run() {
                //更新数据，用户UI界面进行更新
                for (int i = 0; i < 6; i++) {
                    if (i < user_list.size()) {
                        // The id is URL-encoded so it can be added to the path as one segment.
                        String url = "http://fx.service.kugou.com/VServices/RoomService.RoomService.roomInfo/" + Uri.encode(user_list.get(i));
                        String json_str = QNAppServer.getInstance().getHttpResponse(url);
                        try {
                            JSONObject jsonobject = new JSONObject(json_str);
                            jsonobject = jsonobject.getJSONObject("data");
                            String nickName = jsonobject.getString("nickName");
                            // Written on the background thread, while the image slots are written
                            // on the UI thread. If the JSON fails before this point, the slot
                            // keeps whatever it held before.
                            user_text_name[i] = nickName;

                            {
                                String imageurl = jsonobject.getString("userLogo");
                                try {
                                    URL url2 = new URL(imageurl);
                                    // Each image fetch has a 6-second connect timeout and skips
                                    // caches. Any failure, including a bad URL, leaves the slot's
                                    // previous image and moves on to the next step.
                                    HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
                                    conn.setConnectTimeout(6000);//设置超时
                                    conn.setDoInput(true);
                                    conn.setUseCaches(false);//不缓存
                                    InputStream is = conn.getInputStream();
                                    // decodeStream can return null for data that is not an image.
                                    // A null is not a Bitmap, so the ViewBinder falls back to the
                                    // default binding for it.
                                    final Bitmap finalBitmap = BitmapFactory.decodeStream(is);
                                    is.close();
                                    final int finalI = i;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            user_image_icon[finalI] = finalBitmap;
                                        }
                                    });

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            {
                                String imageurl = jsonobject.getString("starIcon");
                                try {
                                    URL url2 = new URL(imageurl);
                                    HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
                                    conn.setConnectTimeout(6000);//设置超时
                                    conn.setDoInput(true);
                                    conn.setUseCaches(false);//不缓存
                                    InputStream is = conn.getInputStream();
                                    final Bitmap finalBitmap = BitmapFactory.decodeStream(is);
                                    is.close();
                                    final int finalI = i;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            user_image_starlevel[finalI] = finalBitmap;
                                        }
                                    });

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        } catch (JSONException ex) {
                            // 键不匹配报错
                            ex.printStackTrace();
                        }

                    } else {
                        //清空
                        user_text_name[i] = "无";
                        user_image_icon[i] = R.drawable.room_icon;
                        user_image_starlevel[i] = R.drawable.room_starlevel_0;
                    }
                    // A refresh is posted after each slot rather than once at the end, so the grid
                    // fills in slot by slot as downloads finish.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUI();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Loads the top five ranking entries for a room on a new thread. It fills the name, formatted
     * total, avatar and rich-level slots, resets slots past the end of the data, and posts one
     * updateUI at the end.
     */
    private void update_fans_data(final String roomid) {
        Log.d("tff", "ActivityRoom update_fans_data roomid = " + roomid);
        final String fans_data_url = "http://fx.service.kugou.com/fx-rank-service/web/rank/getCurrentRank.json?roomId=" + Uri.encode(roomid) + "&_v=7.0.0&_p=101";

        new Thread(new Runnable() {
            @Override
            public void run() {
                //更新数据，用户UI界面进行更新
                String json_str = QNAppServer.getInstance().getHttpResponse(fans_data_url);
                try {
                    JSONObject jsonobject = new JSONObject(json_str);
                    JSONArray jsonarray = jsonobject.getJSONArray("data");
                    for (int i = 0; i < 5; i++) {
                        if (i < jsonarray.length()) {
                            JSONObject object = (JSONObject) jsonarray.get(i);
                            String nickname = object.getString("nickName");
                            String total = object.getString("total");
                            String userLogo = object.getString("userLogo");
                            String richLevel = object.getString("richLevel");
                            fans_textview_name[i] = nickname;
                            DecimalFormat df = new DecimalFormat();
                            // Groups digits in threes. For example, total "1234567" is parsed as
                            // an int and shown as "1,234,567 星币". The total must therefore be a
                            // whole number that fits in an int.
                            df.applyPattern("#,###,###");
                            total = df.format(Integer.parseInt(total));
                            fans_textview_money[i] = total + " 星币";

                            {
                                String imageurl = userLogo;
                                try {
                                    URL url2 = new URL(imageurl);
                                    HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
                                    conn.setConnectTimeout(6000);//设置超时
                                    conn.setDoInput(true);
                                    conn.setUseCaches(false);//不缓存
                                    InputStream is = conn.getInputStream();
                                    final Bitmap finalBitmap = BitmapFactory.decodeStream(is);
                                    is.close();
                                    final int finalI = i;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            fans_image_icon[finalI] = finalBitmap;
                                        }
                                    });

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Maps level strings "1" through "32" to their badge drawables. Any
                            // other value leaves the slot's previous badge unchanged; it is not
                            // reset to level 0.
                            switch (richLevel) {
                                case "1":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_1;
                                    break;
                                case "2":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_2;
                                    break;
                                case "3":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_3;
                                    break;
                                case "4":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_4;
                                    break;
                                case "5":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_5;
                                    break;
                                case "6":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_6;
                                    break;
                                case "7":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_7;
                                    break;
                                case "8":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_8;
                                    break;
                                case "9":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_9;
                                    break;
                                case "10":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_10;
                                    break;
                                case "11":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_11;
                                    break;
                                case "12":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_12;
                                    break;
                                case "13":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_13;
                                    break;
                                case "14":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_14;
                                    break;
                                case "15":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_15;
                                    break;
                                case "16":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_16;
                                    break;
                                case "17":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_17;
                                    break;
                                case "18":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_18;
                                    break;
                                case "19":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_19;
                                    break;
                                case "20":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_20;
                                    break;
                                case "21":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_21;
                                    break;
                                case "22":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_22;
                                    break;
                                case "23":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_23;
                                    break;
                                case "24":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_24;
                                    break;
                                case "25":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_25;
                                    break;
                                case "26":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_26;
                                    break;
                                case "27":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_27;
                                    break;
                                case "28":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_28;
                                    break;
                                case "29":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_29;
                                    break;
                                case "30":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_30;
                                    break;
                                case "31":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_31;
                                    break;
                                case "32":
                                    fans_image_richlevel[i] = R.drawable.room_richlevel_32;
                                    break;
                            }
                        } else {
                            //清空
                            fans_textview_name[i] = "无";
                            fans_textview_money[i] = "0 星币";
                            fans_image_icon[i] = R.drawable.room_icon;
                            fans_image_richlevel[i] = R.drawable.room_richlevel_0;
                        }
                    }

                } catch (JSONException ex) {
                    // 键不匹配报错
                    ex.printStackTrace();
                }
                // Runs even when parsing failed, so the list is redrawn with whatever the slots
                // hold.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                    }
                });
            }

        }).start();
    }

    /**
     * Rebuilds both adapters from the slot arrays on every call, so it must run on the UI thread
     * after the arrays change. It always shows exactly six grid cells and five list rows.
     */
    private void updateUI() {
        //更新用户列表
        gridview_user = (GridView) findViewById(R.id.gridview_user);
        List<Map<String, Object>> data_list = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < 6; i++) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("text_name", user_text_name[i]);
            item.put("image_icon", user_image_icon[i]);
            item.put("image_starlevel", user_image_starlevel[i]);
            data_list.add(item);
        }
        //创建适配器
        SimpleAdapter adapter = new SimpleAdapter(this, data_list, R.layout.item_room_grid, new String[]{"text_name", "image_icon", "image_starlevel"}, new int[]{R.id.text_name, R.id.image_icon, R.id.image_starlevel});
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data,
                                        String textRepresentation) {
                // Bitmaps are set directly here. Returning false lets SimpleAdapter's default
                // binding handle strings and Integer drawable ids.
                if ((view instanceof ImageView) && (data instanceof Bitmap)) {
                    ImageView iv = (ImageView) view;
                    Bitmap bm = (Bitmap) data;
                    iv.setImageBitmap(bm);
                    return true;
                }
                return false;
            }
        });
        gridview_user.setAdapter(adapter);

        //更新前5名排行榜
        list_view_fans = (ListView) findViewById(R.id.list_view_fans);
        List<Map<String, Object>> fans_list = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < 5; i++) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("image_no", fans_image_no[i]);
            item.put("image_icon", fans_image_icon[i]);
            item.put("textview_name", fans_textview_name[i]);
            item.put("image_richlevel", fans_image_richlevel[i]);
            item.put("textview_money", fans_textview_money[i]);
            fans_list.add(item);
        }
        //创建适配器
        SimpleAdapter fans_adapter = new SimpleAdapter(this, fans_list, R.layout.item_room_list, new String[]{"image_no", "image_icon", "textview_name", "image_richlevel", "textview_money"}, new int[]{R.id.image_no, R.id.image_icon, R.id.textview_name, R.id.image_richlevel, R.id.textview_money});
        fans_adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data,
                                        String textRepresentation) {
                // Same rule as the grid binder: Bitmaps are set directly, and everything else uses
                // the default binding.
                if ((view instanceof ImageView) && (data instanceof Bitmap)) {
                    ImageView iv = (ImageView) view;
                    Bitmap bm = (Bitmap) data;
                    iv.setImageBitmap(bm);
                    return true;
                }
                return false;
            }
        });
        list_view_fans.setAdapter(fans_adapter);
    }

    private void initQNRTCEngine() {
        // The engine reports all room events to this activity through the QNRTCEngineEventListener
        // methods below.
        mEngine = QNRTCEngine.createEngine(getApplicationContext());
        mEngine.setEventListener(this);
    }

    private void initLocalTrackInfoList() {
        mLocalTrackList = new ArrayList<>();
        // The only local track is a master audio track. Its list is published once the room
        // reaches CONNECTED.
        mLocalAudioTrack = mEngine.createTrackInfoBuilder()
                .setSourceType(QNSourceType.AUDIO)
                .setMaster(true)
                .create();
        mLocalTrackList.add(mLocalAudioTrack);
    }

    @Override
    public void onStart() {
        super.onStart();
        // joinRoom is called on every onStart, so each return to the foreground asks to join again
        // with the same token.
        mEngine.joinRoom(mRoomToken);
    }

    @Override
    protected void onDestroy() {
        // The flag is set before the engine is destroyed, so the socket thread stops no matter how
        // the activity ends.
        exit_socket = true;
        super.onDestroy();
        if (mEngine != null) {
            mEngine.destroy();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void startTimer() {
        // Resetting the base to now makes the timer count from zero on each connect or reconnect.
        mTimer.setBase(SystemClock.elapsedRealtime());
        mTimer.start();
    }

    public void stopTimer() {
        mTimer.stop();
    }

    private void logAndToast(String msg) {
        Log.d("tff", msg);
        // Cancels the previous toast so fast messages replace each other instead of queueing.
        if (mLogToast != null) {
            mLogToast.cancel();
        }
        mLogToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        mLogToast.show();
    }

    private void disconnectWithErrorMessage(String errorMsg) {
        // The dialog cannot be dismissed without pressing OK, and OK finishes the activity.
        new AlertDialog.Builder(this)
                .setTitle(getText(R.string.channel_error_title))
                .setMessage(errorMsg)
                .setCancelable(false)
                .setNeutralButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                finish();
                            }
                        }).create().show();
    }

    private void reportError(String errorMessage) {
        if (!mIsError) {
            mIsError = true;
            disconnectWithErrorMessage(errorMessage);
        }
    }

    @Override
    public void onRoomStateChanged(QNRoomState qnRoomState) {
        Log.d("tff", "ActivityRoom onRoomStateChanged: qnRoomState = " + qnRoomState);
        // CONNECTED publishes the local audio track and starts the timer. RECONNECTING stops the
        // timer, and RECONNECTED restarts it from zero. The default label sits before CONNECTING,
        // but label order does not change which case runs.
        switch (qnRoomState) {
            case RECONNECTING:
                stopTimer();
                logAndToast(getString(R.string.reconnecting_to_room));
                break;
            case CONNECTED:
                mEngine.publishTracks(mLocalTrackList);
                logAndToast(getString(R.string.connected_to_room));
                mIsJoinedRoom = true;
                startTimer();
                break;
            case RECONNECTED:
                logAndToast(getString(R.string.connected_to_room));
                startTimer();
                break;
            default:
                break;
            case CONNECTING:
                logAndToast(getString(R.string.connecting_to, mRoomId));
                break;
        }
    }

    @Override
    public void onRemoteUserJoined(String userId, String userData) {
        Log.d("tff", "ActivityRoom onRemoteUserJoined: remoteUserId = " + userId + " / userData = " + userData);
        // Each join or leave fetches the whole user list again instead of adding or removing one
        // entry.
        update_all_ui();
    }

    @Override
    public void onRemoteUserLeft(String userId) {
        Log.d("tff", "ActivityRoom onRemoteUserLeft: remoteUserId = " + userId);
        update_all_ui();
    }

    @Override
    public void onLocalPublished(List<QNTrackInfo> trackInfoList) {
        Log.d("tff", "ActivityRoom onLocalPublished --- trackInfoList = " + trackInfoList);
    }

    @Override
    public void onRemotePublished(String userId, List<QNTrackInfo> trackInfoList) {
        Log.d("tff", "ActivityRoom onRemotePublished --- remoteUserId = " + userId);
        Log.d("tff", "ActivityRoom onRemotePublished --- trackInfoList = " + trackInfoList);
    }

    @Override
    public void onRemoteUnpublished(String userId, List<QNTrackInfo> trackInfoList) {
        Log.d("tff", "ActivityRoom onRemoteUnpublished --- remoteUserId = " + userId);
        Log.d("tff", "ActivityRoom onRemoteUnpublished --- trackInfoList = " + trackInfoList);
    }

    @Override
    public void onRemoteUserMuted(String userId, List<QNTrackInfo> trackInfoList) {
        Log.d("tff", "ActivityRoom onRemoteUserMuted --- remoteUserId = " + userId);
        Log.d("tff", "ActivityRoom onRemoteUserMuted --- trackInfoList = " + trackInfoList);
    }

    @Override
    public void onSubscribed(String userId, List<QNTrackInfo> trackInfoList) {
        Log.d("tff", "ActivityRoom onSubscribed --- remoteUserId = " + userId);
        Log.d("tff", "ActivityRoom onSubscribed --- trackInfoList = " + trackInfoList);
    }

    @Override
    public void onKickedOut(String userId) {
        Log.d("tff", "ActivityRoom onKickedOut --- userId = " + userId);
        // Shows a toast and closes the screen without calling leaveRoom.
        logAndToast(getString(R.string.kicked_by_admin));
        finish();
    }

    @Override
    public void onStatisticsUpdated(QNStatisticsReport qnStatisticsReport) {
        Log.d("tff", "ActivityRoom onStatisticsUpdated --- qnStatisticsReport = " + qnStatisticsReport);
    }

    @Override
    public void onAudioRouteChanged(QNAudioDevice qnAudioDevice) {
        Log.d("tff", "ActivityRoom onAudioRouteChanged --- qnAudioDevice = " + qnAudioDevice);
    }

    @Override
    public void onCreateMergeJobSuccess(String mergeJobId) {
        Log.d("tff", "ActivityRoom onCreateMergeJobSuccess --- mergeJobId = " + mergeJobId);
    }

    @Override
    public void onError(int errorCode, String description) {
        Log.d("tff", "ActivityRoom onError --- errorCode = " + errorCode + " / description = " + description);
        // The listed codes are ignored without a message. 20500 and 20110 open the closing error
        // dialog through reportError, which shows only once. Any other code is only logged and
        // shown as a toast.
        switch (errorCode) {
            // 这些错误码忽略
            case 10001:
            case 10002:
            case 20111:
            case 10004:
            case 20100:
            case 20103:
                break;
            case 20500:
                reportError("发布失败，请重新加入房间发布");
                break;
            case 20110:
                reportError("服务端发生了一些问题，加入房间失败，请重试");
                break;
            default:
                logAndToast("errorCode:" + errorCode + " description:" + description);
                break;
        }
    }
}
