// Stand-in for com.uuzuche.lib_zxing.activity.CaptureActivity (lib_zxing, not served here). The camera is a
// device: its frame is a picture file, named by the Intent extra "image_path" or else by the JVM system property
// "zxing.capture.image". The frame is decoded with com.google.zxing:core and returned as the caller reads it:
// extras "result_type" 1 with "result_string", or "result_type" 2 when no code could be read.
package com.uuzuche.lib_zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CaptureActivity extends Activity {

    public static final String IMAGE_PATH = "image_path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String path = getIntent().getStringExtra(IMAGE_PATH);
        if (path == null) {
            path = System.getProperty("zxing.capture.image");
        }
        String text = path == null ? null : decode(path);

        Bundle bundle = new Bundle();
        if (text != null) {
            bundle.putInt("result_type", 1);
            bundle.putString("result_string", text);
        } else {
            bundle.putInt("result_type", 2);
        }
        Intent data = new Intent();
        data.putExtras(bundle);
        // This stub finishes at once with RESULT_OK; the library's scan screen stays open on the
        // camera until a code is read or the user leaves.
        setResult(RESULT_OK, data);
        finish();
    }

    private String decode(String path) {
        Bitmap bitmap = null;
        try {
            InputStream in = new FileInputStream(path);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            Log.d("tff", "CaptureActivity no frame in " + path + ": " + e);
        }
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            return result.getText();
        } catch (Exception e) {
            Log.d("tff", "CaptureActivity decode failed: " + e);
            return null;
        }
    }
}
