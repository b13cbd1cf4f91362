/*
 * Robolectric tests that drive the scanner activity from camera frames and picked images through
 * to saved history, started intents, toasts, clipboard, vibration and sound. The setup method
 * registers two fake cameras and a grey JPEG encoder, so the activity can open a camera and save a
 * photo. feed and png build codes with ZXing and hand them to the preview callback or to the
 * picker result. Assertions read back what was stored through HistoryList and HistoryStore, and
 * what the shadows recorded. Preferences are written to the shared store before start(), and await
 * polls the main looper so that camera opening and saving finish before anything is checked.
 */
package com.syderix.qrcode.scanner.reader.free.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.syderix.qrcode.scanner.reader.free.R;
import com.syderix.qrcode.scanner.reader.free.RegionDecoderTakingNullOptions;
import com.syderix.qrcode.scanner.reader.free.utility.CameraPreview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.history.HistoryList;
import app.storage.HistoryStore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Both shadows apply to every test in the class: the nested YuvImage encoder below and
 * RegionDecoderTakingNullOptions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.ShadowYuvImage.class, RegionDecoderTakingNullOptions.class})
public class MainActivityTest {
    /** The host's NV21 to JPEG encoder, which Robolectric lacks: the Y plane as grey pixels. */
    @Implements(YuvImage.class)
    public static class ShadowYuvImage {
        /**
         * The shadowed YuvImage, read for its NV21 bytes and its frame width.
         */
        @RealObject YuvImage real;

        /**
         * Reads only the Y plane, which is the first width*height bytes of NV21, so chroma is
         * ignored and the output is grey.
         */
        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            // One pixel for each cell of rect, which is given in frame coordinates, so the JPEG
            // has the crop's size and not the frame's.
            int[] pixels = new int[rect.width() * rect.height()];
            for (int i = 0; i < pixels.length; i++) {
                // Row is rect.top + i / rect.width() and column is rect.left + i % rect.width(),
                // scaled by the full frame width. With left 10, top 20, width 100 and i 205, that
                // is row 22, column 15, index 22*640+15 = 14095. The & 0xff turns the signed byte
                // into 0..255.
                int y = real.getYuvData()[(rect.top + i / rect.width()) * real.getWidth() + rect.left + i % rect.width()] & 0xff;
                // Multiplying by 0x010101 copies the luma into R, G and B under an opaque alpha,
                // so 255 gives 0xffffffff white and 0 gives 0xff000000 black.
                pixels[i] = 0xff000000 | y * 0x010101;
            }
            // The Bitmap compress result is what the caller receives as success.
            return Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }

    // Reset in every setup call, and used to read the saved history and to reach system services.
    private Application app;
    // Preference store shared by the tests and the activity, and written before start() to select
    // behaviour.
    private HistoryStore store;

    // Runs before every test: grants the camera permission and defines a back camera (id 0) and a
    // front camera (id 1).
    @Before
    public void cameras() {
        app = RuntimeEnvironment.getApplication();
        store = HistoryStore.getInstance(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The back camera is mounted at 90 degrees and the front at 270, and the feed helper's
        // rotation branch depends on these orientations.
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        for (int id = 0; id < 2; id++) {
            // one preview size, so frames keep it when the preview restarts; zoom up to 30
            Camera camera = Camera.open(id);
            // The flash values off and torch, and max-zoom 30, are what the flash and zoom
            // assertions later expect, including the clamp from 80 to 30.
            camera.getParameters().unflatten("preview-size=640x480;preview-size-values=640x480;preview-format=yuv420sp;"
                    + "flash-mode=off;flash-mode-values=off,torch;zoom-supported=true;max-zoom=30;zoom=0");
            // Released so that the activity can open the same id itself.
            camera.release();
        }
    }

    // Builds the CameraInfo that ShadowCamera hands back for an id.
    private static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    // Holds the controller of the last start() call, and the first test pauses, stops and restarts
    // the activity through it.
    private ActivityController<MainActivity> controller;

    // setup() runs create, start and resume, and the wait ends once the preview holds an opened
    // camera, so feed can read its parameters.
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        await(() -> scanner(activity).getCamera() != null);
        return activity;
    }

    // The preview is the first child of content_frame, and this cast fails if the layout puts
    // something else there.
    private static CameraPreview scanner(Activity activity) {
        return (CameraPreview) ((ViewGroup) activity.findViewById(R.id.content_frame)).getChildAt(0);
    }

