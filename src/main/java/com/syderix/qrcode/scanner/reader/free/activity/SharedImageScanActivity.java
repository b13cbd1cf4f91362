/*
 * Handles an image shared to the app through an ACTION_SEND intent and decodes a barcode from it
 * with ZXing. onCreate sets up fields and views, then processSharedIntent reads the image stream
 * twice, downsamples it, re-encodes it as PNG and tries up to eight rotations through
 * toBinaryBitmap until MultiFormatReader finds a code. On success the text gets a prefix based on
 * its format, an optional cropped image is saved, and saveAndShowResult gives feedback, writes
 * history and hands off to the result screen. Every failure path after an image share ends in a
 * delayed not-found dialog that closes the activity. The bitmap field is shared state:
 * toBinaryBitmap overwrites it on each attempt, so the later crop uses the rotation in which the
 * code was found.
 */
package com.syderix.qrcode.scanner.reader.free.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import com.syderix.qrcode.scanner.reader.free.R;
import com.syderix.qrcode.scanner.reader.free.utility.BarcodeUtils;
import com.syderix.qrcode.scanner.reader.free.utility.BitmapSaver;
import com.syderix.qrcode.scanner.reader.free.utility.ResultNavigator;

import app.storage.HistoryStore;
import app.history.HistoryList;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.Locale;

public class SharedImageScanActivity extends AppCompatActivity {
    Toolbar toolbar;
    private BarcodeFormat barcodeFormat;
    private Activity activity;
    private Context context;
    private Bitmap bitmap;
    private String resultText;
    private ImageView searchIcon;

