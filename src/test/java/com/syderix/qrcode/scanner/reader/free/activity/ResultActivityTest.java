/*
 * Robolectric tests for the scan result screen, driven the way the app opens it: each test calls
 * `open`, which sends raw scanned text through `ResultNavigator` from a throwaway host activity
 * and then starts `ResultActivity` with the captured intent. The helpers then read the screen:
 * `buttons` gives the visible action labels, `tap` returns the intent an action started, and
 * `shown`, `firstBar` and `gradientDrawn` inspect the code bitmap. Background drawing normally
 * runs inline because of the `@Before` hook; one test swaps in a paused executor to catch the
 * screen before the code exists. Tests that change the locale, permissions, Wi-Fi state or history
 * rows set that state before calling `open`, because the screen reads it when it is built.
 */
package com.syderix.qrcode.scanner.reader.free.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syderix.qrcode.scanner.reader.free.FileProviderRoots;
import com.syderix.qrcode.scanner.reader.free.R;
import com.syderix.qrcode.scanner.reader.free.utility.BarcodeUtils;
import com.syderix.qrcode.scanner.reader.free.utility.ResultNavigator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.constants.BarcodeConstants;
import app.history.HistoryList;
import app.history.HistoryList.HistoryType;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    /**
     * Parallel arrays: `SLOTS[i]` is the clickable layout of action button i+1 and `LABELS[i]` is
     * its text view, so `buttons` and `tap` can address a button by one index.
     */
    private static final int[] SLOTS = {R.id.action1_layout_btn, R.id.action2_layout_btn,
            R.id.action3_layout_btn, R.id.action4_layout_btn, R.id.action5_layout_btn};
    private static final int[] LABELS = {R.id.action_text1, R.id.action_text2, R.id.action_text3,
            R.id.action_text4, R.id.action_text5};
    /**
     * Package name that the map and directions intents are expected to target explicitly.
     */
    private static final String MAPS = "com.google.android.apps.maps";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void runTasksInline() {
        // Runs every `AsyncTask` body synchronously on the calling thread, so the code image is
        // finished by the time `open` idles the looper; the image-sharing test overrides this
        // again.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Opens the result screen as a scan or a history row does, through ResultNavigator. */
    private ResultActivity open(String type, String text, String image, String store, String color) {
        // A plain, fully set-up activity serves only as the context that `ResultNavigator` starts
        // from.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The id "id-1" matches the history rows seeded in the recolour test, which is how a
        // colour change reaches those rows and not the "id-2" row.
        ResultNavigator.getInstance().openResult(host, "id-1", type, text, image, store, color);
        Intent started = shadowOf(host).getNextStartedActivity();
        // Clearing the host's queue keeps this navigation intent from being mistaken for an action
        // intent later.
        shadowOf(host).clearNextStartedActivities();
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, started).setup().get();
        // Flushes work the activity posted to the main looper during setup, such as showing the
        // finished code bitmap.
        idle();
        return result;
    }

    private ResultActivity open(String text) {
        // Defaults for the common case: a QR code with no stored photo ("empty"), image storing
        // on, and the colour -16777216, which is `Color.BLACK` as a packed ARGB int.
        return open("QR CODE", text, "empty", "true", "-16777216");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The labels of the visible action buttons, in slot order. */
    private static String buttons(Activity a) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            if (a.findViewById(SLOTS[i]).getVisibility() == View.VISIBLE) {
                // Hidden slots are skipped, so the string compacts: an event with no location
                // gives "Search|Event" even though Event still sits in slot 4, which is why tests
                // tap by slot number and not by position in this string.
                s.append(s.length() > 0 ? "|" : "").append(text(a, LABELS[i]));
            }
        }
        return s.toString();
    }

    /** Presses action button 1..5 and returns the intent it started, or null. */
    private static Intent tap(Activity a, int slot) {
        a.findViewById(SLOTS[slot - 1]).performClick();
        idle();
        // Null when the action started nothing, for example when it only showed a dialog or a
        // toast.
        return shadowOf(a).getNextStartedActivity();
    }

    private static Intent tapView(Activity a, int slot) {
        Intent i = tap(a, slot);
        // A null intent fails here with an exception, which is enough for tests that expect a view
        // intent.
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i;
    }

    private static Bitmap shown(Activity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.result_qr_code_img)).getDrawable()).getBitmap();
    }

    /** The first non-white pixel on the diagonal: a bar of the code. */
    private static int firstBar(Bitmap b) {
        // Walks (0,0), (1,1) and so on, up to the shorter side, so non-square barcodes stay in
        // bounds; if the pixel at (3,3) is the first that is not white, its colour is the result.
        for (int i = 0; i < Math.min(b.getWidth(), b.getHeight()); i++) {
            if (b.getPixel(i, i) != Color.WHITE) return b.getPixel(i, i);
        }
        // An all-white diagonal yields white, which no colour assertion in this class expects.
        return Color.WHITE;
    }

    /** The gradient is painted over a copy of the code: the shown bitmap has the code drawn on it. */
    private static boolean gradientDrawn(Bitmap b) {
        // Splits Robolectric's bitmap description, which records how the bitmap was produced, and
        // treats exactly two lines as the code having been drawn and then painted over.
        return shadowOf(b).getDescription().split("\n").length == 2;
    }

    private static <T extends View> List<T> find(View root, Class<T> type, List<T> out) {
        // Depth-first, parent before children, so `get(0)` on the result is the first matching
        // view in layout order.
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) find(((ViewGroup) root).getChildAt(i), type, out);
        }
        return out;
    }

    private static <T extends View> List<T> find(Dialog d, Class<T> type) {
        // Dialog content lives under the window's decor view, not under the activity, so the
        // search starts there.
        return find(d.getWindow().getDecorView(), type, new ArrayList<>());
    }

    private static String toast(Context c, int id) {
        // The expected toast text is resolved from resources each time, so it follows whichever
        // locale qualifiers a test has set.
        return c.getString(id);
    }

    @Test
    public void showsTitleTypeTextAndTheCodeFromPhotoOrColours() throws Exception {
        // -65536 is `Color.RED` as a packed int, which is why the first bar read back is red.
        ResultActivity a = open("QR CODE", "hello\nworld", "empty", "true", "-65536");
        assertEquals("Text", text(a, R.id.scanned_result_tile));
        assertEquals("QR CODE", text(a, R.id.scanned_result_type_of_code));
        assertEquals("hello\nworld", text(a, R.id.result));
        assertEquals(Color.RED, firstBar(shown(a)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.color_layout_btn).getVisibility());

        // Two colours joined by ';' select a gradient.
        assertTrue(gradientDrawn(shown(open("QR CODE", "hello", "empty", "true", "-16776961;-65536"))));
        // An unreadable colour keeps black bars.
        assertEquals(Color.BLACK, firstBar(shown(open("QR CODE", "hello", "empty", "true", "oops"))));

        // PNG bytes are written under a .jpg name; the assertions below only depend on the file
        // decoding to a 40 by 30 bitmap.
        File photo = new File(app.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        a = open("EAN 13", "barcode:5901234123457", photo.getPath(), "true", "-16777216");
        // A width of 40 shows the stored photo is displayed as it is, not regenerated from the
        // text.
        assertEquals(40, shown(a).getWidth());
        // For this photo-backed barcode the colour button is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.color_layout_btn).getVisibility());
        assertEquals("Barcode", text(a, R.id.scanned_result_tile));
        // The "barcode:" prefix marks the product type and is not displayed.
        assertEquals("5901234123457", text(a, R.id.result));
        // A photo that is gone is regenerated from the text.
        assertEquals(Color.BLACK, firstBar(shown(open("QR CODE", "x", "/no/such.jpg", "true", null))));
        // Store images off hides the whole image section.
        a = open("QR CODE", "hello", "empty", "false", "-16777216");
        assertEquals(View.GONE, a.findViewById(R.id.image_result_layout).getVisibility());
        // Pressing the action-bar home item is expected to finish the screen.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }

    @Test
    public void copiesAndSharesTheShownText() {
        // The second input is reformatted for display, so the loop checks that copy and share use
        // the shown text, not the raw scan.
        for (String raw : new String[]{"plain words", "WIFI:S:Home;T:WPA;P:pw;;"}) {
            ResultActivity a = open(raw);
            String shownText = text(a, R.id.result);
            a.findViewById(R.id.copy_layout_btn).performClick();
            ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clipboard is read from the application context; the test expects the copy to
            // land on the same clipboard.
            assertEquals(shownText, cm.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals(toast(a, R.string.copied), ShadowToast.getTextOfLatestToast());

            a.findViewById(R.id.share_layout_btn).performClick();
            Intent share = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("text/plain", share.getType());
            assertEquals(shownText, share.getStringExtra(Intent.EXTRA_TEXT));
        }
        // Confirms the Wi-Fi text was actually reformatted, so the loop above compared against the
        // formatted form.
        assertEquals("Network: Home\nSecurity: WPA\nPassword: pw", text(open("WIFI:S:Home;T:WPA;P:pw;;"), R.id.result));
    }

    @Test
    public void savesTheCodeAsPngToTheChosenDocument() {
        String[][] inputs = {{"QR CODE", "hello"}, {"EAN 13", "barcode:5901234123457"}};
        for (String[] in : inputs) {
            ResultActivity a = open(in[0], in[1], "empty", "true", "-16777216");
            // Each pass starts with the permission not held, because the end of the loop denies it
            // again.
            String[] perm = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            a.findViewById(R.id.save_layout_btn).performClick();
            ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
            // 445 is the permission request code the screen uses; the same value is passed back
            // below to deliver the user's answer.
            assertEquals(445, asked.requestCode);
            assertArrayEquals(perm, asked.requestedPermissions);
            // Drops anything queued by the click so the check after the denial only sees intents
            // started because of it.
            shadowOf(a).clearNextStartedActivities();

            a.onRequestPermissionsResult(445, perm, new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals(toast(a, R.string.permission_not_granted), ShadowToast.getTextOfLatestToast());
            // After a denial no document picker may be opened.
            assertNull(shadowOf(a).getNextStartedActivityForResult());

            // The permission must really be held before the granted answer is delivered, as the
            // screen may check it again.
            shadowOf(app).grantPermissions(perm);
            a.onRequestPermissionsResult(445, perm, new int[]{PackageManager.PERMISSION_GRANTED});
            ShadowActivity.IntentForResult create = shadowOf(a).getNextStartedActivityForResult();
            // 123 is the request code under which the document picker result is expected to come
            // back.
            assertEquals(123, create.requestCode);
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
            assertEquals("image/png", create.intent.getType());
            // The suggested file name is the raw scanned text, including a "barcode:" prefix when
            // present.
            assertEquals(in[1], create.intent.getStringExtra(Intent.EXTRA_TITLE));

            Uri doc = Uri.parse("content://documents/code.png");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Robolectric's content resolver hands this stream to whoever opens the document URI
            // for writing, so the saved bytes can be read back.
            shadowOf(a.getContentResolver()).registerOutputStream(doc, out);
            shadowOf(a).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(doc));
            idle();
            // The bytes are decoded as an image and compared with the displayed bitmap's size.
            byte[] png = out.toByteArray();
            Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
            assertEquals(shown(a).getWidth(), saved.getWidth());
            assertEquals(shown(a).getHeight(), saved.getHeight());
            assertEquals(toast(a, R.string.saved_successfully), ShadowToast.getTextOfLatestToast());
            shadowOf(app).denyPermissions(perm);
        }

        // A document that cannot be written, as on a full disk, is not reported as saved.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResultActivity a = open("hello");
        a.findViewById(R.id.save_layout_btn).performClick();
        Uri full = Uri.parse("content://documents/full.png");
        // A stream that fails on the first byte; every write throws.
        shadowOf(a.getContentResolver()).registerOutputStream(full, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        });
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(full));
        idle();
        // The failure must end in the unexpected-error toast and not the saved toast.
        assertEquals(toast(a, R.string.error_unexpected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheCodeImageThroughTheFileProvider() throws Exception {
        FileProviderRoots.forget();
        // Background tasks are queued and not run, so the screen stays in the state where the code
        // image is still being made.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ResultActivity a = open("hello");
        // Pressed while the code is still being drawn: nothing to share yet.
        a.findViewById(R.id.shareqr_layout_btn).performClick();
        assertEquals(toast(a, R.string.error_unknown), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // Runs the queued image task and then the main-looper work it posted.
        background.runAll();
        idle();
        a.findViewById(R.id.shareqr_layout_btn).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share goes through a chooser that wraps the actual `ACTION_SEND` intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Authority is the package name plus ".fileprovider", and the path maps to the images
        // folder of the cache directory checked next.
        assertEquals("content://" + app.getPackageName() + ".fileprovider/images/shared_image.png", uri.toString());
        Bitmap file = BitmapFactory.decodeFile(new File(app.getCacheDir(), "images/shared_image.png").getPath());
        // The cached file is the same image as the displayed one, judged by width.
        assertEquals(shown(a).getWidth(), file.getWidth());
    }

    @Test
    public void recoloursSolidAndGradientAndStoresTheColour() {
        // "id-1" is stored in both the scanned and the favourites list, so a recolour must update
        // both.
        for (HistoryType t : new HistoryType[]{HistoryType.SCANNED_HISTORY, HistoryType.FAVORITES_HISTORY}) {
            new HistoryList(app, t).addItem("id-1", "QR CODE", "hello", "empty", "01.01.2025 10:00",
                    "-16777216", "true", "true", "empty");
        }
        // A different id in the created list, which must keep its black colour.
        new HistoryList(app, HistoryType.CREATED_HISTORY).addItem("id-2", "QR CODE", "other", "empty",
                "01.01.2025 10:00", "-16777216", "true", "false", "empty");
        ResultActivity a = open("hello");

        a.findViewById(R.id.color_layout_btn).performClick();
        android.app.AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Color", shadowOf(choice).getItems()[0].toString());
        assertEquals("Gradient", shadowOf(choice).getItems()[1].toString());
        // Item 0 is the single-colour choice and item 1 the gradient.
        shadowOf(choice).clickOnItem(0);
        Dialog picker = ShadowDialog.getLatestDialog();
        // The first SeekBar in layout order is set to 255 and the first button confirms; the test
        // expects that to give red.
        find(picker, SeekBar.class).get(0).setProgress(255);
        find(picker, Button.class).get(0).performClick();
        idle();
        assertEquals(Color.RED, firstBar(shown(a)));
        // The colour is stored as the decimal string of the packed int, the same format `open`
        // passes in.
        assertEquals("-65536", new HistoryList(app, HistoryType.SCANNED_HISTORY).getColors().get(0));
        assertEquals("-65536", new HistoryList(app, HistoryType.FAVORITES_HISTORY).getColors().get(0));
        // Only rows whose id matches the open result are changed.
        assertEquals("-16777216", new HistoryList(app, HistoryType.CREATED_HISTORY).getColors().get(0));

        // Gradient: keep the first wheel's blue, darken the second one to half lightness.
        a.findViewById(R.id.color_layout_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The gradient path uses AndroidX dialogs, so their buttons are reached through
        // `getButton`.
        androidx.appcompat.app.AlertDialog first = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the second wheel appear after the first one is confirmed.
        idle();
        androidx.appcompat.app.AlertDialog second = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        find(second, SeekBar.class).get(0).setProgress(50);
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Blue is 240° hue; a value of 0.5 at full saturation is the darker second stop, and the
        // stored form is "first;second".
        String gradient = Color.BLUE + ";" + Color.HSVToColor(new float[]{240f, 1f, 0.5f});
        assertEquals(gradient, new HistoryList(app, HistoryType.SCANNED_HISTORY).getColors().get(0));
        assertEquals(gradient, new HistoryList(app, HistoryType.FAVORITES_HISTORY).getColors().get(0));
        // The new gradient is also drawn on the displayed code, not only stored.
        assertTrue(gradientDrawn(shown(a)));

        // Cancel on the first wheel stores nothing.
        a.findViewById(R.id.color_layout_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The stored value is still the gradient saved above.
        assertEquals(gradient, new HistoryList(app, HistoryType.SCANNED_HISTORY).getColors().get(0));
    }

    @Test
    public void textSearchesTheWeb() {
        ResultActivity a = open("hello world");
        assertEquals("Search", buttons(a));
        // Form-style encoding: the space becomes '+'.
        assertEquals("https://www.google.com/search?q=hello+world", tapView(a, 1).getDataString());
        // A literal ampersand is shown and searched as itself.
        a = open("salt & pepper");
        assertEquals("salt & pepper", text(a, R.id.result));
        // The ampersand is encoded as %26, so it stays part of the query and does not start a new
        // parameter.
        assertEquals("https://www.google.com/search?q=salt+%26+pepper", tapView(a, 1).getDataString());
    }

    @Test
    public void urlAndYoutubeOpen() {
        ResultActivity a = open("example.com/menu");
        assertEquals("Website", text(a, R.id.scanned_result_tile));
        assertEquals("Open", buttons(a));
        assertEquals("http://example.com/menu", tapView(a, 1).getDataString());
        a = open("https://youtu.be/abc123");
        assertEquals("YouTube", text(a, R.id.scanned_result_tile));
        // A short YouTube link is opened unchanged.
        assertEquals("https://youtu.be/abc123", tapView(a, 1).getDataString());
    }

    @Test
    public void phoneDialsAddsContactAndTexts() {
        // Each row gives a scanned input and the number expected in the intents; a "tel:" prefix
        // is stripped and a bare number is taken as is.
        String[][] inputs = {{"tel:+15550100", "+15550100"}, {"5550199", "5550199"}};
        for (String[] in : inputs) {
            ResultActivity a = open(in[0]);
            assertEquals("Phone", text(a, R.id.scanned_result_tile));
            assertEquals("Call|Add contact|Send SMS", buttons(a));
            Intent dial = tap(a, 1);
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel", dial.getScheme());
            // The number is the scheme-specific part of the tel: URI, with no "//".
            assertEquals(in[1], dial.getData().getSchemeSpecificPart());
            a.findViewById(SLOTS[1]).performClick();
            ShadowActivity.IntentForResult insert = shadowOf(a).getNextStartedActivityForResult();
            // The add-contact screen is started for a result under request code 100.
            assertEquals(100, insert.requestCode);
            assertEquals(Intent.ACTION_INSERT, insert.intent.getAction());
            assertEquals(ContactsContract.Contacts.CONTENT_TYPE, insert.intent.getType());
            assertEquals(in[1], insert.intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
            // Clears the queue so the next tap reads the SMS intent and not the contact intent
            // started above.
            shadowOf(a).clearNextStartedActivities();
            assertEquals("sms:" + in[1], tapView(a, 3).getDataString());
        }
    }

    @Test
    public void smsCodeAddsContactAndSendsTheMessage() {
        // The prefix is matched in either case; the body is everything after the second colon, so
        // later colons stay in it, and a missing body gives an empty string.
        String[][] inputs = {{"SMSTO:+15550100:Hello there", "+15550100", "Hello there"},
                {"smsto:5550199:see you: at 5", "5550199", "see you: at 5"},
                {"SMSTO:5550123", "5550123", ""}};
        for (String[] in : inputs) {
            ResultActivity a = open(in[0]);
            assertEquals("SMS", text(a, R.id.scanned_result_tile));
            assertEquals("Add contact|Send SMS", buttons(a));
            a.findViewById(SLOTS[0]).performClick();
            Intent insert = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_INSERT, insert.getAction());
            assertEquals(in[1], insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
            shadowOf(a).clearNextStartedActivities();
            Intent sms = tapView(a, 2);
            assertEquals("sms:" + in[1], sms.getDataString());
            // The message text goes in the "sms_body" extra of the sms: view intent.
            assertEquals(in[2], sms.getStringExtra("sms_body"));
        }
    }

    @Test
    public void emailSendsThroughAMailChooser() {
        // Each row gives the input, then the expected address, subject and body; MATMSG's newline
        // in the body is expected to come out as a space.
        String[][] inputs = {{"mailto:ann@example.com", "ann@example.com", "", ""},
                {"dave@example.com", "dave@example.com", "", ""},
                {"MATMSG:TO:bob@example.com;SUB:Hi;BODY:two\nlines;;", "bob@example.com", "Hi", "two lines"}};
        for (String[] in : inputs) {
            ResultActivity a = open(in[0]);
            assertEquals("Email", text(a, R.id.scanned_result_tile));
            assertEquals("Send email", buttons(a));
            Intent chooser = tap(a, 1);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            // The data is a bare "mailto:" URI and the address travels in `EXTRA_EMAIL` instead.
            assertEquals("mailto:", mail.getDataString());
            assertArrayEquals(new String[]{in[1]}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals(in[2], mail.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals(in[3], mail.getStringExtra(Intent.EXTRA_TEXT));
        }
        // A MATMSG field without its closing ';' is not sent.
        ResultActivity a = open("MATMSG:TO:bob@example.com");
        // No chooser is started; the error-unknown toast is shown instead.
        assertNull(tap(a, 1));
        assertEquals(toast(a, R.string.error_unknown), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactCallsAddsVisitsMailsAndMaps() {
        // A vCard with every field that turns on a button: two phone numbers, e-mail, address and
        // web site.
        ResultActivity a = open("BEGIN:VCARD\nVERSION:3.0\nN:Doe;John\nORG:Acme\nTITLE:Boss\nTEL:111\n"
                + "TEL;TYPE=CELL:222\nEMAIL:john@acme.com\nADR:;;Main St;Town;;123;\nURL:www.acme.com\n"
                + "NOTE:hi\nEND:VCARD");
        assertEquals("Contact", text(a, R.id.scanned_result_tile));
        // The "Doe;John" name field is shown as given name then family name.
        assertTrue(text(a, R.id.result).startsWith("Name: John Doe\nCompany: Acme\nJob title: Boss\nPhone: 111"));
        assertEquals("Call|Add contact|Open|Send email|Show on map", buttons(a));
        // Two numbers: the user picks one from a list.
        assertNull(tap(a, 1));
        ShadowAlertDialog numbers = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("111", numbers.getItems()[0].toString());
        // Picking index 1 dials the second number; the trim allows for surrounding whitespace in
        // the stored value.
        numbers.clickOnItem(1);
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("222", dial.getData().getSchemeSpecificPart().trim());

        Intent insert = tap(a, 2);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("John Doe", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("111", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // The second number is expected in the tertiary phone extra.
        assertEquals("222", insert.getStringExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE).trim());
        assertEquals("john@acme.com", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL).trim());
        assertEquals("Boss", insert.getStringExtra(ContactsContract.Intents.Insert.JOB_TITLE));
        assertEquals("Acme", insert.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
        assertEquals("hi", insert.getStringExtra(ContactsContract.Intents.Insert.NOTES));
        // The empty components of the ADR field are dropped and the rest joined with ", ".
        assertEquals("Main St, Town, 123", insert.getStringExtra(ContactsContract.Intents.Insert.POSTAL).trim());

        assertEquals("https://www.acme.com", tapView(a, 3).getDataString());
        Intent mail = tap(a, 4).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("john@acme.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0].trim());
        Intent map = tapView(a, 5);
        // The address is put into the map query unencoded.
        assertEquals("http://maps.google.co.in/maps?q=Main St, Town, 123", map.getDataString());
        assertEquals(MAPS, map.getComponent().getPackageName());

        a = open("MECARD:N:Roe,Jane;TEL:333;EMAIL:jane@x.org;ADR:1 Road;URL:jane.org;;");
        assertEquals("Call|Add contact|Open|Send email|Show on map", buttons(a));
        assertEquals("333", tap(a, 1).getData().getSchemeSpecificPart());
        // The MECARD name is passed on as written, comma included.
        assertEquals("Roe,Jane", tap(a, 2).getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("https://jane.org", tapView(a, 3).getDataString());
        assertEquals("http://maps.google.co.in/maps?q=1 Road", tapView(a, 5).getDataString());

        // No e-mail, address or web site: only the phone buttons, and one number dials at once.
        a = open("BEGIN:VCARD\nN:Solo\nTEL:444\nEND:VCARD");
        assertEquals("Call|Add contact", buttons(a));
        // With a single number, Call dials at once and no list dialog opens.
        assertEquals("444", tap(a, 1).getData().getSchemeSpecificPart());

        // A MECARD whose last field has no closing ';' is read to its end.
        a = open("MECARD:N:Poe;TEL:555");
        assertEquals("Call|Add contact", buttons(a));
        assertEquals("555", tap(a, 1).getData().getSchemeSpecificPart());
    }

    @Test
    public void wifiAddsAndEnablesTheNetwork() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Each row gives the input and the expected network name; the second row lists the
        // security type before the name, so field order does not matter.
        String[][] inputs = {{"WIFI:S:Home;T:WPA;P:secret;;", "Home"}, {"WIFI:T:WEP;S:Lab;P:abc;;", "Lab"}};
        for (String[] in : inputs) {
            // Wi-Fi is switched off first so the test can show that Connect switches it on.
            wifi.setWifiEnabled(false);
            ResultActivity a = open(in[0]);
            assertEquals("Wi-Fi", text(a, R.id.scanned_result_tile));
            assertEquals("Connect", buttons(a));
            tap(a, 1);
            WifiConfiguration added = null;
            for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
                // The manager stores network names in double quotes.
                if (c.SSID.equals("\"" + in[1] + "\"")) added = c;
            }
            assertTrue(wifi.isWifiEnabled());
            // The network that was last enabled must be the one just added.
            assertEquals(added.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
            assertEquals(toast(a, R.string.conecting), ShadowToast.getTextOfLatestToast());
            // A WPA password is stored quoted as the pre-shared key.
            if (in[1].equals("Home")) assertEquals("\"secret\"", added.preSharedKey);
            // A WEP password is stored quoted as WEP key 0.
            if (in[1].equals("Lab")) assertEquals("\"abc\"", added.wepKeys[0]);
        }
        // An unknown security type is reported, and no network is added for it.
        int known = wifi.getConfiguredNetworks().size();
        ResultActivity a = open("WIFI:S:Cafe;T:WPA3;P:x;;");
        tap(a, 1);
        assertEquals(toast(a, R.string.error_wifi), ShadowToast.getTextOfLatestToast());
        assertEquals(known, wifi.getConfiguredNetworks().size());
    }

    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address address = new Address(Locale.UK);
            address.setAddressLine(0, "Champ de Mars, Paris");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = OneAddressGeocoder.class)
    public void geoShowsTheAddressAndOpensMapAndDirections() {
        String[][] inputs = {{"geo:48.8584,2.2945", "48.8584,2.2945"}, {"GEO:-33.8568,151.2153", "-33.8568,151.2153"}};
        for (String[] in : inputs) {
            ResultActivity a = open(in[0]);
            assertEquals("Location", text(a, R.id.scanned_result_tile));
            assertTrue(text(a, R.id.result).startsWith("Address: Champ de Mars, Paris\nLatitude:"));
            assertEquals("Show on map|Directions", buttons(a));
            Intent map = tapView(a, 1);
            // The map intent repeats the coordinates as both the geo: point and its query.
            assertEquals("geo:" + in[1] + "?q=" + in[1], map.getDataString());
            assertEquals(MAPS, map.getComponent().getPackageName());
            Intent way = tapView(a, 2);
            // Directions use the maps web URL with the point as destination.
            assertEquals("http://maps.google.com/maps?daddr=" + in[1], way.getDataString());
            assertEquals(MAPS, way.getComponent().getPackageName());
        }
        // A point without a comma cannot be opened.
        ResultActivity a = open("geo:48.8584");
        // Nothing is started; the no-map-app toast is shown instead.
        assertNull(tap(a, 1));
        assertEquals(toast(a, R.string.error_no_map_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eventSearchesMapsAndAddsToCalendar() {
        ResultActivity a = open("BEGIN:VCALENDAR\nBEGIN:VEVENT\nSUMMARY:Party\nLOCATION:Town Hall\n"
                + "DESCRIPTION:Bring food\nDTSTART:20250101T180000Z\nDTEND:20250101T200000Z\nEND:VEVENT\nEND:VCALENDAR");
        assertEquals("Event", text(a, R.id.scanned_result_tile));
        // The location line turns on the map and directions buttons.
        assertEquals("Search|Show on map|Directions|Event", buttons(a));
        assertEquals("https://www.google.com/search?q=Party", tapView(a, 1).getDataString());
        assertEquals("http://maps.google.co.in/maps?q=Town Hall", tapView(a, 2).getDataString());
        assertEquals("http://maps.google.com/maps?daddr=Town Hall", tapView(a, 3).getDataString());
        Intent add = tap(a, 4);
        assertEquals(Intent.ACTION_EDIT, add.getAction());
        assertEquals("vnd.android.cursor.item/event", add.getType());
        assertEquals("Party", add.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Town Hall", add.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals("Bring food", add.getStringExtra(CalendarContract.Events.DESCRIPTION));
        // Both times carry a Z suffix; the expected values are 7,200,000 ms apart, the two hours
        // between start and end.
        assertEquals(1735754400000L, add.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1735761600000L, add.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        // No repeat rule is set for a single event.
        assertNull(add.getStringExtra(CalendarContract.Events.RRULE));

        // No location line, so the map and directions slots are hidden while Event stays in slot
        // 4.
        a = open("BEGIN:VEVENT\nSUMMARY:Call Bob\nDTSTART:20250302T090000\nDTEND:20250302T093000\nEND:VEVENT");
        assertEquals("Search|Event", buttons(a));
        assertEquals(1740906000000L, tap(a, 4).getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // A date without a time cannot be put in the calendar.
        a = open("BEGIN:VEVENT\nSUMMARY:Holiday\nDTSTART:20250101\nDTEND:20250102\nEND:VEVENT");
        // The date-only event starts nothing; the unexpected-error toast is shown.
        assertNull(tap(a, 4));
        assertEquals(toast(a, R.string.error_unexpected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void productSearchesShoppingAndTheCountrysShops() {
        String code = "5901234123457";
        // Changing the qualifiers changes the locale the screen reads, which picks the country's
        // store domains and shops.
        RuntimeEnvironment.setQualifiers("en-rGB");
        ResultActivity a = open("EAN 13", "barcode:" + code, "empty", "true", "-16777216");
        assertEquals("Search|Shopping|Amazon|eBay|Tesco", buttons(a));
        // Plain search always uses the .com host; only the shopping search follows the country.
        assertEquals("https://www.google.com/search?q=" + code, tapView(a, 1).getDataString());
        assertEquals("https://www.google.co.uk/search?q=" + code + "&tbm=shop", tapView(a, 2).getDataString());
        assertEquals("https://www.amazon.co.uk/s?k=" + code, tapView(a, 3).getDataString());
        assertEquals("https://www.ebay.co.uk/sch/i.html?_nkw=" + code, tapView(a, 4).getDataString());
        assertEquals("https://www.tesco.com/groceries/en-GB/search?query=" + code, tapView(a, 5).getDataString());

        RuntimeEnvironment.setQualifiers("de-rDE");
        a = open("CODE 128", "barcode:ABC-42", "empty", "true", "-16777216");
        // CODE 128 content with the "barcode:" prefix is treated as a product as well.
        assertEquals("Search|Shopping|Amazon|eBay|OTTO", buttons(a));
        assertEquals("https://www.google.de/search?q=ABC-42&tbm=shop", tapView(a, 2).getDataString());
        assertEquals("https://www.amazon.de/s?k=ABC-42", tapView(a, 3).getDataString());
        assertEquals("https://www.ebay.de/sch/i.html?_nkw=ABC-42", tapView(a, 4).getDataString());
        assertEquals("https://www.otto.de/suche/ABC-42", tapView(a, 5).getDataString());

        RuntimeEnvironment.setQualifiers("en-rIN");
        a = open("EAN 13", "barcode:" + code, "empty", "true", "-16777216");
        // Flipkart sits in slot 4, where eBay is for the other countries, and slot 5 is hidden.
        assertEquals("Search|Shopping|Amazon|Flipkart", buttons(a));
        assertEquals("https://www.flipkart.com/search?q=" + code, tapView(a, 4).getDataString());
        RuntimeEnvironment.setQualifiers("ru-rRU");
        a = open("EAN 13", "barcode:" + code, "empty", "true", "-16777216");
        // Ozon sits in slot 5 while slot 4 is hidden.
        assertEquals("Search|Shopping|Amazon|Ozon", buttons(a));
        assertEquals("https://www.ozon.ru/search/?from_global=true&text=" + code, tapView(a, 5).getDataString());
        // A locale without a country has no shops and searches the .com hosts.
        RuntimeEnvironment.setQualifiers("en");
        a = open("EAN 13", "barcode:" + code, "empty", "true", "-16777216");
        assertEquals("Search|Shopping", buttons(a));
        assertEquals("https://www.google.com/search?q=" + code + "&tbm=shop", tapView(a, 2).getDataString());
    }

    @Test
    public void theLanguageSetAtStartAndInSettingsKeepsTheCountrysShops() {
        // The JVM-wide default locale is saved so the `finally` block can restore it for later
        // tests.
        Locale device = Locale.getDefault();
        try {
            RuntimeEnvironment.setQualifiers("de-rDE");
            Locale.setDefault(Locale.GERMANY);
            for (Class<? extends Activity> start : Arrays.asList(MainActivity.class, SettingsActivity.class)) {
                // Starting one of these activities first lets their locale setup run before the
                // result screen opens.
                Robolectric.buildActivity(start).setup();
                ResultActivity a = open("UPC A", "barcode:036000291452", "empty", "true", "-16777216");
                // The German shops must remain after that setup.
                assertEquals("Search|Shopping|Amazon|eBay|OTTO", buttons(a));
                assertEquals("https://www.amazon.de/s?k=036000291452", tapView(a, 3).getDataString());
            }
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void isbnSearchesTheWebAndBooks() {
        // The plain and hyphenated forms are both expected to be used unchanged in the URLs.
        for (String isbn : new String[]{"9780306406157", "978-0-306-40615-7"}) {
            ResultActivity a = open("EAN 13", "isbn:" + isbn, "empty", "true", "-16777216");
            assertEquals("ISBN", text(a, R.id.scanned_result_tile));
            assertEquals("Search|Book search", buttons(a));
            assertEquals("https://www.google.com/search?q=" + isbn, tapView(a, 1).getDataString());
            // The ISBN is appended directly after "vid=isbn".
            assertEquals("https://books.google.co.in/books?vid=isbn" + isbn, tapView(a, 2).getDataString());
        }
    }

    @Test
    public void parseRulesTakeTheFirstMatchingTypeInOrder() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Each case pairs an input with its expected type code; the YouTube link must come out as
        // YouTube and not as a general URL, and the phone number with spaces must still be a
        // phone.
        Object[][] cases = {
                {"https://www.youtube.com/watch?v=x", BarcodeConstants.TYPE_YOUTUBE},
                {"www.example.com", BarcodeConstants.TYPE_URL},
                {"MECARD:N:A;TEL:123;;", BarcodeConstants.TYPE_CONTACT},
                {"BEGIN:VCARD\nTEL:123\nEND:VCARD", BarcodeConstants.TYPE_CONTACT},
                {"+44 20 7946 0000", BarcodeConstants.TYPE_PHONE},
                {"mailto:a@b.co", BarcodeConstants.TYPE_EMAIL},
                {"a@b.co", BarcodeConstants.TYPE_EMAIL},
                {"barcode:12345670", BarcodeConstants.TYPE_PRODUCT},
                {"isbn:9780306406157", BarcodeConstants.TYPE_ISBN},
                {"WIFI:S:x;;", BarcodeConstants.TYPE_WIFI},
                {"SMSTO:123:hi", BarcodeConstants.TYPE_SMS},
                {"geo:1,2", BarcodeConstants.TYPE_GEO},
                {"BEGIN:VEVENT\nSUMMARY:x\nEND:VEVENT", BarcodeConstants.TYPE_EVENT},
                {"just words", BarcodeConstants.TYPE_TEXT},
        };
        for (Object[] c : cases) {
            // The input is the assertion message, so a failing case names itself.
            assertEquals((String) c[0], (int) c[1], BarcodeUtils.parseBarcode((String) c[0], a).getCode());
        }
    }
}
