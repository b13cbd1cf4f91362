/*
 * Writes a bitmap to the app's private files directory as a JPEG and returns the file's absolute
 * path. saveImage first stores the bitmap at quality 100. compressImageFile then reads that file
 * back and overwrites it at quality 80, so the returned path points to the smaller file.
 */
package com.syderix.qrcode.scanner.reader.free.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class BitmapSaver {
    private Bitmap bitmap;
    private Activity activity;
    private Rect frameRect;
    private String content;

    public BitmapSaver(Bitmap bitmap, Rect frameRect, String content, Activity activity) {
        this.bitmap = bitmap;
        this.activity = activity;
        this.frameRect = frameRect;
        this.content = content;
    }

    /**
     * The bounds-only decode fills options.outWidth and outHeight without loading pixels. Either
     * branch below decodes the whole file with default options.
     */
    private void compressImageFile(String filePath, Bitmap bitmap) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            Bitmap originBitmap = BitmapFactory.decodeFile(filePath, options);

            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;

            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(filePath, true);

            if ((imageWidth >= frameRect.width() || imageHeight >= frameRect.height()) && frameRect.width() < imageWidth && frameRect.height() > imageHeight && !content.contains("barcode") && content.contains("isbn")) {
                originBitmap = BitmapFactory.decodeFile(filePath, null);
            } else {
                originBitmap = BitmapFactory.decodeFile(filePath, null);
            }

            try {
                // Writes to the same path that was read, so the quality-100 file is replaced in
                // place.
                FileOutputStream out = new FileOutputStream(filePath);
                originBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);

                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String saveToInternalStorage(Bitmap bitmapImage){
        // Names have one-second resolution, so two saves within the same second use the same file
        // and the later one replaces the earlier.
        String fileName = DateFormat.format("dd_MM_yyyy_HH_mm_ss", new Date()).toString();
        File mypath = new File(activity.getFilesDir(), fileName + ".jpg");

        String filePath = mypath.getAbsolutePath();
        Log.d("SAVED", "saveToInternal: filepath = " + filePath);
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(mypath);
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return filePath;
    }

    public String saveImage() {
        String filePath = saveToInternalStorage(bitmap);

        // Compress image file
        compressImageFile(filePath, bitmap);

        return filePath;
    }
}
