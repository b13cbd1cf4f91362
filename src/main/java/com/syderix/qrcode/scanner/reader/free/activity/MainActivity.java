/*
 * Runs the app's main scanning screen. Codes come from the live camera preview or from a gallery
 * image decoded with ZXing. Both paths store the barcode format and a normalized text in shared
 * fields (`format`, `resultText`, `bitmap`). `handleScanResult` then reads those fields to give
 * feedback, save a history entry on a background thread, and either show a bulk-mode toast or open
 * the result screen, sometimes behind an interstitial ad. `onCreate` must call `initState` before
 * `initViews`, because the views configure the scanner view that `initState` creates. Every user
 * option is a key read from `HistoryStore` at the moment it is needed, so changes made in other
 * screens apply on the next scan or resume.
 */
package com.syderix.qrcode.scanner.reader.free.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.syderix.qrcode.scanner.reader.free.R;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import app.history.HistoryList;
import app.history.HistoryMigration;
import app.constants.BarcodeConstants;
import app.storage.HistoryStore;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import com.syderix.qrcode.scanner.reader.free.utility.AdManager;
import com.syderix.qrcode.scanner.reader.free.utility.BitmapSaver;
import com.syderix.qrcode.scanner.reader.free.utility.BarcodeUtils;
import com.syderix.qrcode.scanner.reader.free.utility.CameraCapture;
import com.syderix.qrcode.scanner.reader.free.utility.CameraPreview;
import com.syderix.qrcode.scanner.reader.free.utility.CodeLabel;
import com.syderix.qrcode.scanner.reader.free.utility.ResultNavigator;
import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

