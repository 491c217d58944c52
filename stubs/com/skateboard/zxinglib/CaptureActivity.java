/*
 * Stand-in for the QR scanner library's CaptureActivity (its camera can't be had here).
 * In place of the camera it reads the picture from the image file named by the setting
 * (system property) "scan.image" and decodes the QR code in it with ZXing. A code found:
 * RESULT_OK with its text under KEY_DATA; no file or no code: RESULT_CANCELED with no data.
 */
package com.skateboard.zxinglib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;

import javax.imageio.ImageIO;

public class CaptureActivity extends Activity {

    public static final String KEY_DATA = "data";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            BufferedImageLuminanceSource picture = new BufferedImageLuminanceSource(
                    ImageIO.read(new File(System.getProperty("scan.image"))));
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(picture))).getText();
            setResult(RESULT_OK, new Intent().putExtra(KEY_DATA, text));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
