/*
 * Static helpers: posting delayed work to the main thread through one shared Handler, opening a
 * link with an ACTION_VIEW intent, and turning a url into a QR code PNG inlined as a base64 data
 * link. The link and QR helpers return quietly on a null url or on failure.
 */
package com.dortevo.smartyoutubetv2.common.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;

public class Utils {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final int QR_SIZE_PX = 300;

    public static void postDelayed(Runnable callback, long delayMs) {
        // The callback runs on the main thread, whatever thread calls this.
        sHandler.postDelayed(callback, delayMs);
    }

    /**
     * Opens the link in a browser or another app that handles it.
     */
    public static void openLinkExt(Context context, String url) {
        if (url == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the context may not be an activity, and starting an activity from another
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * A QR code of the url, drawn here, as a data: link that Glide loads.
     */
    public static String toQrCodeLink(String url) {
        if (url == null) {
            return null;
        }
        try {
            // The matrix is 300 by 300, the same size as the bitmap, so every get(x, y) in the
            // loop below is in range.
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, QR_SIZE_PX, QR_SIZE_PX);
            Bitmap bitmap = Bitmap.createBitmap(QR_SIZE_PX, QR_SIZE_PX, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < QR_SIZE_PX; x++) {
                for (int y = 0; y < QR_SIZE_PX; y++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // NO_WRAP keeps the base64 text on one line, with no line breaks inside the data link.
            return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }
}