/**
 * Receives navigation drawer selections and, as the scanner's result handler, each decoded camera
 * frame through `handleResult`.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, ZXingScannerView.ResultHandler {

    /**
     * Set in `initState`, so it always refers to the most recently created instance of this
     * screen.
     */
    public  static MainActivity instance = null;

    /**
     * Created once in `initState`; `restartCamera` detaches it and adds it back to `contentFrame`
     * each time the camera restarts.
     */
    private CameraPreview scannerView;
    /**
     * Starts as `backCameraId` and is flipped between the two facing ids by `switchCamera`;
     * `restartCamera` opens whichever id it holds.
     */
    private int cameraId;
    /**
     * Stays null until `setupFormats` fills it with every index of `ZXingScannerView.ALL_FORMATS`.
     */
    private ArrayList<Integer> formatIndexes;
    /**
     * Mirrors the stored "flash" key, but `restartCamera` forces it back to false on every start.
     */
    private boolean flashOn = false;
    private boolean scanEnabled = true;
    public static Activity sharedActivity;
    private Activity activity;
    private Context appContext;
    /**
     * `handleResult` drops frames while this is false; `onPause` clears it and `onResume` sets it
     * again after the camera restarts.
     */
    private boolean resumed = true;
    private ImageView flashButton;
    private ImageView cameraToggleButton;
    private ImageView imageScanButton;
    RelativeLayout exitDialog;
    ImageView exitBackground;
    TextView tapAgainButton;
    private SeekBar zoomBar;
    private DrawerLayout drawerLayout;
    private ViewGroup contentFrame;
    private TextView bulkModeLabel;
    private NavigationView navigationView;
    /**
     * A value of -1 means no camera facing that way was found; `findCameras` keeps only the first
     * match for each facing.
     */
    private int frontCameraId = -1;
    private int backCameraId = -1;
    Toolbar toolbar;
    String lastResult = "";
    /**
     * Written by both decode paths and read later by `handleScanResult` and `computeCropRect`, so
     * a new decode must set it before either of those runs.
     */
    private BarcodeFormat format;
    private String resultText;
    /**
     * In the gallery path this ends up holding the rotated copy that `toBinaryBitmap` produced
     * last, which is the image that `BitmapSaver` crops.
     */
    private Bitmap bitmap;
    MediaPlayer beepPlayer;
    /**
     * Counts scans in bulk mode from 1 to 4 and goes back to 0 on the fourth, when an interstitial
     * is requested.
     */
    private int bulkCount = 0;

    /**
     * Must run before `initViews`, because `initViews` sets the border colour and formats on
     * `scannerView`, which is created here.
     */
    private void initState() {
        sharedActivity = this;
        activity = MainActivity.this;
        appContext = getApplicationContext();
        instance = this;

        // Read here only so `updateFlashIcon` can draw the stored state; the first `restartCamera`
        // in `onResume` resets it to false.
        flashOn = HistoryStore.getInstance(appContext)
                .getBoolean("flash", false);

        scannerView = new CameraPreview(activity);
        scannerView.setSquareViewFinder(true);

        // `findCameras` has to fill `backCameraId` first, since that field still holds -1 until it
        // runs.
        findCameras();

        cameraId = backCameraId;
    }

    /**
     * `applyTheme` and `applyLanguage` run before `setContentView` so that the chosen theme and
     * locale are already in effect when the layout is inflated.
     */
    private void initViews() {
        applyTheme();
        applyLanguage();

        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.mainToolbar);
        setSupportActionBar(toolbar);

        // Only the scanner border is tinted here; `applyThemeColor` later recolours the light-mode
        // views on each resume.
        if ( HistoryStore.getInstance(appContext).getBoolean("dark", false)){
            scannerView.setBorderColor(appContext.getResources().getColor(R.color.viewfinder_border_DARK));
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle =
                new ActionBarDrawerToggle(
                        this, drawerLayout, toolbar,
                        R.string.navigation_drawer_open,
                        R.string.navigation_drawer_close
                );
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        // `formatIndexes` is still null on this first call, so the scanner ends up set to decode
        // every format.
        setupFormats();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setCheckedItem(R.id.nav_camera);

        // 🔥 Зміна кольору заголовку "Other"
        try {
            MenuItem otherTitle = navigationView
                    .getMenu()
                    .findItem(R.id.navigation_other_title);

            SpannableString spanString =
                    new SpannableString(otherTitle.getTitle().toString());

            spanString.setSpan(
                    new ForegroundColorSpan(Color.WHITE),
                    0,
                    spanString.length(),
                    0
            );

            otherTitle.setTitle(spanString);

        } catch (Exception ignored) {}

        flashButton = findViewById(R.id.flash_toggle_button);
        imageScanButton = findViewById(R.id.image_scan_button);
        cameraToggleButton = findViewById(R.id.camera_toggle_button);
        zoomBar = findViewById(R.id.seekBar);
        contentFrame = findViewById(R.id.content_frame);
        bulkModeLabel = findViewById(R.id.bulk_scan_mode_is_on);

        if (HistoryStore.getInstance(appContext)
                .getBoolean("dark", false)) {

            zoomBar.getProgressDrawable().setColorFilter(
                    appContext.getResources().getColor(R.color.colorAccent_DARK),
                    PorterDuff.Mode.SRC_ATOP);

        } else {

            zoomBar.getProgressDrawable().setColorFilter(
                    appContext.getResources().getColor(R.color.colorAccent),
                    PorterDuff.Mode.SRC_ATOP);
        }

        // Only makes the label visible here; `onResume` also hides it when bulk mode has been
        // turned off elsewhere.
        if (HistoryStore.getInstance(appContext)
                .getBoolean("bulk_mode", false)) {

            bulkModeLabel.setVisibility(View.VISIBLE);
        }

        // === Діалог виходу ===
        exitDialog = findViewById(R.id.exit_dilog);
        exitBackground = findViewById(R.id.bg_black);
        tapAgainButton = findViewById(R.id.tap_again_btn);

        // === Ініціалізація стану кнопки Flash ===
        updateFlashIcon();
        // Load interstitial
        AdManager.getInstance().loadInterstitial(this);
        // Load banners
        FrameLayout adScan = findViewById(R.id.adViewScan);
        AdManager.getInstance().loadBanner(adScan, this);

        FrameLayout adExit = findViewById(R.id.adViewExit);
        AdManager.getInstance().loadBanner(adExit, this);
    }

    /**
     * A null or empty formatIndexes means all formats; otherwise each entry is an index into
     * ZXingScannerView.ALL_FORMATS.
     */
    private void setupFormats() {

        // Fills `formatIndexes` in place, so later calls reuse the same full list. With an
        // `ALL_FORMATS` of size n the indexes are 0 to n-1, and an index outside that range would
        // make `get` throw.
        List<BarcodeFormat> formats = new ArrayList<>();

        if (formatIndexes == null || formatIndexes.isEmpty()) {
            formatIndexes = new ArrayList<>();
            for (int i = 0; i < ZXingScannerView.ALL_FORMATS.size(); i++) {
                formatIndexes.add(i);
            }
        }

        for (int index : formatIndexes) {
            formats.add(ZXingScannerView.ALL_FORMATS.get(index));
        }

        // The null check only matters if this is called before `initState`; with the `onCreate`
        // order used here, the scanner view already exists.
        if (scannerView != null)
            scannerView.setFormats(formats);
    }

    /**
     * Picks between the manifest's default light theme and `DarkTheme`. Automatic mode applies
     * only on API 29 and later; otherwise the saved "dark" flag decides. In auto mode the stored
     * "dark" key is overwritten to match the system, so other code reading "dark" sees the current
     * system state. Example: auto mode on, system dark, stored false, so the store becomes true
     * and `DarkTheme` is set.
     */
    private void applyTheme() {

        boolean isDeviceDark =
                (getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES;

        boolean savedMode = HistoryStore.getInstance(appContext)
                .getBoolean("dark", false);

        boolean autoMode = HistoryStore.getInstance(appContext)
                .getBoolean("auto_mode", true);

        // --- Automatic mode ---
        if (autoMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // Якщо системна тема змінилася — синхронізуємо
            if (isDeviceDark != savedMode) {
                HistoryStore.getInstance(appContext)
                        .putBoolean("dark", isDeviceDark);
            }

            if (!isDeviceDark) {
                return; // використовуємо стандартний світлий стиль
            }

        } else {
            // --- Manual mode ---
            if (!savedMode) {
                return; // стандартний світлий режим
            }
        }

        // Темна тема → застосовуємо DarkTheme
        setTheme(R.style.DarkTheme);
    }

    /**
     * With no saved "language", the first entry of `languages_codes` is used unless the device
     * language matches one of the codes. The locale keeps the current default country, and
     * `Locale.setDefault` changes the default for the whole process. That new default is also what
     * the US check in `saveToHistory` compares against: a saved "en" on a device whose country is
     * US becomes en_US.
     */
    private void applyLanguage() {

        String value = HistoryStore.getInstance(getApplicationContext())
                .getString("language");

        if (value == null) {
            String[] langCodes = getResources()
                    .getStringArray(R.array.languages_codes);

            value = langCodes[0]; // default

            String deviceLang = Locale.getDefault().getLanguage();

            for (String code : langCodes) {
                if (code.equals(deviceLang)) {
                    value = deviceLang;
                    break;
                }
            }
        }

        // An empty stored value skips the change entirely, and any exception during the update
        // leaves the existing locale in place.
        if (value != null && !value.equals("")) {
            try {
                Locale locale =
                        new Locale(value, Locale.getDefault().getCountry());

                Locale.setDefault(locale);

                Configuration config = new Configuration();
                config.setLocale(locale);

                getBaseContext().getResources()
                        .updateConfiguration(
                                config,
                                getBaseContext().getResources().getDisplayMetrics()
                        );

            } catch (Exception ignored) {}
        }
    }

    /**
     * Runs on every `onResume`, so a colour chosen in settings shows up when the user comes back.
     * In dark mode nothing is recoloured, and without a stored "theme_color" the accent colour is
     * used.
     */
    private void applyThemeColor() {
        if (!BarcodeUtils.isDarkMode(appContext)){
            int defaultColor = getResources().getColor(R.color.colorAccent);
            int color = HistoryStore.getInstance(appContext).getInt("theme_color", defaultColor);
            // The status bar colour can only be set on API 21 and later; the other views are
            // tinted on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.getWindow().setStatusBarColor(color);
            }
            toolbar.setBackgroundColor(color);
            navigationView.setBackgroundColor(color);
            scannerView.setBorderColor(color);
            zoomBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            zoomBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Needs the views found in `initViews`, so it must run after that. Registering `this` as the
     * result handler is what routes decoded frames to `handleResult`.
     */
    private void setListeners() {
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlash();
            }
        });
        imageScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });
        cameraToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });
        scannerView.setResultHandler(this);
        zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The progress value goes straight to the camera as a zoom level. `restartCamera`
                // sets the progress back to 0, which calls this again whenever the value actually
                // changes.
                scannerView.setCameraZoom(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Tapping the dimmed backdrop dismisses the exit dialog, while tapping the button inside
        // it closes the screen.
        exitBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideExitDialog();
            }
        });

        tapAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }


    /**
     * Each press goes through these steps in order: an open drawer is closed; then, while
     * "rate_dialog_value" is still -1, a random cast of 0 or 1 shows the rating dialog half the
     * time; otherwise the first press shows the exit dialog and a second press while it is visible
     * finishes the activity.
     */
    @Override
    public void onBackPressed() {

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        int rateValue = HistoryStore.getInstance(appContext)
                .getInt("rate_dialog_value", -1);

        if (rateValue == -1) {

            // `Math.random()` is in [0, 1), so `(int)(x * 2)` can only be 0 or 1, which gives an
            // even chance.
            boolean showRate = ((int) (Math.random() * 2)) == 1;

            if (showRate) {
                BarcodeUtils.showRatingDialog(activity);
                return;
            }
        }

        boolean exitVisible = exitDialog.getVisibility() == View.VISIBLE;

        if (exitVisible) {
            activity.finish();
            return;
        }

        showExitDialog();
    }

    /**
     * Every branch closes the drawer and returns true, so the tapped item stays highlighted.
     * `nav_camera` does nothing else because this screen is already the camera.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.nav_camera) {
            // close the drawer
        } else if (id == R.id.nav_generate) {
            startActivity(new Intent(this, SelectGenerationTypeActivity.class));

        } else if (id == R.id.nav_history) {
            startActivity(new Intent(this, HistoryActivity.class));

        } else if (id == R.id.nav_settings) {
            startActivity(new Intent(this, SettingsActivity.class));

        }else if (id == R.id.nav_favorites) {
            startActivity(new Intent(this, FavoritesActivity.class));

        } else if (id == R.id.nav_rate_us) {

            BarcodeUtils.openAppStore(activity);

        } else if (id == R.id.nav_share_app) {

            BarcodeUtils.shareApp(activity);

        } else if(id == R.id.nav_pro_app) {

            BarcodeUtils.openPlayStore(activity);
        }

        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The scanner hands over a frame only while this screen is resumed; otherwise the result is
     * dropped and the preview is not resumed. Camera results reach `handleScanResult` with
     * `fromCamera` true, which adds an interstitial before the result screen unless bulk mode is
     * on.
     */
    @Override
    public void handleResult(Result rawResult) {

        if (resumed) {
            format = rawResult.getBarcodeFormat();

            // Same prefixing as in onActivityResult. The four 2D formats keep their raw text, an
            // EAN-13 passing hasValidCheckDigit gets "isbn:", and everything else gets "barcode:". The
            // prefixed text is what history, the clipboard and the result screen receive.
            if (format == BarcodeFormat.AZTEC ||
                    format == BarcodeFormat.PDF_417 ||
                    format == BarcodeFormat.DATA_MATRIX ||
                    format == BarcodeFormat.QR_CODE){
                resultText = rawResult.getText();
            } else if (format == BarcodeFormat.EAN_13
                    && BarcodeUtils.hasValidCheckDigit(rawResult.getText())) {
                resultText = "isbn:" + rawResult.getText();
            } else
                resultText = "barcode:" + rawResult.getText();

            //get settings value
            boolean takePhoto = HistoryStore.getInstance(appContext)
                    .getBoolean("take_photo", true);
            boolean saveScannedImage = HistoryStore.getInstance(appContext)
                    .getBoolean("store_images", true);

            String imageAddress;

            // "empty" is the marker for no image, used when either photo setting is off; otherwise
            // `CameraCapture` takes the picture and returns where it put it.
            if (!takePhoto || !saveScannedImage) {
                imageAddress = "empty";
            } else {
                CameraCapture capture =
                        new CameraCapture(scannerView, activity);

                imageAddress = capture.captureImage();
            }

            Log.d("DFDF",resultText);

            handleScanResult(resultText, imageAddress, true);

            // The scanner delivers no further results after one until the preview is resumed with
            // a handler, so this call is what keeps continuous scanning going.
            scannerView.resumeCameraPreview(this);
        }
    }

    /**
     * Request code 1 is the one `pickImage` uses. The picked image is decoded at reduced size,
     * re-encoded to PNG, and tried at eight rotations. A hit goes through the same prefixing,
     * optional cropped-image save and `handleScanResult` steps as a camera scan, with `fromCamera`
     * false.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

            Uri imageUri = data.getData();
            InputStream inputStream;
            InputStream inputStream1;

            try {
                // Two streams are opened on the same URI because each can be read only once: the
                // first is used to learn the full width, and the second is decoded downsampled.
                inputStream = activity.getContentResolver()
                        .openInputStream(imageUri);

                inputStream1 = activity.getContentResolver()
                        .openInputStream(imageUri);

            } catch (FileNotFoundException e) {

                Toast.makeText(
                        appContext,
                        getResources().getString(R.string.error_file),
                        Toast.LENGTH_SHORT
                ).show();

                e.printStackTrace();
                return;
            }

            try {

                Bitmap bmp = BitmapFactory.decodeStream(inputStream);

                BitmapFactory.Options options =
                        new BitmapFactory.Options();

                // Aims for a width of about 500 px. For example, a width of 2000 gives a sample
                // size of 4. The decoder rounds sample sizes down to a power of two, so a width of
                // 1500 (size 3) is decoded at half size.
                options.inSampleSize = bmp.getWidth() / 500;

                bitmap = BitmapFactory.decodeStream(inputStream1, null, options);

                // Lossless PNG bytes let `toBinaryBitmap` decode a fresh copy for every angle, so
                // each rotation starts from the unrotated image.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                byte[] byteArray = stream.toByteArray();

                Reader reader = new MultiFormatReader();
                Result result = null;

                EnumMap<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
                // `TRY_HARDER` asks ZXing to search more thoroughly, trading speed for a better
                // chance on still images.
                hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

                // Try the image rotated in 45 degree steps
                for (int i = 0; i < 8; i++) {

                    BinaryBitmap bitmapData = toBinaryBitmap(byteArray, i * 45);

                    try {
                        result = reader.decode(bitmapData, hints);
                        break;
                    } catch (NotFoundException ignored) {
                        if (i == 7) {
                            Toast.makeText(
                                    appContext,
                                    getResources().getString(R.string.error_nothing_find),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
                }
                // nothing found at any angle, the toast is already shown
                if (result == null) return;

                // Overwrites the shared field so that `handleScanResult` and `computeCropRect` see
                // this image's format and not that of an earlier camera scan.
                format = result.getBarcodeFormat();

                if (format == BarcodeFormat.AZTEC ||
                        format == BarcodeFormat.PDF_417 ||
                        format == BarcodeFormat.DATA_MATRIX ||
                        format == BarcodeFormat.QR_CODE){
                    resultText = result.getText();
                } else if (format == BarcodeFormat.EAN_13
                        && BarcodeUtils.hasValidCheckDigit(result.getText())) {
                    resultText = "isbn:" + result.getText();
                } else
                    resultText = "barcode:" + result.getText();

                String imageAddress = "empty";

                boolean takePhoto = HistoryStore.getInstance(appContext)
                        .getBoolean("take_photo", true);
                boolean saveScannedImage = HistoryStore.getInstance(appContext)
                        .getBoolean("store_images", true);

                if (takePhoto && saveScannedImage) {

                    try {

                        // The result points are in the coordinates of `bitmap`, which at this
                        // point is the rotated copy from the angle that decoded, so the crop
                        // matches the saved image.
                        Rect crop = computeCropRect(result);

                        BitmapSaver saver = new BitmapSaver(
                                bitmap,
                                crop,
                                resultText,
                                activity
                        );

                        imageAddress = saver.saveImage();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                handleScanResult(resultText, imageAddress, false);

            } catch (ChecksumException e) {
                Toast.makeText(appContext, getResources().getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            } catch (FormatException e) {
                Toast.makeText(appContext, getResources().getString(R.string.error_format), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            } catch (Exception e) {
                Toast.makeText(appContext, getResources().getString(R.string.error_nothing_find), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            } finally {
                // Runs on success and on every failure, closing both streams opened above.
                try {
                    inputStream.close();
                    inputStream1.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the options with these defaults: copy off, sound off, vibrate on, save history on.
     * Vibration, beep and clipboard copy happen first; the history write starts on a background
     * thread while `processResult` carries on in parallel. The same random id goes to both, so the
     * history entry and the result screen refer to one record.
     */
    private void handleScanResult(String resultText, String imageAddress, final boolean fromCamera) {

        final boolean copyEnable = HistoryStore.getInstance(appContext)
                .getBoolean("copy",false);

        final boolean beepEnable = HistoryStore.getInstance(appContext)
                .getBoolean("sound",false);

        final boolean vibrateEnable = HistoryStore.getInstance(appContext)
                .getBoolean("vibrate",true);

        boolean saveScannedCode = HistoryStore.getInstance(appContext)
                .getBoolean("save_history",true);

        vibrate(vibrateEnable);

        playBeep(beepEnable);

        // `copyToClipboard` reads the `resultText` field rather than the parameter; every caller
        // passes that field, so the two hold the same text.
        copyToClipboard(copyEnable);

        final String saveScannedImage =
                String.valueOf(
                        HistoryStore.getInstance(activity.getApplicationContext())
                                .getBoolean("store_images", true));

        final String color =
                Integer.toString(Color.BLACK);

        String format = this.format.toString();

        // `replace` changes every underscore, so `DATA_MATRIX` becomes "DATA MATRIX" for display
        // and for storage.
        format = format.replace("_", " ");

        final String id = BarcodeUtils.randomUuid();
        final String formatFinal = format;

        if(saveScannedCode){
            // `AsyncTask.execute` runs the history write on a background executor, so it may
            // finish after the result screen has opened.
            AsyncTask.execute(() ->
                    saveToHistory(id, formatFinal, resultText, color,
                            saveScannedImage, imageAddress));
        }

        processResult(
                id,
                formatFinal,
                resultText,
                imageAddress,
                saveScannedImage,
                color,
                fromCamera);
    }
    /**
     * The timestamp is day-first ("dd.MM.yyyy HH:mm") unless the default locale is exactly
     * `Locale.US`, in which case it is month-first. en_GB, or plain "en" without a country, stays
     * day-first. Each new entry starts with the name "empty" and is not a favourite.
     */
    private void saveToHistory(String id, String format, String rawText,
                               String resultColor, String storeImage, String imgAddress) {

        String time_scanned =
                new SimpleDateFormat(
                        "dd.MM.yyyy HH:mm")
                        .format(Calendar
                                .getInstance()
                                .getTime());

        if (Locale.getDefault().equals(Locale.US)) {
            time_scanned =
                    new SimpleDateFormat(
                            "MM.dd.yyyy HH:mm")
                            .format(Calendar
                                    .getInstance()
                                    .getTime());
        }

        HistoryList historyList = new HistoryList(appContext, HistoryList.HistoryType.SCANNED_HISTORY);
        String barcodeName = "empty";
        // storeImage carries the store_images flag string from handleScanResult, and imgAddress
        // carries the saved image path or "empty".
        final String isFavorite = "false";
        historyList.addOrUpdate(
                id,
                format,
                rawText,
                barcodeName,
                time_scanned,
                resultColor,
                storeImage,
                isFavorite,
                imgAddress
        );
    }


    /**
     * Chooses one of three routes. In bulk mode the user sees a toast with the parsed label, and
     * every fourth bulk scan waits for an interstitial first. Otherwise, a camera scan shows an
     * interstitial and then the result screen, while a gallery scan opens the result screen
     * directly. In each route `openUrl` runs last, after the toast or the result screen.
     */
    private void processResult(final String id,
                               final String format,
                               final String rawResult,
                               final String imageAddress,
                               final String saveScannedImage,
                               final String color,
                               final boolean fromCamera) {
        boolean openLink = HistoryStore.getInstance(appContext)
                .getBoolean("open_url",false);

        boolean isBulkMode = HistoryStore.getInstance(appContext)
                .getBoolean("bulk_mode",false);
        if (isBulkMode) {
            bulkCount++;

            // `String.valueOf` on the `Spanned` label keeps only its characters, so any styling is
            // dropped from the toast.
            final String msg = String.valueOf(
                    BarcodeUtils.toSpanned(BarcodeUtils.parseBarcode(rawResult, activity).getLabel()));

            // На кожному 4-му скані — показуємо просту рекламу перед показом тоста
            if (bulkCount == 4) {
                // The counter is reset as soon as the ad is requested, not when it closes. Scans 1
                // to 3 toast at once, scan 4 waits for the ad, and scan 5 counts as 1 again.
                AdManager.getInstance().showInterstitialThen(activity, new AdManager.AdClosedCallback() {
                    @Override
                    public void onAdClosed() {
                        Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
                        openUrl(openLink, rawResult);
                    }
                });
                // скидаємо лічильник
                bulkCount = 0;
            } else {
                Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
                openUrl(openLink, rawResult);
            }
        } else if (fromCamera) {
            // Camera scans (fromCamera true) pass through an interstitial before the result
            // screen; gallery scans go straight to it.
            AdManager.getInstance().showInterstitialThen(activity, new AdManager.AdClosedCallback() {
                @Override
                public void onAdClosed() {
                    ResultNavigator.getInstance().openResult(activity, id, format, rawResult, imageAddress, saveScannedImage, color);
                    openUrl(openLink, rawResult);
                }
            });
        }
        else {
            ResultNavigator.getInstance().openResult(activity, id, format, rawResult, imageAddress, saveScannedImage, color);
            openUrl(openLink, rawResult);
        }
    }

    /**
     * Opens the browser only when `parseBarcode` classifies the text as `LINK` and "open_url" is
     * on; the parsed label, not the raw prefixed text, becomes the URI.
     */
    private void openUrl(boolean openLink, String rawResult) {
        CodeLabel label = BarcodeUtils.parseBarcode(rawResult, activity);
        if (label.getCode() == BarcodeConstants.LINK) {
            if (openLink) {
                final Intent openIntent = new Intent();
                openIntent.setAction(Intent.ACTION_VIEW);
                openIntent.setData(Uri.parse(label.getLabel()));
                startActivity(openIntent);
            }
        }
    }


    /**
     * Flips between the back and front ids found by `findCameras`. Flash is cleared first because
     * the camera is reopened with flash off.
     */
    private void switchCamera() {
        if (cameraId == backCameraId) {
            cameraId = frontCameraId;
        } else {
            cameraId = backCameraId;
        }

        flashButton.setImageResource(R.drawable.ic_flash_on);
        HistoryStore.getInstance(appContext)
                .putBoolean("flash", false);
        flashOn = false;
        restartCamera();
    }

    private void showExitDialog() {
        exitDialog.setVisibility(View.VISIBLE);
    }

    /**
     * A new MediaPlayer is created for each beep and released once it has played.
     */
    private void playBeep(boolean enable) {
        if (enable)
        {
            beepPlayer = MediaPlayer.create(activity, R.raw.beep);
            beepPlayer.setOnCompletionListener(MediaPlayer::release);
            beepPlayer.start();

        }
    }


    /**
     * Persists the new state so `initState` reads it back next time. The icon shows the opposite
     * action, matching the convention in `updateFlashIcon`.
     */
    private void toggleFlash() {
        if (flashOn) {
            flashOn = false;
            flashButton.setImageResource(R.drawable.ic_flash_on);
        } else {
            flashOn = true;
            flashButton.setImageResource(R.drawable.ic_flash_off);
        }

        HistoryStore.getInstance(appContext)
                .putBoolean("flash",flashOn);

        scannerView.setFlash(flashOn);
    }

    /**
     * Vibrates for 100 ms. The system service is looked up on every call, even when vibration is
     * off.
     */
    private void vibrate(boolean enable) {
        Vibrator v = (Vibrator) appContext
                .getSystemService(Context.VIBRATOR_SERVICE);

        if (enable)
            v.vibrate(100);
    }

    /**
     * Restarts the camera on every resume, which also clears flash and sets zoom to 0. `resumed`
     * is set only after the restart, so frames are accepted once the preview runs again. The bulk
     * label is refreshed because settings may have changed while this screen was hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        applyThemeColor();
        restartCamera();
        resumed = true;

        try {
            if (HistoryStore.getInstance(appContext)
                    .getBoolean("bulk_mode", false)) {
                bulkModeLabel.setVisibility(View.VISIBLE);
            } else {
                bulkModeLabel.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes current camera.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            if (scannerView != null) {
                scannerView.stopCamera();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Cleared after the camera stops, so any result that still arrives is ignored by
        // `handleResult`.
        resumed = false;
    }

    /**
     * The request itself is issued inside `checkCameraPermission`, and its outcome arrives later
     * in `onRequestPermissionsResult`.
     */
    private void requestCameraPermission() {
        if (!checkCameraPermission()) {
            return;
        }
    }


    /**
     * Reacts only to request code 445, the one `checkCameraPermission` uses, and only a denied
     * `CAMERA` permission shows a toast. A grant needs no action here because `onResume`, which
     * runs after the permission dialog closes, restarts the camera.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
        );

        if (requestCode == 445) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.CAMERA)) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED)
                        BarcodeUtils.showToast(appContext,
                                getString(R.string.permission_not_granted));
                }
            }
        }
    }


    /**
     * The order matters: state and the scanner view first, then views that use them, then the
     * permission request, then listeners on the views found in `initViews`.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initState();
        initViews();
        requestCameraPermission();
        setListeners();

        // Called on every creation of this screen, after listeners are in place.
        HistoryMigration.migrateHistory(this);

    }


    private void hideExitDialog() {
        exitDialog.setVisibility(View.GONE);
    }


    /**
     * Check camera access
     *
     * @return true if camera permission was granted
     */
    private boolean checkCameraPermission() {
        int isGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        if (isGranted != PackageManager.PERMISSION_GRANTED) {
            // The request code 445 is the value `onRequestPermissionsResult` checks for.
            ActivityCompat.requestPermissions(activity, new String[]{
                            Manifest.permission.CAMERA},
                    445);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Request code 1 ties the picked image to `onActivityResult`; the chooser lets the user pick
     * any app that returns an image.
     */
    private void pickImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    /**
     * Stops the current camera first, ignoring errors when none is open. The scanner view is
     * removed from any parent because `addView` throws if a view already has one, and clearing the
     * layout transition keeps the swap from being animated. Starting the camera and resuming the
     * preview re-register this screen as the handler, and flash and zoom return to their initial
     * state. A failed start shows the restart-app error toast.
     */
    private void restartCamera() {
        try {
            scannerView.stopCamera();
        } catch (Exception ignored) {
        }
        try {
            if (scannerView != null) {
                if (scannerView.getParent() != null) {
                    ((ViewGroup) scannerView.getParent()).removeView(scannerView);
                }

                try {
                    contentFrame.setLayoutTransition(null);
                    contentFrame.removeAllViews();
                } catch (Exception ignored) {
                }
                contentFrame.addView(scannerView);

                try {
                    scannerView.startCamera(cameraId);
                    scannerView.resumeCameraPreview(this);
                    flashButton.setImageResource(R.drawable.ic_flash_on);
                    HistoryStore.getInstance(appContext)
                            .putBoolean("flash",false);
                    flashOn = false;
                    zoomBar.setProgress(0);
                } catch (Exception ex) {
                    Toast.makeText(
                            appContext,
                            getResources().getString(R.string.error_restart_app),
                            Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps the first front-facing and first back-facing camera indexes. The stored "cam_id" is
     * the back camera id, or -1 if there is none.
     */
    private void findCameras() {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && frontCameraId == -1) {
                frontCameraId = i;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && backCameraId == -1) {
                backCameraId = i;
            }

        }

        HistoryStore.getInstance(appContext)
                .putInt("cam_id", backCameraId);
    }

    /**
     * Copies the label that `parseBarcode` derives from `resultText` rather than the prefixed text
     * itself.
     */
    private void copyToClipboard(boolean enable)
    {
        if (enable)
        {
            String result = BarcodeUtils.parseBarcode(resultText,activity).getLabel().toString();

            BarcodeUtils.copyToClipboard(appContext, result);
        }
    }



    private void updateFlashIcon() {
        if (flashOn) {
            flashButton.setImageResource(R.drawable.ic_flash_off);
        } else {
            flashButton.setImageResource(R.drawable.ic_flash_on);
        }
    }

    /**
     * Builds the area saved for a gallery scan around ZXing's result points, using the shared
     * `format` field. For QR codes, points 0, 1 and 2 give the bottom, top-left and right edges,
     * each padded by 100 px: points (100,400), (100,100), (400,100) give Rect(0,0,500,500). For
     * other formats only point 0 is used: a point at (300,200) gives left 230, top -20, right 740,
     * bottom 420.
     */
    private Rect computeCropRect(Result result) {
        int bottom;
        int top;
        int left;
        int right;

        if (format == BarcodeFormat.QR_CODE) {

            bottom = (int) result.getResultPoints()[0].getY() + 100;
            top    = (int) result.getResultPoints()[1].getY() - 100;

            left   = (int) result.getResultPoints()[1].getX() - 100;
            right  = (int) result.getResultPoints()[2].getX() + 100;

        } else {

            bottom = (int) result.getResultPoints()[0].getY() + 220;
            top    = (int) result.getResultPoints()[0].getY() - 220;

            left   = (int) result.getResultPoints()[0].getX() - 70;
            right  = (int) result.getResultPoints()[0].getX() + 440;
        }

        return new Rect(left, top, right, bottom);
    }
    /**
     * Rotating by an angle that is not a multiple of 90 enlarges the bounds to fit the turned
     * image: a 100x100 bitmap at 45 degrees becomes about 142x142, with empty corners.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Decodes the PNG bytes fresh on each call, so every angle is applied to the unrotated image
     * and rotations never stack. The shared `bitmap` field is replaced each time. The pixel array
     * holds one int per pixel, so a 500x700 image needs 350,000 entries. `HybridBinarizer` turns
     * the luminance values into the black-and-white matrix that the reader decodes.
     */
    private BinaryBitmap toBinaryBitmap(byte[] rawBytes, int rotation) {
        bitmap = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length);
        if (rotation != 0) {
            bitmap = rotateBitmap(bitmap, rotation);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int[] pixels = new int[width * height];

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        return new BinaryBitmap(new HybridBinarizer(source));
    }
}
