/*
 * Works as the login screen. It prefills the account and password saved in the "User" preferences,
 * checks that neither field is empty, and posts them to url_login on a background thread. When the
 * server's JSON carries a token, the method copies the result into GlobalData, saves the
 * credentials, opens one of two home screens and finishes. Any other JSON shows the server's msg
 * in a dialog. The other buttons copy the typed fields into static fields before starting their
 * screens. Auto-login repeats the same request at startup when the saved flag and both saved
 * values are present.
 */
package com.example.jpushdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ManXiangAppStore.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面（启动页）
 */
public class LoginActivity extends Activity {
    private EditText user_name, user_password;
    private Button button_login, button_register, button_huizhang, button_update_password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        user_name = (EditText) findViewById(R.id.et_user_name);
        user_password = (EditText) findViewById(R.id.et_password);
        button_login = (Button) findViewById(R.id.btn_login);
        button_register = (Button) findViewById(R.id.btn_register);
        button_huizhang = (Button) findViewById(R.id.btn_huizhang);
        button_update_password = (Button) findViewById(R.id.btn_xiugai_mima);

        //读取保存的账号密码
        SharedPreferences preferences = getSharedPreferences("User", MODE_PRIVATE);
        // Declared final because the auto-login Runnable further down reads these values from
        // another thread.
        final String saved_name = preferences.getString("user_name", "");
        final String saved_password = preferences.getString("user_password", "");
        user_name.setText(saved_name);
        user_password.setText(saved_password);

        button_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("tff", "button_login----");
                final String name = user_name.getText().toString();
                final String password = user_password.getText().toString();
                // The account is checked first, so when both fields are empty only the account
                // prompt appears.
                if (name.length() == 0) {
                    showMessage("请输入账号");
                } else if (password.length() == 0) {
                    showMessage("请输入密码");
                } else {
                    // Network I/O cannot run on the main thread on Android, so each valid tap
                    // starts its own worker thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            login(name, password);
                        }
                    }).start();
                }
            }
        });

        button_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("tff", "button_register----");
                // Nothing is put in the Intent; WebViewActivity receives these values only through
                // the static fields, so they must be set before startActivity.
                GlobalData.register_username = user_name.getText().toString();
                GlobalData.register_password = user_password.getText().toString();
                WebViewActivity.webview_home_button_click_name = "注册验证";
                startActivity(new Intent(LoginActivity.this, WebViewActivity.class));
            }
        });

        button_huizhang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("tff", "button_huizhang----");
                // As with registration, the typed credentials reach the next screen only through
                // GlobalData.
                GlobalData.user_name = user_name.getText().toString();
                GlobalData.user_password = user_password.getText().toString();
                startActivity(new Intent(LoginActivity.this, ActivityHuiZhangWebView.class));
            }
        });

        button_update_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("tff", "button_update_password----");
                startActivity(new Intent(LoginActivity.this, UpdatePasswordActivity.class));
            }
        });

        //自动登录
        if (preferences.getString("isauto", "").equals("1") && saved_name.length() > 0 && saved_password.length() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    login(saved_name, saved_password);
                }
            }).start();
        }
    }

    /**
     * Builds a dialog and so must run on the UI thread; login reaches it through runOnUiThread.
     */
    private void showMessage(String msg) {
        TextView tv = new TextView(LoginActivity.this);
        tv.setText(msg);//设置内容
        tv.setPadding(10, 40, 10, 30);
        tv.setGravity(Gravity.CENTER);// 设置居中
        tv.setTextSize(14);// 字体大小
        new AlertDialog.Builder(LoginActivity.this).setView(tv).create().show();
    }

    private void login(final String name, final String password) {
        Log.d("tff", "login ------------- " + name);
        // Starts as null so that finally can tell whether a connection was ever opened.
        HttpURLConnection connection = null;
        try {
            URL url = new URL(GlobalData.url_login);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("POST");
            // Each value is form-encoded, so "a b&c" is sent as "a+b%26c" and cannot split into an
            // extra field.
            String params = "username=" + URLEncoder.encode(name, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8")
                    + "&registerid=" + URLEncoder.encode(GlobalData.registerid, "UTF-8");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // URLEncoder output is pure ASCII, so the character count of params equals its byte
            // count.
            connection.setRequestProperty("Content-Length", params.length() + "");
            connection.setDoOutput(true);
            connection.getOutputStream().write(params.getBytes());
            int responseCode = connection.getResponseCode();
            Log.d("tff", "responseCode == " + responseCode);

            // Any status other than 200 ends the attempt without showing the user anything.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                StringBuffer response = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line + "\n");
                }
                reader.close();
                connection.disconnect();

                String text = response.toString();
                final JSONObject jsonObj = new JSONObject(text);
                Log.d("tff", "jsonObj == " + jsonObj.toString());

                // The token's presence alone marks success. If monthincome or fanxin_roomid is
                // missing, getString throws after token and credentials are already in GlobalData.
                // The catch below only prints the exception, so nothing is saved and no screen
                // opens.
                if (jsonObj.has("token")) {
                    GlobalData.token = jsonObj.getString("token");
                    GlobalData.user_name = name;
                    GlobalData.user_password = password;
                    GlobalData.home_msg = text;
                    GlobalData.monthincome = jsonObj.getString("monthincome");
                    GlobalData.fanxin_roomid = jsonObj.getString("fanxin_roomid");

                    SharedPreferences.Editor editor = getSharedPreferences("User", MODE_PRIVATE).edit();
                    editor.putString("user_name", name);
                    editor.putString("user_password", password);
                    editor.putString("isauto", "1");
                    // commit writes synchronously, which blocks only this worker thread, not the
                    // UI.
                    editor.commit();

                    runOnUiThread(new Runnable() {
                        public void run() {
                            //两种菜单的用户进原生首页，其他进网页首页
                            Intent intent;
                            // Only the last character counts: "2" and "11" open HomeActivity,
                            // while "13" or "" open ActivityMainWebView.
                            if (GlobalData.monthincome.endsWith("1") || GlobalData.monthincome.endsWith("2")) {
                                intent = new Intent(LoginActivity.this, HomeActivity.class);
                            } else {
                                intent = new Intent(LoginActivity.this, ActivityMainWebView.class);
                            }
                            startActivity(intent);
                            // Finishing removes the login screen from the back stack, so Back from
                            // home does not return here.
                            finish();
                        }
                    });
                } else {
                    // A response with neither token nor msg throws here instead, and the user sees
                    // nothing.
                    final String msg = jsonObj.getString("msg");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showMessage(msg);
                        }
                    });
                }
            }
        } catch (IOException e) {
            // Connect timeouts (5000 ms) and other I/O failures are only printed; the user gets no
            // message.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
