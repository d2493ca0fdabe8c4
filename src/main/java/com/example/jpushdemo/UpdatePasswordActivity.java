/*
 * Lets a user change their password. The update button's handler checks that the account and old
 * password are non-empty and that both new-password entries match, then starts a background thread
 * that posts the three values as a URL-encoded form to GlobalData.url_update_password. The reply
 * body is parsed as JSON, and a "token" key counts as success: the token, account and new password
 * go into GlobalData, and confirming the dialog saves the account and password to the "User"
 * preferences and opens LoginActivity. Each result is shown in a dialog built on the UI thread.
 */
package com.example.jpushdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePasswordActivity extends Activity {
	/**
	 * Bound once in onCreate; the click handlers read the current text only when clicked.
	 */
	private EditText user_name, password_old, password_new1, password_new2;
	private Button password_update, button_back;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_password);
		user_name = (EditText) findViewById(R.id.et_user_name);
		password_old = (EditText) findViewById(R.id.et_password_old);
		password_new1 = (EditText) findViewById(R.id.et_password_new1);
		password_new2 = (EditText) findViewById(R.id.et_password_new2);
		password_update = (Button) findViewById(R.id.btn_update_password);
		button_back = (Button) findViewById(R.id.button_back);
		// The on-screen back button behaves exactly like the system back key.
		button_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d("tff", "button_back----");
				onBackPressed();
			}
		});
		// Checks run in order and only the first failure shows a dialog; for example, an empty
		// account together with an empty old password shows only the account prompt.
		password_update.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {
				// Declared final so the anonymous Runnable below can capture them.
				final String user_name_str;
				final String old_password;
				final String new_password1;
				String confirm_password;
				user_name_str = user_name.getText().toString();
				old_password = password_old.getText().toString();
				new_password1 = password_new1.getText().toString();
				confirm_password = password_new2.getText().toString();
				
				if(user_name_str.length() == 0) {
					TextView tv = new TextView(UpdatePasswordActivity.this);
					tv.setText("请输入账号");//设置内容
					tv.setPadding(10, 40, 10, 30);
					tv.setGravity(Gravity.CENTER);// 设置居中
					tv.setTextSize(14);// 字体大小
					new AlertDialog.Builder(UpdatePasswordActivity.this).setView(tv).create().show();
				} else if(old_password.length() == 0) {
					TextView tv = new TextView(UpdatePasswordActivity.this);
					tv.setText("请输入旧密码");//设置内容
					tv.setPadding(10, 40, 10, 30);
					tv.setGravity(Gravity.CENTER);// 设置居中
					tv.setTextSize(14);// 字体大小
					new AlertDialog.Builder(UpdatePasswordActivity.this).setView(tv).create().show();
				} else {
					if(new_password1.equals(confirm_password)) {
						// Each click that passes validation starts a new thread, because Android
						// throws NetworkOnMainThreadException for network I/O on the main thread.
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								updatePassword(user_name_str, old_password, new_password1);		
							}
						}).start();
					} else {
						TextView tv = new TextView(UpdatePasswordActivity.this);
						tv.setText("您两次输入的新密码不一致");//设置内容
						tv.setPadding(10, 40, 10, 30);
						tv.setGravity(Gravity.CENTER);// 设置居中
						tv.setTextSize(14);// 字体大小
						new AlertDialog.Builder(UpdatePasswordActivity.this).setView(tv).create().show();
					}
				}
			}
		});
	}
	
	@Override
    public void onStart() {
        super.onStart();
    }
	
	/**
	 * Runs on the worker thread and blocks on the connection, with a 5000 ms connect timeout.
	 * Non-200 responses and every caught exception show no dialog; exceptions are only printed.
	 */
	private void updatePassword(final String user_name, final String old_password, final String user_password) {
		Log.d("tff", "loginGetMessage ------------- ");
		String path = GlobalData.url_update_password;
	    URL url;
		HttpURLConnection connection = null;
		try {
			url = new URL(path);
			connection = (HttpURLConnection) url.openConnection();
	        connection.setConnectTimeout(5000);
	        connection.setRequestMethod("POST");
	        // Each value is encoded separately so that characters such as '&' or '=' in a password
	        // cannot split the form; for example, "a b&c" becomes "a+b%26c".
	        String params = "username=" + URLEncoder.encode(user_name, "UTF-8")
	        		+ "&oldpassword=" + URLEncoder.encode(old_password, "UTF-8")
	        		+ "&newpassword=" + URLEncoder.encode(user_password, "UTF-8");
	        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        connection.setRequestProperty("Content-Length", params.length()+"");
	        connection.setDoOutput(true);
	        connection.getOutputStream().write(params.getBytes());  
	        String line=null;  
            StringBuffer response = new StringBuffer();  
	        // Asking for the response code sends the body written above and waits for the server's
	        // status line.
	        int responseCode = connection.getResponseCode();
	        Log.d("tff", "responseCode == " + responseCode);
	        
	        if(responseCode == HttpURLConnection.HTTP_OK) {
	        	BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));  
	        	while((line = reader.readLine()) != null) {  
	                // A newline is appended after each line, and the JSON parser treats it as
	                // ordinary whitespace.
	                response.append(line + "\n");  
	            }  
	              
	            reader.close();  
	            
	            connection.disconnect();  
	              
	            String text = response.toString() ;
	            // The raw body is stored before parsing, so it is kept even when the JSONException
	            // below is thrown.
	            GlobalData.home_msg = text;
	            JSONObject jsonObj = new JSONObject(text);
	            Log.d("tff", "jsonObj == " + jsonObj.toString());
	            
	            // Only the presence of the key is tested; its value is taken as-is and not checked
	            // further.
	            if(jsonObj.has("token")) {
	            	GlobalData.token = jsonObj.getString("token");
	            	GlobalData.user_name = user_name;
	                GlobalData.user_password = user_password;
	                // Views and dialogs must be created on the UI thread, so the result dialog is
	                // posted there from this worker thread.
	                UpdatePasswordActivity.this.runOnUiThread(new Runnable() { 
	                	public void run(){
	                		TextView tv = new TextView(UpdatePasswordActivity.this);
	            			tv.setText("密码修改成功！");//设置内容
	            			tv.setPadding(10, 40, 10, 30);
	            			tv.setGravity(Gravity.CENTER);// 设置居中
	            			tv.setTextSize(14);// 字体大小
	            			DialogInterface.OnClickListener btnOnClick = new DialogInterface.OnClickListener() {
	            				@Override
	            				public void onClick(DialogInterface dialog, int which) {
	            					if(which == DialogInterface.BUTTON_POSITIVE) {
	            						Log.d("tff", "updatePassword which == DialogInterface.BUTTON_POSITIVE ");
	            						UpdatePasswordActivity.this.getSharedPreferences("User", MODE_PRIVATE);
	            						// Reads GlobalData when the button is clicked; the worker
	            						// thread set those fields before it posted this Runnable,
	            						// so they already hold the new values.
	            						SharedPreferences.Editor editor = UpdatePasswordActivity.this.getSharedPreferences("User", MODE_PRIVATE).edit();
	            						editor.putString("user_name",GlobalData.user_name);
	            						editor.putString("user_password",GlobalData.user_password);
	            						// commit writes synchronously, so the saved credentials
	            						// are on disk before LoginActivity starts.
	            						editor.commit();
	            						Intent intent = new Intent(UpdatePasswordActivity.this, LoginActivity.class);  
	            			   	        startActivity(intent);
	            					}
	            				}  		
	            			};
	            			new AlertDialog.Builder(UpdatePasswordActivity.this)
	            				.setTitle("温馨提示")
	            				.setView(tv)
	            				.setPositiveButton("确定", btnOnClick)
	            				.create().show();
	            		}
	            		});
	            } else {
	            	UpdatePasswordActivity.this.runOnUiThread(new Runnable() { 
	            		public void run(){
	            			TextView tv = new TextView(UpdatePasswordActivity.this);
	            			// Shown when the server replies 200 with valid JSON that has no
	            			// "token" key.
	            			tv.setText("密码修改失败");//设置内容
	            			tv.setPadding(10, 40, 10, 30);
	            			tv.setGravity(Gravity.CENTER);// 设置居中
	            			tv.setTextSize(14);// 字体大小
	            			new AlertDialog.Builder(UpdatePasswordActivity.this).setView(tv).create().show();
	            		}
	            		});
	            }
	        }
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Covers the exception paths. On success the connection has already been disconnected
			// inside the try block, and it is disconnected again here.
			if (connection != null) connection.disconnect();
		}
	}
}
