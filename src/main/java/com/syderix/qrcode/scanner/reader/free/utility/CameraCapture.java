/*
 * Grabs the current camera preview frame, turns it into an upright bitmap, saves it to the app's
 * files directory and crops the saved file to the framing rectangle. captureImage drives the steps
 * in order. decodeCameraFrame converts the raw preview bytes through a JPEG round trip, and the
 * bitmap is then rotated 90 degrees. saveToInternalStorage writes it at quality 100, and
 * saveCroppedImage overwrites that same file with the cropped region at quality 80. The returned
 * path points to the cropped image.
 */
package com.syderix.qrcode.scanner.reader.free.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.text.format.DateFormat;
import android.util.Log;

import com.syderix.qrcode.scanner.reader.free.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class CameraCapture {
    private Activity activity;
    private CameraPreview cameraPreview;

    public CameraCapture(CameraPreview cameraPreview, Activity activity) {
        this.cameraPreview = cameraPreview;
        this.activity = activity;
    }

    /**
     * The bytes must match the camera's current preview format and size, because both are read
     * from its parameters. YuvImage has no direct Bitmap conversion, so the frame goes through
     * JPEG at full quality.
     */
    private static Bitmap decodeCameraFrame(byte[] data, Camera camera) {
        // Create a camera specific YUV image
        Camera.Parameters parameters = camera.getParameters();

        Camera.Size size = parameters.getPreviewSize();
        int format = parameters.getPreviewFormat();

        YuvImage image = new YuvImage(data, format, size.width, size.height, null);

        // Convert YUV Image to a JPEG Output Stream
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Rect rect = new Rect(0, 0, size.width, size.height);

        int quality = 100;
        image.compressToJpeg(rect, quality, out);
        byte[] bytes = out.toByteArray();

        // Decode JPEG data to a Bitmap
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private void saveCroppedImage(String filePath, Bitmap bitmap) {
        try {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(filePath, true);

            int previewWidth = cameraPreview.getPreviewWidth();
            int previewHeight = cameraPreview.getPreviewHeight();

            Log.d("Www", "getFramingRectInPreview: previewWidth = " + previewWidth);
            Log.d("Hhh", "getFramingRectInPreview: previewHeight = " + previewHeight);

            float scaleWidth = (float) previewWidth / bitmap.getWidth();
            float scaleHeight = (float) previewHeight / bitmap.getHeight();
            // Uses the larger preview-to-bitmap ratio to map the framing rectangle from preview
            // coordinates into bitmap coordinates. For example, a 1080 by 1920 preview over a 720
            // by 1280 bitmap gives 1.5, so a left edge of 270 becomes 180.
            float finalScale = scaleWidth > scaleHeight ? scaleWidth : scaleHeight;

            Rect rect = cameraPreview.getFramingRect(previewWidth, previewHeight);

            rect.left = (int) (rect.left / finalScale);
            rect.right = (int) (rect.right / finalScale);
            rect.top = (int) (rect.top / finalScale);
            rect.bottom = (int) (rect.bottom / finalScale);

            // The region is read from the file just written, whose size matches the rotated bitmap
            // used for the scale.
            Bitmap resultBitmap = decoder.decodeRegion(rect, null);

            try {
                FileOutputStream out = new FileOutputStream(filePath);
                resultBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);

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
        // Names have one-second resolution, so captures within the same second share a file.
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

    public String captureImage(){
        // The placeholder drawable is the fallback: if reading the preview frame throws a
        // RuntimeException, the placeholder is rotated, saved and cropped instead.
        Bitmap captureImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.qr_placehoder);

        try {
            captureImage = decodeCameraFrame(cameraPreview.getImageData(), cameraPreview.getCamera());
        }catch (RuntimeException r){
            r.printStackTrace();
        }

        Matrix matrix = new Matrix();
        // Rotation swaps width and height, and the crop scales against this rotated bitmap.
        matrix.postRotate(90);
        captureImage = Bitmap.createBitmap(captureImage, 0, 0, captureImage.getWidth(), captureImage.getHeight(), matrix, true);

        String filePath = saveToInternalStorage(captureImage);

        //crop image and overwrite the same file
        saveCroppedImage(filePath, captureImage);

        return filePath;
    }
}