    /**
     * Decodes the image bytes, rotates them by the given degree and wraps the pixels into a
     * {@link BinaryBitmap} (with a HybridBinarizer) used by the core library for decoding.
     */
    private BinaryBitmap toBinaryBitmap(byte[] imageToScan, int degree) {
        // Each call decodes the PNG bytes afresh, so rotations never stack: attempt i rotates the
        // unrotated image by i*45 degrees. It also replaces the bitmap field, which is why the
        // crop and the saved image match the rotation that decoded.
        bitmap = BitmapFactory.decodeByteArray(imageToScan, 0, imageToScan.length);
        if (degree != 0) bitmap = rotateBitmap(bitmap, degree);
        // The pixels are packed ARGB ints in row-major order, with a stride equal to the width,
        // which is the layout RGBLuminanceSource reads. A 400x300 bitmap gives a 120000-entry
        // array.
        int[] pixels = new int[this.bitmap.getWidth() * this.bitmap.getHeight()];
        this.bitmap.getPixels(pixels, 0, this.bitmap.getWidth(), 0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
        RGBLuminanceSource pixelSource = new RGBLuminanceSource(this.bitmap.getWidth(), this.bitmap.getHeight(), pixels);
        return new BinaryBitmap(new HybridBinarizer(pixelSource));
    }

    private void copyToClipboard(boolean copy) {
        if (copy) {
            // The clipboard receives the label parsed from resultText, not the raw text, so isbn:
            // and barcode: strings go through BarcodeUtils parsing first.
            String label = BarcodeUtils.parseBarcode(resultText, activity).getLabel().toString();
            BarcodeUtils.copyToClipboard(context, label);
        }
    }

    /**
     * Must run before initViews, which reads context for the dark-mode check and the theme colour.
     */
    private void initFields() {
        activity = this;
        context = getApplicationContext();
    }

    private void initViews() {
        // setTheme comes before setContentView so that the layout inflates with the dark theme.
        if (BarcodeUtils.isDarkMode(context)) setTheme(R.style.DarkTheme);

        setContentView(R.layout.activity_shared_image_scan);
        toolbar = findViewById(R.id.toolbar);

        // Set title in activity
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.app_name));
        searchIcon = findViewById(R.id.qr_search_icon);
        // Runs after the toolbar is found because applyThemeColor colours it.
        applyThemeColor();
    }

    private void showNotFoundDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getResources().getString(R.string.error_nothing_find);

        // The dialog is not cancelable, so OK is the only way out, and it also finishes the
        // activity.
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.zxing_button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        SharedImageScanActivity.this.finish();
                    }
                });
        AlertDialog alert = builder.create();
        // runOnUiThread lets this be called from any thread; when it comes from the Handler post
        // it already runs on the main thread.
        runOnUiThread(alert::show);
    }

    private void finishAndOpenResult(String barcodeID, String barcodeFormatString, String resultText,
                                     String imagePath, String isStoreImage, String scanColor) {

        // The activity finishes before the result opens, so going back from the result screen does
        // not return here.
        finish();
        openResultFoundAsUrl(barcodeID, barcodeFormatString, resultText, imagePath, isStoreImage, scanColor);
    }

    private void openResultFoundAsUrl(String barcodeID, String barcodeFormatString, String resultText,
                                      String imagePath, String isStoreImage, String scanColor) {

        boolean isOpenUrl = HistoryStore.getInstance(context).getBoolean("open_url", false);
        boolean isBulkMode = HistoryStore.getInstance(context).getBoolean("bulk_mode", false);

        // In bulk mode only a toast with the parsed label appears and no result screen opens; the
        // caller has already finished the activity.
        if (isBulkMode) {
            String text = String.valueOf(BarcodeUtils.toSpanned(BarcodeUtils.parseBarcode(resultText, activity).getLabel()));
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } else {
            ResultNavigator.getInstance().openResult(activity, barcodeID, barcodeFormatString, resultText,
                    imagePath, isStoreImage, scanColor);
        }
    }

    private void showNotFoundDelayed() {
        // The Handler is tied to the calling thread, which here is the main thread during
        // onCreate, and the dialog appears one second later.
        new Handler().postDelayed(this::showNotFoundDialog, 1000);
    }

    private void processSharedIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        try {
            // Intents that are not an image share fall through with no dialog, leaving the
            // activity open with only its layout.
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if (type.startsWith("image/")) {
                    Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    InputStream inputStream1;
                    InputStream inputStream2;
                    try {
                        // Two streams are opened because each can be read once: the first decodes
                        // the full image only to learn its width, and the second decodes the
                        // sampled copy.
                        inputStream1 = activity.getContentResolver().openInputStream(imageUri);
                        inputStream2 = activity.getContentResolver().openInputStream(imageUri);
                    } catch (FileNotFoundException e) {
                        showNotFoundDelayed();
                        e.printStackTrace();
                        return;
                    }
                    Bitmap bitmap1;
                    try {
                        bitmap1 = BitmapFactory.decodeStream(inputStream1);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // This aims for a width of about 500 pixels. A 2000-pixel-wide image gives
                        // 4, and BitmapFactory rounds down to a power of two. Widths below 1000
                        // give 0 or 1, and both mean no sampling.
                        options.inSampleSize = bitmap1.getWidth() / 500;
                        bitmap = BitmapFactory.decodeStream(inputStream2, null, options);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // The sampled bitmap becomes PNG bytes so that toBinaryBitmap can decode
                        // an unrotated copy on every attempt.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] data = stream.toByteArray();
                        Result scanResult = null;
                        Reader decoder = new MultiFormatReader();
                        EnumMap<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
                        // TRY_HARDER trades speed for accuracy on each of the up to eight decode
                        // attempts.
                        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

                        // try the image in 45 degree steps until a code is found
                        for (int i = 0; i < 8; i++) {
                            BinaryBitmap binaryMap = toBinaryBitmap(data, i * 45);
                            try {
                                scanResult = decoder.decode(binaryMap, hints);
                                break;
                            } catch (NotFoundException e) {
                                // Only the last failed rotation schedules the dialog, so it is
                                // shown once.
                                if (i == 7) showNotFoundDelayed();
                            }
                        }
                        // nothing found in any rotation, the dialog is already scheduled
                        if (scanResult == null) return;
                        barcodeFormat = scanResult.getBarcodeFormat();
                        // Matrix formats keep their raw text. EAN-13 values that pass hasValidCheckDigit
                        // get the isbn: prefix, and every other linear format gets barcode:. The
                        // prefixed string is what goes to history, the clipboard parser and the
                        // result screen.
                        if (barcodeFormat == BarcodeFormat.AZTEC || barcodeFormat == BarcodeFormat.PDF_417 ||
                                barcodeFormat == BarcodeFormat.DATA_MATRIX || barcodeFormat == BarcodeFormat.QR_CODE)
                            resultText = scanResult.getText();
                        else if (barcodeFormat == BarcodeFormat.EAN_13 && BarcodeUtils.hasValidCheckDigit(scanResult.getText()))
                            resultText = "isbn:" + scanResult.getText();
                        else resultText = "barcode:" + scanResult.getText();

                        // "empty" is the stored path when no image is saved, and it stays in place
                        // if saving throws.
                        String barcodeImagePath = "empty";
                        boolean withPhoto = HistoryStore.getInstance(context).getBoolean("take_photo", true);
                        boolean isSavePhotoToStorage = HistoryStore.getInstance(context).getBoolean("store_images", true);


                        // Both settings must be on. Any error while cropping or saving is
                        // swallowed, so the scan result is still kept.
                        if (withPhoto && isSavePhotoToStorage) {
                            try {
                                Rect rect = computeCropRect(scanResult);
                                barcodeImagePath = new BitmapSaver(bitmap, rect, resultText, activity).saveImage();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        saveAndShowResult(resultText, barcodeImagePath);
                    } catch (Exception e) {
                        // Any other error, such as a stream that does not decode to a bitmap, also
                        // ends in the not-found dialog.
                        showNotFoundDelayed();
                        e.printStackTrace();
                    } finally {
                        try {
                            inputStream1.close();
                            inputStream2.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // For example a share without a stream: the user is told nothing was found.
            showNotFoundDelayed();
            e.printStackTrace();
        }
    }

    /**
     * Builds the area around the code to save, from the ZXing result points, which are in the
     * coordinates of the rotated bitmap field. QR codes use points 0 to 2 with 100 pixels of
     * padding, and other formats use a fixed box around point 0. The values are not clamped here,
     * so they can be negative or lie past the bitmap edges.
     */
    private Rect computeCropRect(Result result) {
        int left;
        int top;
        int right;
        int bottom;
        ResultPoint[] points = result.getResultPoints();
        if (barcodeFormat == BarcodeFormat.QR_CODE) {
            bottom = (int) points[0].getY() + 100;
            top = (int) points[1].getY() - 100;
            left = (int) points[1].getX() - 100;
            right = (int) points[2].getX() + 100;
        } else {
            bottom = (int) points[0].getY() + 220;
            top = (int) points[0].getY() - 220;
            left = (int) points[0].getX() - 70;
            right = (int) points[0].getX() + 440;
        }
        // For QR points (200,400), (200,200), (400,200) this gives Rect(100, 100, 500, 500). For
        // other formats only point 0 is used: (300,500) gives Rect(230, 280, 740, 720).
        return new Rect(left, top, right, bottom);
    }

    private static Bitmap rotateBitmap(Bitmap sourceBitmap, float rotateBy) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotateBy);
        // With filter set to true the result is smoothed. For angles that are not multiples of 90,
        // the output bitmap is larger than the source so that it holds the rotated corners.
        return Bitmap.createBitmap(sourceBitmap, 0, 0,
                sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                matrix, true);
    }

    /**
     * Runs once per successful scan, in this order: feedback, then history, then the hand-off on
     * the UI thread.
     */
    private void saveAndShowResult(String resultText, String barcodeImagePath) {
        boolean copyToClipboard = HistoryStore.getInstance(context).getBoolean("copy", false);
        boolean playBeep = HistoryStore.getInstance(context).getBoolean("sound", false);
        boolean vibrationEnabled = HistoryStore.getInstance(context).getBoolean("vibrate", true);
        boolean isSaveHistory = HistoryStore.getInstance(context).getBoolean("save_history", true);
        vibrate(vibrationEnabled);
        playBeep(playBeep);
        copyToClipboard(copyToClipboard);
        String isStoreImage = String.valueOf(HistoryStore.getInstance(activity.getApplicationContext())
                .getBoolean("store_images", true));
        String scanColor = Integer.toString(Color.BLACK);
        // For example, QR_CODE becomes "QR CODE", the form stored in history and passed to the
        // result screen.
        String barcodeFormatString = barcodeFormat.toString().replace("_", " ");
        // A fresh id for each scan, shared by the history entry and the result screen so that both
        // refer to the same record.
        String barcodeID = BarcodeUtils.randomUuid();

        if (isSaveHistory) {

            // Only the exact US locale gets month first; every other locale keeps day first.
            String date = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(Calendar.getInstance().getTime());
            if (Locale.getDefault().equals(Locale.US))
                date = new SimpleDateFormat("MM.dd.yyyy HH:mm").format(Calendar.getInstance().getTime());
            String boolean_favorite = "false";

            HistoryList historyList = new HistoryList(context, HistoryList.HistoryType.SCANNED_HISTORY);

            historyList.addOrUpdate(barcodeID, barcodeFormatString, resultText, "empty", date, scanColor,
                    isStoreImage, boolean_favorite, barcodeImagePath);
        }

        runOnUiThread(() ->
                finishAndOpenResult(barcodeID, barcodeFormatString, resultText, barcodeImagePath,
                        isStoreImage, scanColor));
    }

    private void vibrate(boolean playVibration) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (playVibration) {
            vibrator.vibrate(100);
        }
    }

    private void applyThemeColor() {
        if (!BarcodeUtils.isDarkMode(context)) {
            // The saved theme colour falls back to colorAccent. The status bar colour needs API
            // 21, while the toolbar is coloured on every version, and dark mode keeps the theme's
            // own colours.
            int color = HistoryStore.getInstance(context).getInt("theme_color",
                    getResources().getColor(R.color.colorAccent));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.getWindow().setStatusBarColor(color);
            }
            toolbar.setBackgroundColor(color);
        }
    }

    private void playBeep(boolean playBeep) {
        if (playBeep) {
            MediaPlayer mediaPlayer = MediaPlayer.create(activity, R.raw.beep);
            // The player releases itself when the beep ends, so nothing keeps holding it
            // afterwards.
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: fields, then views, then the intent, since each step uses what the
        // previous one set up.
        initFields();
        initViews();
        processSharedIntent();
    }
}
