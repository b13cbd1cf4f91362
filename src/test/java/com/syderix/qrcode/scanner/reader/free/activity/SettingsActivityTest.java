/*
 * Robolectric tests that tap rows of SettingsActivity and then check three things: the option
 * written to the HistoryStore, the checkbox state on a freshly built settings screen, and how
 * other screens behave. Those other screens include theme colour and dark mode, restarts, and the
 * handling of a scan result by MainActivity. Taps write to the store object obtained from
 * HistoryStore.getInstance, and every activity built afterwards through settings() or main() reads
 * that state at creation, so a test's order of taps and builds is what it checks. setUp supplies
 * the camera and beep media that the scanning screen uses.
 */
package com.syderix.qrcode.scanner.reader.free.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.syderix.qrcode.scanner.reader.free.R;
import com.syderix.qrcode.scanner.reader.free.RegionDecoderTakingNullOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.history.HistoryList;
import app.storage.HistoryStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs on Robolectric, so activities, dialogs, toasts, the clipboard and the vibrator are shadowed
 * in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests both read the options through this store and write to it directly, as the night-mode
     * test does before building any screen.
     */
    private final HistoryStore store = HistoryStore.getInstance(app);

    @Before
    public void setUp() {
        // Grants CAMERA and registers one back-facing camera at index 0, so code that checks the
        // permission or opens a camera finds both.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // MediaInfo takes a duration of 100 ms and a preparation delay of 0, so the beep player
        // can prepare and report isPlaying right after a scan.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.beep),
                new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    private static SettingsActivity settings() {
        // setup() drives create, start and resume; each call builds a new instance that reads the
        // store as it is at that moment.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static boolean checked(Activity activity, int id) {
        // Throws ClassCastException if the id is not a CheckBox.
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    /** Taps each row in turn, as a user would. */
    private static void tap(Activity activity, int... ids) {
        // Order matters: for example, take_photo_layout is only enabled after store_image_layout
        // has been turned back on.
        for (int id : ids) activity.findViewById(id).performClick();
    }

    /** The history write runs on AsyncTask's serial executor: wait for what was queued before. */
    private static void awaitHistoryWrite() throws InterruptedException {
        // The latch's task is queued after any earlier write, so once it runs those writes have
        // finished; the assert fails if that takes over 10 seconds.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static int colorPrimary(Activity activity) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so data holds the colour value rather than a resource
        // id.
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true);
        return value.data;
    }

    /** The next two screens started, the one started last first. */
    private static List<String> restarted(Activity activity) {
        // Each getNextStartedActivity call removes the intent it returns; this throws
        // NullPointerException if fewer than two screens were started.
        return Arrays.asList(shadowOf(activity).getNextStartedActivity().getComponent().getClassName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * SettingsActivity first because it was started after MainActivity.
     */
    private static final List<String> BOTH_SCREENS = Arrays.asList(SettingsActivity.class.getName(), MainActivity.class.getName());

    @Test
    public void eachRowStoresItsOptionAndTheReopenedScreenShowsIt() {
        SettingsActivity activity = settings();
        assertEquals(activity.getString(R.string.version) + " 1.3.4", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());

        tap(activity, R.id.sound_layout, R.id.vibrate_layout, R.id.copy_layout, R.id.auto_url_layout, R.id.bulk_mode_layout,
                R.id.switch_autofocus);

        String[] keys = {"sound", "vibrate", "copy", "open_url", "bulk_mode", "autofocus"};
        int[] boxes = {R.id.switch_sound, R.id.switch_vibrate, R.id.switch_copy, R.id.switch_auto_url, R.id.switch_bulk_mode,
                R.id.switch_autofocus};
        boolean[] expected = {true, false, true, true, true, false};
        SettingsActivity reopened = settings();
        for (int i = 0; i < keys.length; i++) {
            // Passing the opposite of the expected value as the default makes a missing key fail
            // too.
            assertEquals(keys[i], expected[i], store.getBoolean(keys[i], !expected[i]));
            assertEquals(keys[i], expected[i], checked(reopened, boxes[i]));
        }
    }

    @Test
    public void takePhotoIsForcedOffWhileSaveHistoryOrStoreImagesIsOff() {
        SettingsActivity activity = settings();
        assertTrue(checked(activity, R.id.switch_take_photo));

        tap(activity, R.id.store_image_layout);
        assertFalse(store.getBoolean("store_images", true));
        assertFalse(store.getBoolean("take_photo", true));
        assertFalse(checked(activity, R.id.switch_take_photo));
        assertFalse(activity.findViewById(R.id.take_photo_layout).isEnabled());

        // Re-enabling store images enables the take-photo row, so the second tap can switch it on.
        tap(activity, R.id.store_image_layout, R.id.take_photo_layout);
        assertTrue(store.getBoolean("take_photo", false));

        tap(activity, R.id.save_history_layout);
        assertFalse(store.getBoolean("save_history", true));
        assertFalse(store.getBoolean("take_photo", true));

        SettingsActivity reopened = settings();
        assertFalse(checked(reopened, R.id.switch_save_history));
        // Store images keeps its own value when save history is turned off, yet the take-photo row
        // stays disabled.
        assertTrue(checked(reopened, R.id.switch_store_image));
        assertFalse(checked(reopened, R.id.switch_take_photo));
        assertFalse(reopened.findViewById(R.id.take_photo_layout).isEnabled());
    }

    @Test
    public void languageChosenFromTheListIsStoredAndBothScreensRestart() {
        MainActivity main = main();
        SettingsActivity activity = settings();

        tap(activity, R.id.language_layout);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String[] names = activity.getResources().getStringArray(R.array.languages_list);
        assertEquals(names.length, list.getCount());
        // Picking item 0 stores languages_codes[0] under "language" and finishes both screens,
        // including the MainActivity built before settings.
        list.performItemClick(list.getChildAt(0), 0, 0);

        assertEquals(activity.getResources().getStringArray(R.array.languages_codes)[0], store.getString("language"));
        assertTrue(main.isFinishing());
        assertTrue(activity.isFinishing());
        assertEquals(BOTH_SCREENS, restarted(activity));
        assertEquals(names[0], ((TextView) settings().findViewById(R.id.language_text)).getText().toString());
    }

    @Test
    public void darkModeRowIsLockedWhileAutoIsOnAndRestartsInDarkTheme() {
        MainActivity main = main();
        assertEquals(app.getColor(R.color.colorPrimary), colorPrimary(main));
        SettingsActivity activity = settings();
        assertTrue(checked(activity, R.id.theme_auto_btn));
        assertFalse(activity.findViewById(R.id.theme_layout).isEnabled());
        assertFalse(activity.findViewById(R.id.switch_dark_mode).isClickable());

        tap(activity, R.id.theme_auto_btn);
        assertFalse(store.getBoolean("auto_mode", true));
        assertTrue(activity.findViewById(R.id.theme_layout).isEnabled());

        tap(activity, R.id.theme_layout);
        assertTrue(store.getBoolean("dark", false));
        assertTrue(main.isFinishing());
        assertTrue(activity.isFinishing());
        assertEquals(BOTH_SCREENS, restarted(activity));

        SettingsActivity dark = settings();
        int darkPrimary = app.getColor(R.color.colorPrimary_DARK);
        assertEquals(darkPrimary, colorPrimary(dark));
        assertEquals(darkPrimary, colorPrimary(main()));
        assertTrue(checked(dark, R.id.switch_dark_mode));
        // In dark mode the theme-colour row is disabled.
        assertFalse(dark.findViewById(R.id.theme_color_layout).isEnabled());
    }

    @Test
    @Config(qualifiers = "night")
    public void autoThemeFollowsTheSystemNightMode() {
        store.putBoolean("auto_mode", false);
        MainActivity main = main();
        SettingsActivity activity = settings();

        tap(activity, R.id.theme_auto_btn);
        assertTrue(store.getBoolean("auto_mode", false));
        assertTrue(store.getBoolean("dark", false));
        assertFalse(activity.findViewById(R.id.theme_layout).isEnabled());
        assertTrue(main.isFinishing());
        assertEquals(BOTH_SCREENS, restarted(activity));
        assertTrue(checked(settings(), R.id.theme_auto_btn));
        assertEquals(app.getColor(R.color.colorPrimary_DARK), colorPrimary(main()));

        // After the qualifier changes to notnight, building MainActivity gives the light primary
        // colour and leaves "dark" stored as false.
        RuntimeEnvironment.setQualifiers("notnight");
        assertEquals(app.getColor(R.color.colorPrimary), colorPrimary(main()));
        assertFalse(store.getBoolean("dark", true));
    }

    @Test
    public void themeColourFromTheWheelTintsTheToolbarAndStatusBarOfEveryScreen() {
        SettingsActivity activity = settings();
        tap(activity, R.id.theme_color_layout);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), SeekBar.class).setProgress(50);
        int preview = toolbarColor(activity);
        // The preview must differ from colorAccent, so the assert shows the wheel changed the
        // toolbar.
        assertTrue(preview != app.getColor(R.color.colorAccent));
        assertEquals(-1, store.getInt("theme_color", -1));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work the dialog's positive click posted to the main looper before the stored value
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(preview, store.getInt("theme_color", -1));

        // These extras let ResultActivity build its screen. The shared intent points at a cache
        // file that does not exist.
        Intent result = new Intent(app, ResultActivity.class).putExtra("resultStr_", "hello").putExtra("currentType_", "QR CODE")
                .putExtra("currentID_", "id").putExtra("imageFile_", "empty").putExtra("isStoreImage_", "true")
                .putExtra("currentColor_", "-16777216");
        Intent shared = new Intent(Intent.ACTION_SEND).setType("image/*").setClass(app, SharedImageScanActivity.class)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(app.getCacheDir(), "missing.png")));
        List<Activity> screens = Arrays.asList(main(), settings(),
                Robolectric.buildActivity(ResultActivity.class, result).setup().get(),
                Robolectric.buildActivity(HistoryActivity.class).setup().get(),
                Robolectric.buildActivity(FavoritesActivity.class).setup().get(),
                Robolectric.buildActivity(SelectGenerationTypeActivity.class).setup().get(),
                Robolectric.buildActivity(GenerateActivity.class).setup().get(),
                Robolectric.buildActivity(SharedImageScanActivity.class, shared).setup().get());
        // Every screen built after saving must use the chosen colour on both its status bar and
        // its toolbar.
        for (Activity screen : screens) {
            String name = screen.getClass().getSimpleName();
            assertEquals(name, preview, screen.getWindow().getStatusBarColor());
            assertEquals(name, preview, toolbarColor(screen));
        }
    }

    @Test
    public void rateShareAndProRowsOpenTheirPages() {
        SettingsActivity activity = settings();
        // Rate and pro open this http store URL, while the share text ends with the https form.
        String storePage = "http://play.google.com/store/apps/details?id=";

        release(activity.findViewById(R.id.rate_us));
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(storePage + app.getPackageName(), rate.getDataString());

        release(activity.findViewById(R.id.share_app));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" https://play.google.com/store/apps/details?id=" + app.getPackageName()));

        tap(activity, R.id.proVersionBtn);
        // The pro row opens the store page of a different package id, not this app's.
        assertEquals(storePage + "com.syderix.qrcode.scanner.reader.pro", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void soundVibrateCopyAndAutoOpenActOnTheNextCameraScan() {
        tap(settings(), R.id.sound_layout, R.id.vibrate_layout, R.id.copy_layout, R.id.auto_url_layout, R.id.take_photo_layout);

        MainActivity main = main();
        main.handleResult(new Result("https://example.com", null, null, BarcodeFormat.QR_CODE));

        assertTrue(main.beepPlayer.isPlaying());
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The URL view intent is popped first because it was started last. ResultActivity, popped
        // second, was started before it.
        assertEquals("https://example.com", shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(ResultActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(shadows = RegionDecoderTakingNullOptions.class)
    public void saveHistoryAndStoreImagesDecideWhatTheScanKeepsAndTheResultShows() throws Exception {
        HistoryList scanned = new HistoryList(app, HistoryList.HistoryType.SCANNED_HISTORY);

        MainActivity main = main();
        main.handleResult(new Result("with photo", null, null, BarcodeFormat.QR_CODE));
        // Without waiting, refresh() could run before the background write and miss the new row.
        awaitHistoryWrite();
        scanned.refresh();
        assertEquals(Arrays.asList("with photo"), scanned.getResults());
        assertEquals("true", scanned.getStoreImages().get(0));
        assertTrue(new File(scanned.getImageData().get(0)).isFile());
        assertEquals(View.VISIBLE, resultScreen(main).findViewById(R.id.image_result_layout).getVisibility());

        tap(settings(), R.id.store_image_layout);
        main = main();
        main.handleResult(new Result("no photo", null, null, BarcodeFormat.QR_CODE));
        awaitHistoryWrite();
        scanned.refresh();
        assertEquals(Arrays.asList("with photo", "no photo"), scanned.getResults());
        assertEquals("false", scanned.getStoreImages().get(1));
        // With store images off, the row keeps "empty" as its image data and the result screen
        // hides the image layout.
        assertEquals("empty", scanned.getImageData().get(1));
        assertEquals(View.GONE, resultScreen(main).findViewById(R.id.image_result_layout).getVisibility());

        tap(settings(), R.id.save_history_layout);
        main = main();
        main.handleResult(new Result("not kept", null, null, BarcodeFormat.QR_CODE));
        awaitHistoryWrite();
        scanned.refresh();
        // With save history off, the third scan adds no row, but ResultActivity still opens.
        assertEquals(2, scanned.getResults().size());
        assertEquals(ResultActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bulkModeShowsTheLabelAndEveryScanOnlyToasts() {
        tap(settings(), R.id.bulk_mode_layout, R.id.take_photo_layout);
        MainActivity main = main();
        assertEquals(View.VISIBLE, main.findViewById(R.id.bulk_scan_mode_is_on).getVisibility());

        // The fourth scan waits on an interstitial, which with no fill lets the toast through at once.
        for (int i = 1; i <= 4; i++) {
            main.handleResult(new Result("scan " + i, null, null, BarcodeFormat.QR_CODE));
            assertEquals("scan " + i, ShadowToast.getTextOfLatestToast());
        }
        // Null shows that none of the four scans started an activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static Activity resultScreen(MainActivity main) {
        // Pops the intent MainActivity started and builds ResultActivity from it, so each call
        // consumes one started intent.
        return Robolectric.buildActivity(ResultActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static int toolbarColor(Activity activity) {
        // Uses the first Toolbar found depth-first and throws ClassCastException if its background
        // is not a ColorDrawable.
        return ((ColorDrawable) find(activity.getWindow().getDecorView(), Toolbar.class).getBackground()).getColor();
    }

    /** A finger lifted off the row, which is what the row acts on. */
    private static void release(View row) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp at point (1,1) with meta state 0, so the row sees a
        // complete tap.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static <T> T find(View view, Class<T> type) {
        // Pre-order depth-first search: the view itself is checked before its children, the first
        // match in child order wins, and null means no match anywhere.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
