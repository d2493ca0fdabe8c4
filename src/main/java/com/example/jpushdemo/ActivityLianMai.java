/*
 * Lets the user enter a room id and an optional password, asks QNAppServer whether the room
 * exists, then fetches a room token and opens ActivityRoom with it. The entered id and password
 * are kept in GlobalData and pre-filled next time. Both server calls run on a background thread,
 * and their results return through runOnUiThread. The join button is disabled while a request is
 * in flight, and each handled outcome enables it again.
 */
package com.example.jpushdemo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.ManXiangAppStore.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLianMai extends Activity {
    private Button button_join_room, button_back;
    private CheckBox checkBox;
    private EditText editText_room_password, editText_room_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lianmai);

        checkBox = findViewById(R.id.checkBox);
        editText_room_password = findViewById(R.id.editText_room_password);
        // Pre-fills the last values saved by a join attempt in this process.
        editText_room_password.setText(GlobalData.lianmai_password);
        editText_room_id = findViewById(R.id.editText_room_id);
        editText_room_id.setText(GlobalData.lianmai_roomid);
        button_join_room = findViewById(R.id.button_join_room);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // INVISIBLE hides the password field but keeps its layout space, so the other
                // views do not shift.
                if (isChecked) {
                    editText_room_password.setVisibility(View.VISIBLE);
                } else {
                    editText_room_password.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Set after the listener so that, when the state changes, the field's visibility follows.
        // A password is sent unless the user unchecks the box.
        checkBox.setChecked(true);

        button_join_room.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("tff", "  button_join_room onClick ----");

                // The grant loop below reads permission state right after this request call. Any
                // permission not yet granted ends the click with a toast and RESULT_CANCELED,
                // before the button is disabled.
                RxPermissionsTool.with(ActivityLianMai.this).addPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS)
                        .addPermission(Manifest.permission.RECORD_AUDIO)
                        .addPermission(Manifest.permission.INTERNET)
                        .initPermission();
                for (String permission : MANDATORY_PERMISSIONS) {
                    if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        String msg = "Permission " + permission + " is not granted";
                        Toast.makeText(ActivityLianMai.this, msg, Toast.LENGTH_SHORT).show();
                        setResult(Activity.RESULT_CANCELED);
                        return;
                    }
                }

                GlobalData.qiniu_roomname = editText_room_id.getText().toString();

                String room_password = editText_room_password.getText().toString();

                // Saved before the checkbox is applied, so the typed password is remembered even
                // when it is not sent.
                GlobalData.lianmai_roomid = GlobalData.qiniu_roomname;
                GlobalData.lianmai_password = room_password;

                if (!checkBox.isChecked()) {
                    // An unchecked box sends an empty password to the room check.
                    room_password = "";
                }

                Log.d("tff", "  button_join_room qiniu_roomname = " + GlobalData.qiniu_roomname);

                button_join_room.setEnabled(false);
                startJoinRoom(GlobalData.registerid, GlobalData.token, GlobalData.qiniu_roomname, room_password);

            }
        });

        button_back = findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("tff", "button_back----");
                onBackPressed();
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The same three permissions requested in the join handler; each must be granted before a join
     * proceeds.
     */
    private static final String[] MANDATORY_PERMISSIONS = {"android.permission.MODIFY_AUDIO_SETTINGS",
            "android.permission.RECORD_AUDIO", "android.permission.INTERNET"};


    private void startJoinRoom(final String registerid, final String user_token, final String qiniu_roomname, final String room_password) {
        Log.d("tff", "  startJoinRoom registerid = " + registerid + " / qiniu_roomname = " + qiniu_roomname);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String checkRoom_json = QNAppServer.getInstance().checkRoomExist(registerid, user_token, qiniu_roomname, room_password);
                Log.d("tff", "  startJoinRoom checkRoom_json = " + checkRoom_json);
                // An empty response is treated as a wrong room id or password.
                if(checkRoom_json.length()>0){
                    try {
                        JSONObject jb_json = new JSONObject(checkRoom_json);
                        String code_value = jb_json.getString("code");
                        // Only code "1" counts as the room existing. Any other code, such as "0",
                        // shows the server's msg and stops.
                        if (!code_value.equals("1")) {
                            final String msg = jb_json.getString("msg");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ActivityLianMai.this, msg, Toast.LENGTH_SHORT).show();
                                    button_join_room.setEnabled(true);
                                }
                            });
                            return;
                        } else {
                            Log.d("tff", "  startJoinRoom 房间存在");
                        }
                    } catch (JSONException e) {
                        // A parse error is only printed, and the flow continues to the token
                        // request.
                        e.printStackTrace();
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ActivityLianMai.this, "房间号或密码错误，请检查！！！", Toast.LENGTH_SHORT).show();
                            button_join_room.setEnabled(true);
                        }
                    });
                    return;
                }

                String qiniu_room_token = QNAppServer.getInstance().requestRoomToken(registerid, user_token, qiniu_roomname);
                Log.d("tff", "  startJoinRoom qiniu_room_token = " + qiniu_room_token);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (qiniu_room_token == null) {
                            Toast.makeText(ActivityLianMai.this, "token 为空，从服务器获取到的token错误 ！！！", Toast.LENGTH_SHORT).show();
                            button_join_room.setEnabled(true);
                            return;
                        }

                        // Tokens shorter than 150 characters are rejected, so a short error string
                        // such as a 40-character message never reaches ActivityRoom.
                        if (qiniu_room_token.length() < 150) {
                            Toast.makeText(ActivityLianMai.this, "从服务器获取到的token错误 ！！！", Toast.LENGTH_SHORT).show();
                            button_join_room.setEnabled(true);
                            return;
                        }

                        button_join_room.setEnabled(true);
                        final Intent intent = new Intent(ActivityLianMai.this, ActivityRoom.class);
                        // ROOM_ID is trimmed, while USER_ID receives the same room name untrimmed.
                        intent.putExtra("ROOM_ID", qiniu_roomname.trim());
                        intent.putExtra("ROOM_TOKEN", qiniu_room_token);
                        intent.putExtra("USER_ID", qiniu_roomname);
                        startActivity(intent);
                    }
                });
            }
        }).start();
    }
}
