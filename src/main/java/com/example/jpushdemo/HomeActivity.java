/*
 * Builds the home screen of a streaming-stats app from a JSON text held in GlobalData.home_msg,
 * and runs a version check that can download and install a newer APK. onCreate finds the views,
 * then updateMsg parses the JSON into string fields, fills the header, loads two images and builds
 * a grid of menu tiles. Pull-to-refresh and the month picker start CheckTokenAndRegisterid on a
 * worker thread. When the token is still accepted, it calls getHomeMessage, which stores the new
 * response and posts updateMsg back to the UI thread. Each updateMsg starts a version request
 * whose DownloadManager task id (mTaskId) is shared with the completion receiver, which may chain
 * into getNewApkFileDownloadUrl and the InstallUtils callback built by initCallBack.
 */
package com.example.jpushdemo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.qqtheme.framework.picker.DatePicker;

import com.ManXiangAppStore.R;
import com.maning.updatelibrary.InstallUtils;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every screen value is kept as a String field. The fields are overwritten on each updateMsg call,
 * so after a refresh they hold the newest parsed response, and they are read again when the grid
 * labels are built.
 */
public class HomeActivity extends Activity {

    /**
     * Today's income after the division by 10000 and two-decimal rounding in formatFloat, shown in
     * textView_shouyi.
     */
    String todayIncome="";
    String todayLivetime="";
    String workDay="";
    String vistorByRoomid="";
    /**
     * Has no initial value, so it is null until updateMsg reaches the hour calculation. If parsing
     * stops earlier on the first call, the duration label is built from the text null.
     */
    String totalLiveTimeHour;
    String totalLiveTimeMin="";
    String totalInCome="";
    String MySenderNum="";
    String headUrl="";
    String nickname="";
    String iconUrl="";
    String process="";
    String myMessage="";
    String realSong="";

    private ImageView imageView_month,imageView_dengji,image_user_icon;
    private ProgressDialog progressDialog;
    private TextView user_name,textView_shouyi,textView_shichang,textView_tianshu;
    private GridView gridView;
    public static int gride_width,gride_height;
    private RelativeLayout relativeLayout_gridview;
    private LinearLayout linerlayout_gridview;
    private RefreshLayout refreshLayout;
    /**
     * Created once by initCallBack during initUI and handed to InstallUtils when the user confirms
     * an update. Its onStart creates progressDialog, so the other callbacks depend on onStart
     * having run first.
     */
    private InstallUtils.DownloadCallBack downloadCallBack;
    /**
     * Used by the receiver and the install callbacks; it holds the same text as the literal tag
     * used by the other log calls.
     */
    private String TAG = "tff";