    /** Lets the camera thread and AsyncTask work finish, running what they post to the main thread. */
    private static void await(BooleanSupplier done) {
        // Deadline of 20 seconds. On timeout it returns without failing, and the assertions that
        // follow report the failure instead.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            // Runs the tasks that background work posted to the main thread. Without this, the
            // done condition could never become true.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // QR codes are square, size by size. Other formats get half the height, so a 300-wide EAN-13
    // is asked for at 300 by 150.
    private static BitMatrix code(BarcodeFormat format, String text, int size) throws Exception {
        return new MultiFormatWriter().encode(text, format, size, format == BarcodeFormat.QR_CODE ? size : size / 2);
    }

    /** As the camera does: an NV21 frame of the preview size, the code upright in the framing rect. */
    private static void feed(CameraPreview view, BarcodeFormat format, String text) throws Exception {
        // The camera's preview size (640x480 from setup) sets the NV21 layout, while w is the
        // width that the view decodes with.
        Camera.Size size = view.getCamera().getParameters().getPreviewSize();
        int w = view.getPreviewWidth();
        // The framing rect is in upright view coordinates, so the code is centred there and mapped
        // back to frame pixels below.
        Rect rect = view.getFramingRect(w, view.getPreviewHeight());
        // A null text gives a 1x1 matrix with nothing set, so the whole Y plane becomes white and
        // there is nothing to decode. A real code is 10 px narrower than the rect, leaving a
        // margin.
        BitMatrix code = text == null ? new BitMatrix(1) : code(format, text, rect.width() - 10);
        // NV21 is a full Y plane followed by interleaved V/U at quarter resolution, so for 640x480
        // that is 640*480*3/2 = 460800 bytes.
        byte[] data = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma. Only the Y part is overwritten below.
        Arrays.fill(data, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // frames are turned 90 degrees clockwise before decoding when w != size.width
                int ux = w == size.width ? x : size.height - y - 1, uy = w == size.width ? y : x;
                // Shifts so that the matrix centre falls on the rect centre. With centerX 240 and
                // a code 300 wide, upright x 90 becomes matrix column 0.
                int cx = ux - rect.centerX() + code.getWidth() / 2, cy = uy - rect.centerY() + code.getHeight() / 2;
                // Pixels outside the matrix count as white.
                boolean black = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
                // Luma is only 0 or 255, which gives the decoder full contrast.
                data[y * size.width + x] = (byte) (black ? 0 : 255);
            }
        }
        // Calls the preview callback directly with the open camera, just as a real frame arrives,
        // then runs what it posted.
        view.onPreviewFrame(data, view.getCamera());
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Reads the scanned history afresh, and waits until the image data list reaches the count.
    // That list serves as the sign that saving has finished.
    private HistoryList scanned(int size) {
        HistoryList list = new HistoryList(app, HistoryList.HistoryType.SCANNED_HISTORY);
        await(() -> list.getImageData().size() >= size);
        return list;
    }

    @Test
    public void cameraScanSavesTheEntryAndOpensItsResult() throws Exception {
        MainActivity activity = start();
        feed(scanner(activity), BarcodeFormat.QR_CODE, "hello world");
        // Taken before waiting on history. The result screen is already started once the frame's
        // posted work has run.
        Intent result = shadowOf(activity).getNextStartedActivity();
        HistoryList list = scanned(1);
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(list.getIds().get(0), result.getStringExtra("currentID_"));
        assertEquals("hello world", result.getStringExtra("resultStr_"));
        assertEquals(Arrays.asList("QR CODE"), list.getTypes());
        assertEquals(Arrays.asList("hello world"), list.getResults());
        // -16777216 is 0xff000000 as a signed int, opaque black, which is what the entry stores as
        // its colour.
        assertEquals(Arrays.asList("-16777216"), list.getColors());
        // Dates are stored as day.month.year hours:minutes, for example 05.03.2024 14:07.
        assertTrue(list.getDates().get(0).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
        String photo = list.getImageData().get(0);
        assertEquals(photo, result.getStringExtra("imageFile_"));
        Rect frame = scanner(activity).getFramingRect(scanner(activity).getPreviewWidth(), scanner(activity).getPreviewHeight());
        // The saved photo is as wide as the framing rect, because the shadow encoder crops the
        // frame to that rect.
        assertEquals(frame.width(), BitmapFactory.decodeFile(photo).getWidth());
        // Vibration of 100 ms and no beep player are what the activity does when no preferences
        // have been set.
        assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertNull(activity.beepPlayer);

        // With take_photo off, later scans store the word empty instead of a file path. Stopping
        // must release the camera, and resuming opens it again.
        store.putBoolean("take_photo", false);
        controller.pause().stop();
        assertNull(scanner(activity).getCamera());
        controller.restart().resume();
        await(() -> scanner(activity).getCamera() != null);
        feed(scanner(activity), BarcodeFormat.EAN_13, "4006381333931");
        feed(scanner(activity), BarcodeFormat.CODE_128, "ABC-123");
        list = scanned(3);
        assertEquals(Arrays.asList("QR CODE", "EAN 13", "CODE 128"), list.getTypes());
        // EAN-13 results are stored with the prefix isbn: and Code 128 results with barcode:,
        // while QR text stays as it is.
        assertEquals(Arrays.asList("hello world", "isbn:4006381333931", "barcode:ABC-123"), list.getResults());
        assertEquals("empty", list.getImageData().get(2));

        shadowOf(activity).clearNextStartedActivities();
        // A frame with no code must start nothing.
        feed(scanner(activity), null, null);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A new activity with the permission denied asks for it with request code 445, and a
        // denied answer shows a toast.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(445, shadowOf(denied).getLastRequestedPermission().requestCode);
        denied.onRequestPermissionsResult(445, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_not_granted), ShadowToast.getTextOfLatestToast());
    }

    // Drawables are compared by constant state, because each call returns a new Drawable object.
    private static boolean shows(ImageView view, int drawable) {
        return view.getDrawable().getConstantState().equals(view.getContext().getDrawable(drawable).getConstantState());
    }

    @Test
    public void flashCameraAndZoomControlsDriveTheCamera() {
        MainActivity activity = start();
        ImageView flash = activity.findViewById(R.id.flash_toggle_button);
        // The icon shows the action a tap will take, so ic_flash_on appears while the torch is
        // off.
        assertTrue(shows(flash, R.drawable.ic_flash_on));
        flash.performClick();
        assertTrue(shows(flash, R.drawable.ic_flash_off));
        assertTrue(store.getBoolean("flash", false));
        assertEquals("torch", scanner(activity).getCamera().getParameters().getFlashMode());
        flash.performClick();
        assertFalse(store.getBoolean("flash", true));
        assertEquals("off", scanner(activity).getCamera().getParameters().getFlashMode());

        SeekBar zoom = activity.findViewById(R.id.seekBar);
        // Progress maps one to one onto camera zoom up to max-zoom, and 80 is clamped to 30.
        zoom.setProgress(12);
        assertEquals(12, scanner(activity).getCamera().getParameters().getZoom());
        zoom.setProgress(80);
        assertEquals(30, scanner(activity).getCamera().getParameters().getZoom());

        // The torch is turned on before switching, to show that switching resets it.
        flash.performClick();
        Camera back = scanner(activity).getCamera();
        activity.findViewById(R.id.camera_toggle_button).performClick();
        // Waits for a different Camera object, because the old one stays non-null until it is
        // replaced.
        await(() -> scanner(activity).getCamera() != null && scanner(activity).getCamera() != back);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // After switching to the front camera, the flash is off in both icon and store and zoom is
        // back to 0.
        assertTrue(shows(flash, R.drawable.ic_flash_on));
        assertFalse(store.getBoolean("flash", true));
        assertEquals(0, zoom.getProgress());
        activity.findViewById(R.id.camera_toggle_button).performClick();
        await(() -> ShadowCamera.getLastOpenedCameraId() == 0);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    /**
     * A PNG file as a gallery or another app hands it over, the code upright: Robolectric's legacy
     * Bitmap keeps no pixels through a rotating Matrix, so the app's turned tries cannot read here.
     */
    static Uri png(Context context, BarcodeFormat format, String text) throws Exception {
        // A null text gives an empty 300 matrix, so the PNG is all white.
        BitMatrix code = text == null ? new BitMatrix(300) : code(format, text, 300);
        // 400x400 white with the code drawn at offset 50, which leaves a 50 px quiet zone around a
        // 300 px code.
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffffffff);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) bitmap.setPixel(50 + x, 50 + y, 0xff000000);
            }
        }
        // nanoTime names keep the files of successive calls from overwriting each other in the
        // cache dir.
        File file = new File(context.getCacheDir(), System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private void pick(MainActivity activity, Uri image) {
        activity.findViewById(R.id.image_scan_button).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void galleryImageIsDecodedSavedAndShown() throws Exception {
        MainActivity activity = start();
        pick(activity, png(app, BarcodeFormat.QR_CODE, "https://example.com"));
        Intent result = shadowOf(activity).getNextStartedActivity();
        HistoryList list = scanned(1);
        assertEquals(list.getIds().get(0), result.getStringExtra("currentID_"));
        assertEquals("https://example.com", list.getResults().get(0));
        // Gallery scans store the path of a non-empty image file.
        assertTrue(new File(list.getImageData().get(0)).length() > 0);

        pick(activity, png(app, BarcodeFormat.CODE_128, "ABC-123"));
        list = scanned(2);
        assertEquals(Arrays.asList("QR CODE", "CODE 128"), list.getTypes());
        assertEquals("barcode:ABC-123", list.getResults().get(1));

        // A blank image gives the nothing-found toast, and a file that does not exist gives the
        // file-error toast. Neither adds to history, which stays at 2.
        pick(activity, png(app, null, null));
        assertEquals(app.getString(R.string.error_nothing_find), ShadowToast.getTextOfLatestToast());
        pick(activity, Uri.fromFile(new File(app.getCacheDir(), "deleted.png")));
        assertEquals(app.getString(R.string.error_file), ShadowToast.getTextOfLatestToast());
        assertEquals(2, scanned(2).getResults().size());
    }

    @Test
    public void bulkModeShowsEachScanAsAToastAndStaysOnTheScanner() throws Exception {
        // Set before start(), because the bulk indicator is checked right after starting.
        store.putBoolean("bulk_mode", true);
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bulk_scan_mode_is_on).getVisibility());
        String[] codes = {"first", "example.com", "first", "fourth"};
        for (String code : codes) {
            feed(scanner(activity), BarcodeFormat.QR_CODE, code);
            assertEquals(code.equals("example.com") ? "http://example.com" : code, ShadowToast.getTextOfLatestToast());
        }
        // The duplicate first still gets its toast, so there are four toasts but only three
        // history entries, and no screen is opened.
        assertEquals(4, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList("example.com", "first", "fourth"), scanned(3).getResults());
    }

    @Test
    public void afterAScanTheCodeIsCopiedItsLinkOpenedAndTheBeepPlayed() throws Exception {
        store.putBoolean("copy", true);
        store.putBoolean("open_url", true);
        store.putBoolean("sound", true);
        store.putBoolean("vibrate", false);
        // Gives the beep resource a 100 ms duration, so idling 200 ms below lets playback
        // complete.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                "android.resource://" + app.getPackageName() + "/" + R.raw.beep), new ShadowMediaPlayer.MediaInfo(100, 0));
        MainActivity activity = start();
        feed(scanner(activity), BarcodeFormat.QR_CODE, "example.com/page");
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://example.com/page", link.getDataString());
        assertEquals(ResultActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://example.com/page", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.beepPlayer).getState());
        // Once the beep has played, its player is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.beepPlayer).getState());
        // With vibrate turned off, no vibration is recorded.
        assertEquals(0, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // Text that is not a link opens only the result screen, and the clipboard holds the raw
        // text.
        feed(scanner(activity), BarcodeFormat.QR_CODE, "plain words");
        assertEquals(ResultActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("plain words", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndIntents() {
        MainActivity activity = start();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Paired by index with classes below. Each item must start exactly that activity.
        int[] screens = {R.id.nav_generate, R.id.nav_history, R.id.nav_favorites, R.id.nav_settings};
        Class<?>[] classes = {SelectGenerationTypeActivity.class, HistoryActivity.class, FavoritesActivity.class, SettingsActivity.class};
        for (int i = 0; i < screens.length; i++) {
            menu.performIdentifierAction(screens[i], 0);
            assertEquals(classes[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // The store URL prefix used by rate, pro app and share. The share text uses https while
        // the other two use http.
        String store = "http://play.google.com/store/apps/details?id=";
        menu.performIdentifierAction(R.id.nav_rate_us, 0);
        assertEquals(store + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        menu.performIdentifierAction(R.id.nav_pro_app, 0);
        assertEquals(store + "com.syderix.qrcode.scanner.reader.pro", shadowOf(activity).getNextStartedActivity().getDataString());
        menu.performIdentifierAction(R.id.nav_share_app, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Check out " + app.getString(R.string.app_name) + " https://play.google.com/store/apps/details?id="
                + app.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
        // The camera item is the current screen and starts nothing.
        menu.performIdentifierAction(R.id.nav_camera, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backShowsTheExitDialogAndBackAgainCloses() {
        // With the rating preference at 1, the asserts below expect Back to bring up only the exit
        // dialog.
        store.putInt("rate_dialog_value", 1);
        MainActivity activity = start();
        View exit = activity.findViewById(R.id.exit_dilog);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The first Back closes the open drawer and leaves the exit dialog hidden.
        drawer.openDrawer(Gravity.START, false);
        activity.onBackPressed();
        assertEquals(View.GONE, exit.getVisibility());
        drawer.closeDrawer(Gravity.START, false);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, exit.getVisibility());
        // Tapping the dark backdrop hides the dialog. After that, one Back shows it again and a
        // second Back finishes.
        activity.findViewById(R.id.bg_black).performClick();
        assertEquals(View.GONE, exit.getVisibility());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        MainActivity second = start();
        second.onBackPressed();
        // The tap-again button inside the dialog also finishes the activity.
        second.findViewById(R.id.tap_again_btn).performClick();
        assertTrue(second.isFinishing());
    }

    /** The dialog comes on half of the Back presses: hide the exit dialog and press again until it does. */
    private static AlertDialog rateDialog(MainActivity activity) {
        // If each press shows the dialog with chance one half, 60 misses in a row happen with
        // chance 2^-60.
        for (int i = 0; i < 60; i++) {
            activity.onBackPressed();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) return dialog;
            // Hides the exit dialog so that the next press counts as a first Back again.
            activity.findViewById(R.id.bg_black).performClick();
        }
        throw new AssertionError("no rating dialog");
    }

    @Test
    public void rateDialogSendsLowRatingsToMailAndHighOnesToTheStore() {
        MainActivity activity = start();
        AlertDialog dialog = rateDialog(activity);
        RatingBar stars = dialog.findViewById(R.id.ratingbar);
        // With no stars chosen, the positive button keeps the dialog open and the stored value
        // reads 1.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(1, store.getInt("rate_dialog_value", -1));
        // Two stars make positive close the dialog, thank the user and start a chooser that wraps
        // a mailto SENDTO to the feedback address.
        stars.setRating(2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(app.getString(R.string.thank_you_for_feedback), ShadowToast.getTextOfLatestToast());
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(app.getString(R.string.feedback_menu_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Reset to -1 so that the dialog can come up again on this activity.
        store.putInt("rate_dialog_value", -1);
        dialog = rateDialog(activity);
        ((RatingBar) dialog.findViewById(R.id.ratingbar)).setRating(5);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());

        store.putInt("rate_dialog_value", -1);
        // Neutral finishes the activity and keeps -1, while negative on a new activity finishes
        // and stores 1.
        rateDialog(activity).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(-1, store.getInt("rate_dialog_value", -1));
        MainActivity second = start();
        rateDialog(second).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
        assertEquals(1, store.getInt("rate_dialog_value", -1));
    }

    // Resolves colorPrimary through the activity's theme, so the result shows which theme start()
    // applied.
    private static int themeColor(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    @Test
    public void startAppliesTheSavedThemeAndLanguage() {
        // Saved because start() changes the process default locale, and restored in finally so
        // other tests keep the device one.
        Locale device = Locale.getDefault();
        try {
            store.putBoolean("auto_mode", false);
            store.putBoolean("dark", true);
            store.putString("language", "de");
            MainActivity activity = start();
            // Dark on with auto mode off gives the dark primary colour, and the saved language
            // becomes the default locale.
            assertEquals(app.getColor(R.color.colorPrimary_DARK), themeColor(activity));
            assertEquals("de", Locale.getDefault().getLanguage());

            store.putBoolean("dark", false);
            store.putInt("theme_color", 0xff00aa00);
            // A null language makes start() switch to en even though the device is French, and
            // theme_color paints the toolbar.
            store.putString("language", null);
            Locale.setDefault(Locale.FRENCH);
            activity = start();
            assertEquals(app.getColor(R.color.colorPrimary), themeColor(activity));
            assertEquals(0xff00aa00, ((ColorDrawable) activity.findViewById(R.id.mainToolbar).getBackground()).getColor());
            assertEquals("en", Locale.getDefault().getLanguage());

            store.putBoolean("auto_mode", true);
            // With auto mode and a night qualifier, start() stores dark as true. An empty language
            // keeps the device locale, it here.
            store.putString("language", "");
            RuntimeEnvironment.setQualifiers("+night");
            Locale.setDefault(Locale.ITALIAN);
            activity = start();
            assertTrue(store.getBoolean("dark", false));
            assertEquals(app.getColor(R.color.colorPrimary_DARK), themeColor(activity));
            assertEquals("it", Locale.getDefault().getLanguage());
        } finally {
            Locale.setDefault(device);
        }
    }
}
