/*
 * The work runs as doInBackground calling saveBitmap, which first turns the given name into a PNG
 * path under the download folder of external storage and then compresses the bitmap into the
 * stream. The listener is read only in onPostExecute, so setting it any time before the task
 * finishes is enough.
 */
package com.syderix.qrcode.scanner.reader.free.utility;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;

import app.constants.BarcodeConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Saves the bitmap as PNG in the background and passes the resulting path to the listener on the
 * main thread, or null when the write failed.
 */
public class BitmapSaveTask extends AsyncTask<Void, Void, String> {

    private String fileName;
    private Bitmap bitmap;
    /**
     * When this stream is supplied through the constructor, the bitmap is written to it instead of
     * to a new file at the built path. In both cases saveBitmap closes it afterwards.
     */
    private OutputStream outputStream = null;
    private SaveCallback listener;

    public BitmapSaveTask(String fileName, Bitmap bitmap, OutputStream outputStream) {
        this.fileName = fileName;
        this.bitmap = bitmap;
        this.outputStream = outputStream;
    }

    public interface SaveCallback {
        void onSaved(String path);
    }

    /**
     * Creates the folder if it is absent and returns its absolute path plus the name with a .png
     * suffix, so "a/b" becomes ".../a\b.png". Any exception yields an empty string.
     */
    private String buildFilePath(String name) {
        try {

            String fileName = name;
            File saveFolder = new File(Environment.getExternalStorageDirectory().getPath(), BarcodeConstants.downloadFolder);

            if (!saveFolder.exists()) {
                saveFolder.mkdirs();
            }

            // A slash in the name would otherwise be taken as a sub-directory
            if (fileName.contains("/")) {
                fileName = fileName.replace("/", "\\");
            }

            fileName += ".png";

            return saveFolder.getAbsolutePath() + "/" + fileName;

        } catch (Exception e) {
            return "";
        }
    }

    private String saveBitmap(Bitmap bitmap, String path) {

        path = buildFilePath(path);

        try {
            if (outputStream == null) {
                outputStream = new FileOutputStream(path);
            }
            // A false result from compress marks the save as failed, but the stream is still
            // closed.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream))
                path = null;
            outputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
            path = null;
        }

        return path;
    }

    @Override
    protected String doInBackground(Void... params) {
        return saveBitmap(bitmap, fileName);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (listener != null) {
            listener.onSaved(result);
        }
    }

    public void setListener(SaveCallback listener) {
        this.listener = listener;
    }
}