    /**
     * setContentView must come before initUI, because initUI looks views up by id. initUI must
     * come before updateMsg, because updateMsg writes into those views and into the grid.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        initUI();
        // Parses whatever text GlobalData.home_msg holds at creation time; later refreshes call
        // updateMsg again with a freshly fetched response.
        updateMsg(GlobalData.home_msg);
    }



    /**
     * Finds the header views, sets the month badge from GlobalData.date, configures
     * pull-to-refresh and prepares the download callback. It does not load any data itself.
     */
    private void initUI() {

        imageView_month=(ImageView)findViewById(R.id.imageView_month);
        imageView_dengji=(ImageView)findViewById(R.id.imageView_dengji);
        image_user_icon=(ImageView)findViewById(R.id.image_user_icon);
        user_name=(TextView)findViewById(R.id.user_name);
        textView_shouyi=(TextView)findViewById(R.id.textView_shouyi);
        textView_shichang=(TextView)findViewById(R.id.textView_shichang);
        textView_tianshu=(TextView)findViewById(R.id.textView_tianshu);

        // Tapping the month badge opens the year-month picker, which changes GlobalData.date and
        // reloads the data for that month.
        imageView_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("tff","imageView_month OnClickListener ----");
                onYearMonthPicker();
            }
        });

        // Takes the characters at index 5 and 6 of a year-month-day string; for a value whose
        // month part is "03", month_3 is shown. A value with no match leaves the background
        // unchanged. A string shorter than seven characters makes substring throw
        // StringIndexOutOfBoundsException.
        String date_month= GlobalData.date.substring(5,7);
        Log.d("tff","initUI month = " +date_month);
        if(date_month.equals("01")){imageView_month.setBackgroundResource(R.drawable.month_1);}
        else if(date_month.equals("02")){imageView_month.setBackgroundResource(R.drawable.month_2);}
        else if(date_month.equals("03")){imageView_month.setBackgroundResource(R.drawable.month_3);}
        else if(date_month.equals("04")){imageView_month.setBackgroundResource(R.drawable.month_4);}
        else if(date_month.equals("05")){imageView_month.setBackgroundResource(R.drawable.month_5);}
        else if(date_month.equals("06")){imageView_month.setBackgroundResource(R.drawable.month_6);}
        else if(date_month.equals("07")){imageView_month.setBackgroundResource(R.drawable.month_7);}
        else if(date_month.equals("08")){imageView_month.setBackgroundResource(R.drawable.month_8);}
        else if(date_month.equals("09")){imageView_month.setBackgroundResource(R.drawable.month_9);}
        else if(date_month.equals("10")){imageView_month.setBackgroundResource(R.drawable.month_10);}
        else if(date_month.equals("11")){imageView_month.setBackgroundResource(R.drawable.month_11);}
        else if(date_month.equals("12")){imageView_month.setBackgroundResource(R.drawable.month_12);}


        // The avatar tap only writes a log line.
        image_user_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("tff","image_user_icon OnClickListener ----");
            }
        });

        refreshLayout=(RefreshLayout)findViewById(R.id.refreshLayout_home);
        // Only pull-down refresh is used; the footer load-more gesture is switched off.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setEnableFooterTranslationContent(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {

                Log.d("tff","setOnRefreshListener 111 ----");
                // Closes the refresh header after one second, whatever the network call below
                // returns, so the spinner does not wait for the request.
                refreshLayout.finishRefresh(1000);

                // Passes the five listed permissions to RxPermissionsTool on every refresh, before
                // the token check starts.
                RxPermissionsTool
                        .with(HomeActivity.this)
                        .addPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        .addPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        .addPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        .addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .addPermission(Manifest.permission.READ_PHONE_STATE)
                        .initPermission();

                // The token check does blocking HttpURLConnection I/O, which Android does not
                // allow on the main thread, so it runs on a new thread. Any screen update then
                // comes back through runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        CheckTokenAndRegisterid(GlobalData.token,GlobalData.registerid);
                    }
                }).start();

                Log.d("tff","setOnRefreshListener 222 ----");

            }
        });
        // Must run before any update dialog can call startDownload, since that passes
        // downloadCallBack, which is null until this runs.
        initCallBack();

    }

    /**
     * Parses the home JSON into the fields, updates the header and images, and rebuilds the grid
     * adapter. Each call also starts a fresh version check, so every successful refresh queues
     * another version-file download.
     */
    private void updateMsg(String home_msg) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The version file is requested by a path that contains the running version, for
                // example manxiangs/<version>/manxiang.txt.
                String filename = "manxiangs/" +GlobalData.version+ "/manxiang.txt";
                getVersionJsonFile(filename);
            }
        }).start();

        Log.d("tff","HomeActivity updateMsg  == " +home_msg);
        try {
            // Any missing key or malformed value raises JSONException and jumps to the catch
            // below. The fields set before that point keep their new values, and the rest keep
            // their old ones.
            JSONObject jsonObject = new JSONObject(home_msg);
            JSONObject starinfo = jsonObject.getJSONObject("starinfo");
            Log.d("tff","HomeActivity updateMsg starinfo == " +starinfo);
            MySenderNum = jsonObject.getString("thirtydaySenderNum");
            vistorByRoomid = jsonObject.getString("vistorByRoomid");
            // This default is replaced at the workDay reassignment below by the number of entries
            // in the live-time month array, so the workDay key only matters if parsing stops in
            // between.
            if(jsonObject.has("workDay")){
                workDay = jsonObject.getString("workDay");
            }
            else{workDay = "0";}
            headUrl = starinfo.getString("userlogo");
            nickname = starinfo.getString("nickname");
            iconUrl = starinfo.getString("badgeicon");
            JSONObject thirtydayIncome = jsonObject.getJSONObject("thirtydayIncome");
            todayIncome=thirtydayIncome.getString("today");
            // The raw value is divided by 10000 and rounded to two decimals: "12345" becomes
            // 1.2345 and then "1.23". Non-numeric text raises NumberFormatException, which the
            // JSONException catch does not handle.
            todayIncome = formatFloat(Float.valueOf(todayIncome) /10000);
            JSONArray month_thirtydayIncome = thirtydayIncome.getJSONArray("month");
            float totalInCome_1 = 0;
            // Adds up the income of every entry in the month array. An empty array gives 0, which
            // formatFloat shows as "0.0".
            for(int i=0;i<month_thirtydayIncome.length();i++){
                JSONObject tempjson = month_thirtydayIncome.getJSONObject(i);
                String tempfloat = tempjson.getString("income");
                totalInCome_1 += Float.valueOf(tempfloat);
            }
            // Example: entries "5000" and "15000" add up to 20000, which divided by 10000 shows as
            // "2.0".
            totalInCome = formatFloat(totalInCome_1/10000);
            JSONObject thirtydayLivetime = jsonObject.getJSONObject("thirtydayLivetime");
            todayLivetime=thirtydayLivetime.getString("today");
            JSONArray month_thirtydayLivetime = thirtydayLivetime.getJSONArray("month");
            // Adds the minutes of every live-time entry. Integer.valueOf needs whole-number text,
            // so a value such as "12.5" throws NumberFormatException.
            int totalLivetime = 0  ;
            for(int i=0; i<month_thirtydayLivetime.length(); i++){
                JSONObject tempjson = month_thirtydayLivetime.getJSONObject(i);
                String tempfloat = tempjson.getString("liveminute");

                totalLivetime += Integer.valueOf(tempfloat) ;
            }
            // Splits the total minutes into hours and leftover minutes: 135 minutes gives "2" and
            // "15", which later becomes the duration label 2小时15分.
            totalLiveTimeHour = String.valueOf(totalLivetime/60);
            totalLiveTimeMin = String.valueOf(totalLivetime%60);
            // The day count is the length of the live-time month array, so a month with 20 entries
            // shows 20 whatever the workDay key held.
            workDay = String.valueOf(month_thirtydayLivetime.length());
            JSONObject starProgress = jsonObject.getJSONObject("starProgress");
            process = starProgress.getString("level");
            myMessage = jsonObject.getString("starmess");
            // Sums the count field of every monthLevelNum entry into the figure shown on the 真唱数据
            // tile.
            JSONArray monthLevelNum = jsonObject.getJSONArray("monthLevelNum");
            int realSong_1 = 0;
            for(int i=0;i<monthLevelNum.length();i++){
                JSONObject tempjson = monthLevelNum.getJSONObject(i);
                String tempfloat = tempjson.getString("count");
                realSong_1 += Integer.valueOf(tempfloat);
            }
            realSong = String.valueOf(realSong_1);



            // The header views are written only after every field above parsed. A JSONException
            // skips these lines and the image loads, while the grid below is still rebuilt from
            // the field values.
            user_name.setText(nickname);
            textView_shouyi.setText(todayIncome);
            textView_shichang.setText(todayLivetime);
            textView_tianshu.setText(workDay);

            // The avatar is fetched on its own thread with a six-second connect timeout. The
            // decoded bitmap is applied through runOnUiThread, because views may only be changed
            // on the UI thread. If BitmapFactory cannot decode the stream it returns null, which
            // clears the image.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // headUrl is read when this thread runs, so a second updateMsg started
                        // quickly can change which address is fetched. Any failure, including a
                        // malformed URL, is only printed.
                        HttpURLConnection conn = (HttpURLConnection) new URL(headUrl).openConnection();
                        conn.setConnectTimeout(6000);
                        conn.setDoInput(true);
                        conn.setUseCaches(false);
                        InputStream is = conn.getInputStream();
                        final Bitmap bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                image_user_icon.setImageBitmap(bitmap);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            // Same download pattern as the avatar, using the badge icon address and writing into
            // imageView_dengji.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection conn = (HttpURLConnection) new URL(iconUrl).openConnection();
                        conn.setConnectTimeout(6000);
                        conn.setDoInput(true);
                        conn.setUseCaches(false);
                        InputStream is = conn.getInputStream();
                        final Bitmap bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView_dengji.setImageBitmap(bitmap);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();


            Log.d("tff","HomeActivity updateMsg  headUrl == " +headUrl);
            Log.d("tff","HomeActivity updateMsg  nickname == " +nickname);
            Log.d("tff","HomeActivity updateMsg  iconUrl == " +iconUrl);
            Log.d("tff","HomeActivity updateMsg  todayIncome == " +todayIncome);
            Log.d("tff","HomeActivity updateMsg  totalInCome == " +totalInCome);
            Log.d("tff","HomeActivity updateMsg  todayLivetime == " +todayLivetime);
            Log.d("tff","HomeActivity updateMsg  totalLiveTimeHour == " +totalLiveTimeHour);
            Log.d("tff","HomeActivity updateMsg  totalLiveTimeMin == " +totalLiveTimeMin);
            Log.d("tff","HomeActivity updateMsg  workDay == " +workDay);
            Log.d("tff","HomeActivity updateMsg  process == " +process);
            Log.d("tff","HomeActivity updateMsg  myMessage == " +myMessage);
            Log.d("tff","HomeActivity updateMsg  realSong == " +realSong);
            Log.d("tff","HomeActivity updateMsg  MySenderNum == " +MySenderNum);
            Log.d("tff","HomeActivity updateMsg  vistorByRoomid == " +vistorByRoomid);



        } catch (JSONException e) {
            e.printStackTrace();
        }



        // Built after the try block, so it is created even when parsing failed, using the hour and
        // minute fields from the last successful parse or their initial values.
        String totalLivetime = totalLiveTimeHour+"小时"+totalLiveTimeMin+"分";

        //新建一个选项对象，包含imageItem和stringItem
        final int icno_10 = R.drawable.home_xiaoxi;
        // The grid has two layouts. The first has nine tiles, including 我的进度 with an empty
        // message. The second has eight tiles and no progress tile. Each layout's icon, name and
        // message arrays must stay in the same order, because the click handler looks up names by
        // position.
        final int icno_11 = R.drawable.home_fangke;
        final int icno_13 = R.drawable.home_shichang;
        final int icno_14 = R.drawable.home_shouyi;
        final int icno_15 = R.drawable.home_tuhao;
        final int icno_16 = R.drawable.home_zhenchang;
        final int icno_17 = R.drawable.home_jindu;
        final int icno_18 = R.drawable.home_zhuanhuan;
        final int icno_19 = R.drawable.home_shezhi;
        String msg10,msg11,msg13,msg14,msg15,msg16,msg17,msg18,msg19;
        msg10 = myMessage; msg11 = vistorByRoomid; msg13 = totalLivetime;
        msg14 = totalInCome; msg15 = MySenderNum; msg16 = realSong; msg17= ""; msg18=""; msg19="";
        String name10,name11,name13,name14,name15,name16,name17,name18,name19;
        name10="我的消息";name11="我的访客";name13="我的时长";name14="我的收益";
        name15="我的土豪";name16="真唱数据";name17="我的进度";name18="转换";name19="设置";

        final int icno_20 = R.drawable.home_xiaoxi;
        final int icno_21 = R.drawable.home_fangke;
        final int icno_23 = R.drawable.home_shichang;
        final int icno_24 = R.drawable.home_shouyi;
        final int icno_25 = R.drawable.home_tuhao;
        final int icno_26 = R.drawable.home_zhenchang;
        final int icno_27 = R.drawable.home_zhuanhuan;
        final int icno_28 = R.drawable.home_shezhi;
        String msg20,msg21,msg23,msg24,msg25,msg26,msg27,msg28;
        msg20 = myMessage; msg21 = vistorByRoomid; msg23 = totalLivetime;
        msg24 = totalInCome; msg25 = MySenderNum; msg26 = realSong;  msg27=""; msg28="";
        String name20,name21,name23,name24,name25,name26,name27,name28;
        name20="我的消息";name21="我的访客";name23="我的时长";name24="我的收益";name25="我的土豪";
        name26="真唱数据";name27="转换";name28="设置";

        // The grid is looked up and given a new adapter each time updateMsg runs, replacing the
        // previous tiles.
        gridView = (GridView) findViewById(R.id.gridview);

        ArrayList<HashMap<String, Object>> meumList = new ArrayList<HashMap<String, Object>>();
        // The layout depends on the last character of GlobalData.monthincome: one ending in "1"
        // gives nine tiles and one ending in "2" gives eight. Any other ending leaves meumList
        // empty and the grid shows no tiles.
        if (GlobalData.monthincome.endsWith("1")){

            int[] icons = {icno_10,icno_11,icno_13,icno_14,icno_15,icno_16,icno_17,icno_18,icno_19};
            String[] names = {name10,name11,name13,name14,name15,name16,name17,name18,name19};
            String[] msgs = {msg10,msg11,msg13,msg14,msg15,msg16,msg17,msg18,msg19};

            // Each tile is a map keyed by the same three names the SimpleAdapter is given, so the
            // adapter can find the icon, title and message for each grid cell.
            for(int i=0;i<icons.length;i++)
            {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("itemImage", icons[i]);
                map.put("itemText", names[i]);
                map.put("itemMsg", msgs[i]);
                meumList.add(map);
            }
        }
        else if (GlobalData.monthincome.endsWith("2")){
            int[] icons = {icno_20,icno_21,icno_23,icno_24,icno_25,icno_26,icno_27,icno_28};
            String[] names = {name20,name21,name23,name24,name25,name26,name27,name28};
            String[] msgs = {msg20,msg21,msg23,msg24,msg25,msg26,msg27,msg28};

            for(int i=0;i<icons.length;i++)
            {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("itemImage", icons[i]);
                map.put("itemText", names[i]);
                map.put("itemMsg", msgs[i]);
                meumList.add(map);
            }
        }

        // SimpleAdapter binds by matching position in the two arrays: itemImage, an int drawable
        // id, goes into R.id.itemImage as an image, and the two strings go into the two text views
        // of R.layout.item.
        SimpleAdapter saImageItems = new SimpleAdapter(this,
                meumList,
                R.layout.item,
                new String[] { "itemImage","itemText","itemMsg" },
                new int[] { R.id.itemImage,R.id.itemText,R.id.itemMsg });
        gridView.setAdapter(saImageItems);
        // The handler re-reads GlobalData.monthincome at click time and rebuilds the name array
        // for that layout, so a position is mapped through the same order used to build the tiles.
        // If monthincome ends in neither digit, a click does nothing.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()//添加点击
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id)
            {
                Log.d("tff","gridView.setOnItemClickListener  position == "+position );
                Log.d("tff","gridView.setOnItemClickListener  LoginActivity.monthincome == "+GlobalData.monthincome );
                Log.d("tff","gridView.setOnItemClickListener  LoginActivity.monthincome.endsWith(1) == "+GlobalData.monthincome.endsWith("1"));

                if (GlobalData.monthincome.endsWith("1")){
                    String [] names = {name10,name11,name13,name14,name15,name16,name17,name18,name19};
                    Log.d("tff","gridView.setOnItemClickListener  name == "+names[position] );
                    // Positions 0 to 6 of the nine-tile layout share one action: they write the
                    // tapped tile's name into the static
                    // WebViewActivity.webview_home_button_click_name and then start
                    // WebViewActivity.
                    if (position==0){
                        WebViewActivity.webview_home_button_click_name = names[position];
                        Intent intent_webview=new Intent(HomeActivity.this, WebViewActivity.class);
                        startActivity(intent_webview);

                    }
                    else if (position==1){
                        WebViewActivity.webview_home_button_click_name = names[position];
                        Intent intent_webview=new Intent(HomeActivity.this, WebViewActivity.class);
                        startActivity(intent_webview);

                    }
                    else if (position==2){
                        WebViewActivity.webview_home_button_click_name = names[position];
                        Intent intent_webview=new Intent(HomeActivity.this, WebViewActivity.class);
                        startActivity(intent_webview);

                    }
                    else if (position==3){
                        WebViewActivity.webview_home_button_click_name = names[position];
                        Intent intent_webview=new Intent(HomeActivity.this, WebViewActivity.class);
                        startActivity(intent_webview);

                    }
                    else if (position==4){
                        WebViewActivity.webview_home_button_click_name = names[position];
                        Intent intent_webview=new Intent(HomeActivity.this, WebViewActivity.class);
                        startActivity(intent_webview);

                    }
                    else if (position==5){
                        WebViewActivity.webview_home_button_click_name = names[position];
                        Intent intent_webview=new Intent(HomeActivity.this, WebViewActivity.class);
                        startActivity(intent_webview);

                    }
                    else if (position==6){
                        WebViewActivity.webview_home_button_click_name = names[position];
                        Intent intent_webview=new Intent(HomeActivity.this, WebViewActivity.class);
                        startActivity(intent_webview);

                    }
                    else if (position==7){
                        // Position 7 of the nine-tile layout, the 转换 tile, opens ZhuanHuanActivity
                        // instead of the web view.
                        Intent intent_zhuanhuan=new Intent(HomeActivity.this, ZhuanHuanActivity.class);
                        startActivity(intent_zhuanhuan);
                    }
                    else if (position==8){
                        // Position 8, the last of the nine tiles, opens SheZhiActivity.
                        Intent intent_shezhi=new Intent(HomeActivity.this, SheZhiActivity.class);
                        startActivity(intent_shezhi);
                    }

                }
                else if (GlobalData.monthincome.endsWith("2")){
                    // In the eight-tile layout there is no progress tile, so conversion and
                    // settings move up to positions 6 and 7.
                    String [] names = {name20,name21,name23,name24,name25,name26,name27,name28};
                    Log.d("tff","gridView.setOnItemClickListener  name == "+names[position] );

                    // Positions 0 to 5 here store the tile name and open WebViewActivity, the same
                    // way as in the nine-tile branch.
                    if (position==0){
                        WebViewActivity.webview_home_button_click_name = names[position];
                        Intent intent_webview=new Intent(HomeActivity.this, WebViewActivity.class);
                        startActivity(intent_webview);

                    }
                    else if (position==1){
                        WebViewActivity.webview_home_button_click_name = names[position];
                        Intent intent_webview=new Intent(HomeActivity.this, WebViewActivity.class);
                        startActivity(intent_webview);

                    }
                    else if (position==2){
                        WebViewActivity.webview_home_button_click_name = names[position];
                        Intent intent_webview=new Intent(HomeActivity.this, WebViewActivity.class);
                        startActivity(intent_webview);

                    }
                    else if (position==3){
                        WebViewActivity.webview_home_button_click_name = names[position];
                        Intent intent_webview=new Intent(HomeActivity.this, WebViewActivity.class);
                        startActivity(intent_webview);

                    }
                    else if (position==4){
                        WebViewActivity.webview_home_button_click_name = names[position];
                        Intent intent_webview=new Intent(HomeActivity.this, WebViewActivity.class);
                        startActivity(intent_webview);

                    }
                    else if (position==5){
                        WebViewActivity.webview_home_button_click_name = names[position];
                        Intent intent_webview=new Intent(HomeActivity.this, WebViewActivity.class);
                        startActivity(intent_webview);

                    }
                    else if (position==6){
                        Intent intent_zhuanhuan=new Intent(HomeActivity.this, ZhuanHuanActivity.class);
                        startActivity(intent_zhuanhuan);
                    }
                    else if (position==7){
                        Intent intent_shezhi=new Intent(HomeActivity.this, SheZhiActivity.class);
                        startActivity(intent_shezhi);
                    }

                }

            }
        });

        Bitmap bitmap = null;
        // A 3000 by 3000 ARGB_8888 bitmap uses 4 bytes per pixel, which is 36,000,000 bytes, and a
        // new one is allocated on every updateMsg call.
        bitmap = Bitmap.createBitmap(3000, 3000, Bitmap.Config.ARGB_8888); // 固定3000x3000的bitmap
        Drawable drawableBg = new BitmapDrawable(bitmap); // 创建drawable
        Canvas canvas = new Canvas(bitmap); // 创建一个画布
        Paint mLinePaint = new Paint(); //画笔
        mLinePaint.setColor(Color.rgb(208,208,208) ); // 设置线条的颜色
        mLinePaint.setStyle(Paint.Style.STROKE); //设置的style是STROKE，即只画线条
        mLinePaint.setStrokeWidth(8); //设置线条的宽度，单位是像素
        // Two horizontal lines at y 1000 and 2000 and two vertical lines at x 1000 and 2000 split
        // the bitmap into thirds. The vertical lines stop at 2900. A BitmapDrawable is stretched
        // to the view's bounds, so these lines fall at the grid's thirds whatever its size.
        canvas.drawLine(0,1000,3000,1000,mLinePaint);//横线
        canvas.drawLine(0,2000,3000,2000,mLinePaint);
        canvas.drawLine(1000,0,1000,2900,mLinePaint);
        canvas.drawLine(2000,0,2000,2900,mLinePaint);
        drawableBg.draw(canvas);
        // The drawn lines act as the cell dividers behind the three-column tiles.
        gridView.setBackground(drawableBg);

    }


    /**
     * Opens a year-month picker that starts on the current month. Choosing a month rewrites
     * GlobalData.date and reloads the data through the token check.
     */
    public void onYearMonthPicker() {
        Calendar c1 = Calendar.getInstance();
        int year_1 = c1.get(Calendar.YEAR);
        Calendar c2=Calendar.getInstance();
        // Calendar.MONTH counts from 0, so January is 0 and becomes 1 after the +1 the picker
        // expects.
        int month_1 = c2.get(Calendar.MONTH)+1;

        Log.d("tff ","onYearMonthPicker year = " +year_1);
        Log.d("tff ","onYearMonthPicker month = " +month_1);

        DatePicker picker = new DatePicker(this,DatePicker.YEAR_MONTH);
        picker.setGravity(Gravity.CENTER);
        double screenpixel=picker.getScreenWidthPixels();
        // The picker is sized to 60 percent of the screen width; for example, 1080 pixels gives
        // 648.
        picker.setWidth((int)(screenpixel*0.6d));
        picker.setRangeStart(2017, 1, 14);
        // The end of the range is the last month of the current year, so the months after the
        // current one can still be chosen.
        picker.setRangeEnd(year_1, 12, 11);
        picker.setSelectedItem(year_1, month_1);
        picker.setOnDatePickListener(new DatePicker.OnYearMonthPickListener() {
            @Override
            public void onDatePicked(String year, String month) {
                // The day is always set to 01. The month comparisons below expect two-digit text
                // such as "03", so the picker's month string is used as given.
                GlobalData.date = year+"-"+month+"-01";

                if(month.equals("01")){imageView_month.setBackgroundResource(R.drawable.month_1);}
                else if(month.equals("02")){imageView_month.setBackgroundResource(R.drawable.month_2);}
                else if(month.equals("03")){imageView_month.setBackgroundResource(R.drawable.month_3);}
                else if(month.equals("04")){imageView_month.setBackgroundResource(R.drawable.month_4);}
                else if(month.equals("05")){imageView_month.setBackgroundResource(R.drawable.month_5);}
                else if(month.equals("06")){imageView_month.setBackgroundResource(R.drawable.month_6);}
                else if(month.equals("07")){imageView_month.setBackgroundResource(R.drawable.month_7);}
                else if(month.equals("08")){imageView_month.setBackgroundResource(R.drawable.month_8);}
                else if(month.equals("09")){imageView_month.setBackgroundResource(R.drawable.month_9);}
                else if(month.equals("10")){imageView_month.setBackgroundResource(R.drawable.month_10);}
                else if(month.equals("11")){imageView_month.setBackgroundResource(R.drawable.month_11);}
                else if(month.equals("12")){imageView_month.setBackgroundResource(R.drawable.month_12);}

                // The reload reuses the token check. When the token is accepted, getHomeMessage
                // sends the new GlobalData.date, and the grid is rebuilt through updateMsg.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        CheckTokenAndRegisterid(GlobalData.token,GlobalData.registerid);
                    }
                }).start();

            }
        });
        picker.show();
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * POSTs token, registerid and date as form text to GlobalData.url_home_message. On HTTP 200 it
     * stores the body in GlobalData.home_msg and posts updateMsg with it to the UI thread. Any
     * other status code does nothing. The return value is null on every path.
     */
    private String getHomeMessage(String token, String registerid, String date) {
        Log.d("tff","getHomeMessage registerid == "+registerid +"/ date == "+ date);
        String url = GlobalData.url_home_message;
        HttpURLConnection c = null;
        try {
            URL u = new URL(url);
            //我们返回的是一个HttpURLConnection对象
            c = (HttpURLConnection) u.openConnection();
            //设置请求超时为5秒
            c.setConnectTimeout(5000);
            //设置请求方式为Post
            c.setRequestMethod("POST");

            //准备post数据
            StringBuilder tempParams = new StringBuilder();
            // The values are appended without URL encoding, so characters such as & or = inside a
            // token become part of the form structure.
            tempParams.append("token=").append(token);
            tempParams.append("&registerid=").append(registerid);
            tempParams.append("&date=").append(date);
            String params = tempParams.toString();

            //设置将要请求正文的内容对应的系统类型
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            //设置将要请求正文的长度
            c.setRequestProperty("Content-Length", ""+params.length());
            //设置请求正文是否需要外界输入，即是否使用流
            c.setDoOutput(true);

            //获得输出流
            OutputStream outStream = c.getOutputStream();
            //向服务器写正文内容
            outStream.write(params.getBytes());

            //响应码为200表示请求成功
            int responseCode = c.getResponseCode();
            Log.d("tff","responseCode == "+responseCode);
            String msg = "";
            if (responseCode == HttpURLConnection.HTTP_OK) {
                //BufferedReader用于缓冲从字符输入流读取的文本，用以提高效率
                //Reader：用于读取字符流的抽象类
                //InputStreamReader：连接字节流和字符流，把字节流转换为字符流。
                //getInputStream()：返回从此打开的连接读取文件中的内容的输入流。
                BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                String line = null;

                // readLine drops line endings, so each line gets "\n" added back. A one-line body
                // therefore ends with a newline, which JSONObject ignores as whitespace.
                while ((line = br.readLine()) != null) {
                    //由于readLine()不会读取行结束符（如"\n"），这里让每行都加个换行
                    msg += line + "\n";
                }
                br.close();
                //关闭网络连接
                c.disconnect();
                // The raw body is saved before it is parsed. If the body is not valid JSON,
                // home_msg still holds it, but the JSONException skips the screen update.
                GlobalData.home_msg = msg;
                JSONObject jsonObj = new JSONObject(msg);
                Log.d("tff","jsonObj == "+ jsonObj.toString());
                final String finalMsg = msg;

                // updateMsg writes to views, so it is posted to the UI thread instead of being
                // called from this worker thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateMsg(finalMsg);
                    }
                });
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
            if (c != null) c.disconnect();
        }
        return null;
    }

    /**
     * POSTs the filename to GlobalData.url_getMaxApk. On HTTP 200, the response is only logged;
     * the file actually downloaded comes from GlobalData.download_url_base plus the version. The
     * UI-thread step deletes any old copy, enqueues a DownloadManager task, keeps its id in
     * mTaskId and registers the completion receiver.
     */
    private String getVersionJsonFile(String filename) {
        Log.d("tff","getVersionFile filename == "+ filename);
        String url = GlobalData.url_getMaxApk;
        HttpURLConnection c = null;
        try {
            URL u = new URL(url);
            //我们返回的是一个HttpURLConnection对象
            c = (HttpURLConnection) u.openConnection();
            //设置请求超时为5秒
            c.setConnectTimeout(5000);
            //设置请求方式为Post
            c.setRequestMethod("POST");

            //准备post数据
            StringBuilder tempParams = new StringBuilder();
            tempParams.append("filename=").append(filename);
            String params = tempParams.toString();

            //设置将要请求正文的内容对应的系统类型
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            //设置将要请求正文的长度
            c.setRequestProperty("Content-Length", ""+params.length());
            //设置请求正文是否需要外界输入，即是否使用流
            c.setDoOutput(true);

            //获得输出流
            OutputStream outStream = c.getOutputStream();
            //向服务器写正文内容
            outStream.write(params.getBytes());

            //响应码为200表示请求成功
            int responseCode = c.getResponseCode();
            Log.d("tff","responseCode == "+responseCode);
            String msg = "";
            if (responseCode == HttpURLConnection.HTTP_OK) {
                //BufferedReader用于缓冲从字符输入流读取的文本，用以提高效率
                //Reader：用于读取字符流的抽象类
                //InputStreamReader：连接字节流和字符流，把字节流转换为字符流。
                //getInputStream()：返回从此打开的连接读取文件中的内容的输入流。
                BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                String line = null;

                while ((line = br.readLine()) != null) {
                    //由于readLine()不会读取行结束符（如"\n"），这里让每行都加个换行
                    msg += line + "\n";
                }
                br.close();
                //关闭网络连接
                c.disconnect();
                Log.d("tff"," getVersionJsonFile msg == "+ msg);

                String json_url = msg;
                Log.d("tff"," getVersionJsonFile json_url == "+ json_url);


                final String final_json_url = json_url;

                // The enqueue and receiver registration are posted to the UI thread, so mTaskId is
                // written on the same thread where onReceive later reads it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // The old Downloads/manxiang.txt is deleted first so the new download
                            // can use the exact name the receiver later reads. DownloadManager
                            // does not overwrite a file that already exists there.
                            String filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "manxiang.txt";
                            File file=new File(filepath);
                            file.delete();
                            Log.d("tff"," 找到文件所在的路径并删除该文件 ffff ");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        String path_new_apk = GlobalData.download_url_base+GlobalData.version+"/manxiang.txt";

                        Log.d("tff"," getVersionJsonFile Uri.parse(json_url) == "+ Uri.parse(final_json_url));

                        DownloadManager.Request r = new DownloadManager.Request(Uri.parse(path_new_apk));

                        r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "manxiang.txt");
                        DownloadManager dManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        //添加一个下载任务，将id储存起来
                        mTaskId = dManager.enqueue(r);
                        try {
                            // unregisterReceiver throws IllegalArgumentException, a
                            // RuntimeException, for a receiver that is not registered. Catching it
                            // lets the first call go through, and later calls avoid registering
                            // the same receiver twice.
                            unregisterReceiver(receiver); //先注销，避免重复注册
                        } catch (RuntimeException e) {
                        }
                        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    }
                });

            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.disconnect();
        }
        return null;
    }

    /**
     * Reads the whole file into a byte array sized from File.length() and decodes it as UTF-8. A
     * missing file has length 0 and makes FileInputStream throw, which shows a toast and returns
     * null. The caller uses that null to stop.
     */
    private String loadFromSDFile(String filepath) {
        String msg=null;
        try{
            File file = new File(filepath);
            byte[] buffer = new byte[(int)file.length()];
            try (FileInputStream fis = new FileInputStream(file)) {
                // A single read call fills the buffer. The byte count it returns is not checked.
                fis.read(buffer);
            }

            //将byte数组用UTF-8编码表转换成字符串
            msg = new String(buffer,"UTF-8");
        }
        catch(Exception e){
            e.printStackTrace();
            Toast.makeText(this,"没有找到指定文件", Toast.LENGTH_SHORT).show();
        }
        return msg;
    }

    /**
     * Handles DownloadManager completion broadcasts for the version file. On success it reads the
     * file, stores version_newest and, when the running version compares lower, starts the lookup
     * of the new APK address on a worker thread.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, ">>>   onReceive  ------------------------");

            DownloadManager.Query query = new DownloadManager.Query();
            //在广播中取出下载任务的id
            query.setFilterById(mTaskId);
            Cursor c = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).query(query);
            // moveToFirst is false when no row matches the id, and the cursor is then just closed.
            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                switch (status) {
                    // These cases have no break between them, so a paused task logs three lines, a
                    // pending one logs two and a running one logs one before the break.
                    case DownloadManager.STATUS_PAUSED:
                        Log.d(TAG, ">>>下载暂停");
                    case DownloadManager.STATUS_PENDING:
                        Log.d(TAG, ">>>下载延迟");
                    case DownloadManager.STATUS_RUNNING:
                        Log.d(TAG, ">>>正在下载");
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Log.d(TAG, ">>>下载完成");
                        //读取下载的版本文件，版本较旧时获取新apk地址

                        String downloadpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                                + File.separator + "manxiang.txt";
                        Log.d("tff","  downloadPath == "+ downloadpath);
                        String json = loadFromSDFile(downloadpath);
                        Log.d("tff","  json ---- == "+ json);
                        // A null from loadFromSDFile, meaning the read failed, ends the success
                        // case without parsing.
                        if (json == null) break;

                        try {
                            JSONObject Max_Version = new JSONObject(json);
                            if(Max_Version.has("version_newest")){
                                GlobalData.version_newest = Max_Version.getString("version_newest");
                                // A newer APK is looked up only when compareVersion returns a
                                // negative value for the running version against version_newest. A
                                // file without version_newest leaves GlobalData.version_newest
                                // unchanged.
                                if (GlobalData.compareVersion(GlobalData.version, GlobalData.version_newest) < 0){
                                    // onReceive runs on the main thread, and
                                    // getNewApkFileDownloadUrl does blocking network I/O, so it is
                                    // started on a new thread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String filename = "manxiangs/lastest/manxiangshuju.apk";
                                            getNewApkFileDownloadUrl(filename);
                                        }
                                    }).start();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                    case DownloadManager.STATUS_FAILED:
                        Log.d(TAG, ">>>下载失败");
                        break;
                }
            }
            c.close();
        }
    };
    /**
     * Shared between the enqueue step in getVersionJsonFile and the receiver. It is 0 before the
     * first enqueue.
     */
    private long mTaskId;
    /**
     * The callback drives a horizontal, non-cancelable progress dialog: onStart creates and shows
     * it, onLoading updates it, and the completion and failure paths dismiss it. Because the
     * dialog is created only in onStart, the other methods expect InstallUtils to call onStart
     * first.
     */
    private void initCallBack() {
        downloadCallBack = new InstallUtils.DownloadCallBack() {
            @Override
            public void onStart() {
                Log.i(TAG,"InstallUtils---onStart");
                //开始下载
                progressDialog = new ProgressDialog(HomeActivity.this);// 进度条，在下载的时候实时更新进度，提高用户友好度
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            public void onComplete(String path) {
                Log.i(TAG,"InstallUtils---onComplete:"+path);
                // When the download finishes, the APK at the returned path goes to
                // InstallUtils.installAPK. The dialog is dismissed on both install success and
                // install failure, and a failure also shows a toast.
                InstallUtils.installAPK(HomeActivity.this, path, new InstallUtils.InstallCallBack() {
                    @Override
                    public void onSuccess() {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onFail(Exception e) {
                        progressDialog.dismiss();
                        Toast.makeText(HomeActivity.this, "安装失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onLoading(long total, long current) {
                Log.i(TAG,"InstallUtils----onLoading:-----total:"+total+",current:"+current);
                // The multiplication is done in long, so large byte counts do not overflow before
                // the division; 500000 of 2000000 bytes gives 25.
                int progress= (int) (current*100/total);
                progressDialog.setProgress(progress);
            }

            @Override
            public void onFail(Exception e) {
                // A failed download dismisses the dialog and shows a short toast; nothing is
                // retried.
                Log.i(TAG,"InstallUtils---onFail:"+e.getMessage());
                progressDialog.dismiss();
                Toast.makeText(HomeActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void cancle() {
                // Cancellation only writes a log line.
                Log.i(TAG,"InstallUtils---cancle");
            }
        };
    }

    /**
     * POSTs the APK path to GlobalData.url_getMaxApk and takes the body, with double quotes
     * removed, as the download address. A UI-thread dialog shows GlobalData.version_newest, and
     * its confirm button starts InstallUtils with that address and downloadCallBack. Non-200
     * responses show nothing, and the return value is null on every path.
     */
    private String getNewApkFileDownloadUrl(String filename) {
        Log.d("tff","getNewApkFileDownloadUrl filename == "+ filename);
        String url = GlobalData.url_getMaxApk;
        HttpURLConnection c = null;
        try {
            URL u = new URL(url);
            //我们返回的是一个HttpURLConnection对象
            c = (HttpURLConnection) u.openConnection();
            //设置请求超时为5秒
            c.setConnectTimeout(5000);
            //设置请求方式为Post
            c.setRequestMethod("POST");

            //准备post数据
            StringBuilder tempParams = new StringBuilder();
            tempParams.append("filename=").append(filename);
            String params = tempParams.toString();

            //设置将要请求正文的内容对应的系统类型
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            //设置将要请求正文的长度
            c.setRequestProperty("Content-Length", ""+params.length());
            //设置请求正文是否需要外界输入，即是否使用流
            c.setDoOutput(true);

            //获得输出流
            OutputStream outStream = c.getOutputStream();
            //向服务器写正文内容
            outStream.write(params.getBytes());

            //响应码为200表示请求成功
            int responseCode = c.getResponseCode();
            Log.d("tff","responseCode == "+responseCode);
            String msg = "";
            if (responseCode == HttpURLConnection.HTTP_OK) {
                //BufferedReader用于缓冲从字符输入流读取的文本，用以提高效率
                //Reader：用于读取字符流的抽象类
                //InputStreamReader：连接字节流和字符流，把字节流转换为字符流。
                //getInputStream()：返回从此打开的连接读取文件中的内容的输入流。
                BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                String line = null;

                while ((line = br.readLine()) != null) {
                    //由于readLine()不会读取行结束符（如"\n"），这里让每行都加个换行
                    msg += line + "\n";
                }
                br.close();
                //关闭网络连接
                c.disconnect();
                Log.d("tff"," getNewApkFileDownloadUrl msg == "+ msg);

                // Removing the double quotes turns a body sent as a JSON string literal into plain
                // address text.
                String path_new_apk = msg.replace("\"","");
                final String apk_download_url = path_new_apk;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView tv = new TextView(HomeActivity.this);
                        tv.setText("新版本"+GlobalData.version_newest+ "，请确定下载安装！");
                        tv.setPadding(10, 40, 10, 30);
                        tv.setGravity(Gravity.CENTER);
                        tv.setTextSize(14);
                        // The dialog has only a positive button, so the which check passes only
                        // for 确定. Dismissing the dialog any other way starts nothing.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    Log.d("tff"," 跳转链接    到浏览器 ----------------------------- ");
                                    Log.d("tff"," 跳转链接    path_new_apk = " +apk_download_url);

                                    // The APK is saved under the name update, and progress and
                                    // installation go through downloadCallBack, which initCallBack
                                    // built before this.
                                    InstallUtils.with(HomeActivity.this)
                                            //必须-下载地址
                                            .setApkUrl(apk_download_url)
                                            .setApkName("update")
                                            //非必须-下载回调
                                            .setCallBack(downloadCallBack)
                                            //开始下载
                                            .startDownload();

                                }
                            }

                        };

                        new AlertDialog.Builder(HomeActivity.this).setTitle("温馨提示").setView(tv).setPositiveButton("确定", listener).create().show(); // 显示对话框

                    }
                });

            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.disconnect();
        }
        return null;
    }

    /**
     * Runs on a worker thread. It POSTs token and registerid to GlobalData.url_checkRegisterid and
     * parses the 200 response. If the reply has a token key, the home data is fetched on this same
     * thread. If not, the auto-login flag is set to "2" and a dialog offers a path back to
     * LoginActivity.
     */
    private void CheckTokenAndRegisterid(String token, String registerid) {
        Log.d("tff","getHomeMessage registerid == "+registerid );
        String url = GlobalData.url_checkRegisterid;
        HttpURLConnection c = null;
        try {
            URL u = new URL(url);
            //我们返回的是一个HttpURLConnection对象
            c = (HttpURLConnection) u.openConnection();
            //设置请求超时为5秒
            c.setConnectTimeout(5000);
            //设置请求方式为Post
            c.setRequestMethod("POST");

            //准备post数据
            StringBuilder tempParams = new StringBuilder();
            tempParams.append("token=").append(token).append("&registerid=").append(registerid);
            String params = tempParams.toString();

            //设置将要请求正文的内容对应的系统类型
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            //设置将要请求正文的长度
            c.setRequestProperty("Content-Length", ""+params.length());
            //设置请求正文是否需要外界输入，即是否使用流
            c.setDoOutput(true);

            //获得输出流
            OutputStream outStream = c.getOutputStream();
            //向服务器写正文内容
            outStream.write(params.getBytes());

            //响应码为200表示请求成功
            int responseCode = c.getResponseCode();
            Log.d("tff","responseCode == "+responseCode);
            String msg = "";
            if (responseCode == HttpURLConnection.HTTP_OK) {
                //BufferedReader用于缓冲从字符输入流读取的文本，用以提高效率
                //Reader：用于读取字符流的抽象类
                //InputStreamReader：连接字节流和字符流，把字节流转换为字符流。
                //getInputStream()：返回从此打开的连接读取文件中的内容的输入流。
                BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                String line = null;

                while ((line = br.readLine()) != null) {
                    //由于readLine()不会读取行结束符（如"\n"），这里让每行都加个换行
                    msg += line + "\n";
                }
                br.close();
                //关闭网络连接
                c.disconnect();
                // The check response is stored in GlobalData.home_msg first. getHomeMessage then
                // overwrites it when the token is accepted, and in the other case home_msg keeps
                // this check reply.
                GlobalData.home_msg = msg;
                JSONObject jsonObj = new JSONObject(msg);
                Log.d("tff","CheckTokenAndRegisterid jsonObj == "+ jsonObj.toString());
                if(jsonObj.has("token")){

                    // The GlobalData values are passed here, not this method's parameters; both
                    // callers pass the same GlobalData token and registerid anyway.
                    getHomeMessage(GlobalData.token,GlobalData.registerid,GlobalData.date);
                }
                else{

                    // getString throws JSONException when the reply has no msg key. The catch
                    // below takes it, and the preference write and the dialog are then skipped.
                    Log.d("tff","CheckTokenAndRegisterid _msg == "+ jsonObj.getString("msg"));
                    SharedPreferences.Editor editor = getSharedPreferences("User",MODE_PRIVATE).edit();
                    editor.putString("isauto","2");
                    // commit writes synchronously and blocks until the write finishes, which is
                    // acceptable because this runs on the worker thread.
                    editor.commit();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView tv = new TextView(HomeActivity.this);
                            tv.setText("您已在其他设备登录，如非本人操作，请及时更改密码");
                            tv.setPadding(10, 40, 10, 30);
                            tv.setGravity(Gravity.CENTER);
                            tv.setTextSize(14);
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // Only the confirm button starts LoginActivity. This activity
                                    // stays in the back stack under it.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        Log.d("tff","CheckTokenAndRegisterid which == DialogInterface.BUTTON_POSITIVE ");
                                        Intent intent = new Intent(HomeActivity.this,LoginActivity.class);
                                        startActivity(intent);
                                    }
                                }

                            };
                            new AlertDialog.Builder(HomeActivity.this).setTitle("温馨提示").setView(tv).setPositiveButton("确定", listener).create().show(); // 显示对话框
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
            if (c != null) c.disconnect();
        }
    }

    /**
     * With an empty body the back press is consumed, so Back does not close the home screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The receiver is registered only after a version request reaches its UI-thread step.
     * Unregistering inside try keeps the IllegalArgumentException for a never-registered receiver
     * from breaking destruction.
     */
    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(receiver); //注销下载状态广播
        } catch (RuntimeException e) {
        }
        super.onDestroy();
    }

    /**
     * Rounds to two decimals by scaling: 1.2345 becomes 123.45, Math.round gives 123, and dividing
     * by 100 gives 1.23. String.valueOf on a float drops trailing zeros past the first decimal, so
     * 2 shows as "2.0".
     */
    private String formatFloat(float date) {
        float r = Math.round(date*100);
        return String.valueOf(r/100);
    }

}
