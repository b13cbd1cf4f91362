/*
 * Drives GenerateActivity form by form under Robolectric. Each test opens a form from
 * SelectGenerationTypeActivity, fills fields or answers a picker, and presses Generate. It then
 * decodes the shown bitmap with ZXing and checks what landed in the created history. Nested
 * providers and a geocoder shadow supply contacts, calendar events and places. Permissions,
 * toasts, dialogs, clipboard, Wi-Fi scans and locations come from Robolectric shadows. Helpers
 * idle the main looper after each click, and await polls for work done on other threads.
 */
package com.syderix.qrcode.scanner.reader.free.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.syderix.qrcode.scanner.reader.free.FileProviderRoots;
import com.syderix.qrcode.scanner.reader.free.R;
import com.syderix.qrcode.scanner.reader.free.utility.CustomMapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import app.constants.BarcodeConstants;
import app.history.HistoryList;
import app.storage.HistoryStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * PlacesGeocoder replaces Geocoder for every test here, so address lookups answer only from its
 * two fixed rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GenerateActivityTest.PlacesGeocoder.class)
public class GenerateActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void runCodeTasksAtOnce() {
        // AsyncTasks the activity executes run on the calling thread, so a task started by a click
        // does its background work inside the click. Its result is delivered by the idle that
        // follows.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** From the menu of types: taps the row and starts the form with the intent it sent. */
    private GenerateActivity open(int rowId) {
        // The form is started with the very intent the menu row sent, so the type extra comes from
        // the menu, not from the test.
        SelectGenerationTypeActivity menu = Robolectric.buildActivity(SelectGenerationTypeActivity.class).setup().get();
        menu.findViewById(rowId).performClick();
        return Robolectric.buildActivity(GenerateActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String row(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        // Idling after each click puts in place the dialogs, toasts and handler work posted by it
        // before anything is asserted.
        a.findViewById(id).performClick();
        idle();
    }

    /** Presses Generate and returns what the shown image decodes to. */
    private static String generate(Activity a) throws Exception {
        click(a, R.id.generate_btn);
        return decode(a);
    }

    private static Bitmap shown(Activity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.outputBitmap)).getDrawable()).getBitmap();
    }

    /** Reads the shown code as a scanner would from a white page around it. */
    private static String decode(Activity a) throws Exception {
        Bitmap b = shown(a);
        // The code is copied onto a white page with a 200-pixel margin on every side, which gives
        // the reader a quiet zone. For example, a 300 x 300 image gives a 700 x 700 page, written
        // from offset 200*w+200.
        int w = b.getWidth() + 400, h = b.getHeight() + 400;
        int[] px = new int[w * h];
        Arrays.fill(px, Color.WHITE);
        b.getPixels(px, 200 * w + 200, w, 0, 0, b.getWidth(), b.getHeight());
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER makes the reader search harder. RETURN_CODABAR_START_END keeps the Codabar
        // start and stop letters, so "A40156B" below decodes to itself.
        hints.put(DecodeHintType.TRY_HARDER, true);
        hints.put(DecodeHintType.RETURN_CODABAR_START_END, true);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, px))), hints).getText();
    }

    private HistoryList created() {
        return new HistoryList(app, HistoryList.HistoryType.CREATED_HISTORY);
    }

    private String lastCreated() {
        List<String> r = created().getResults();
        // The newest created entry is last in the list; null means nothing was stored.
        return r.isEmpty() ? null : r.get(r.size() - 1);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static ListView listOfDialog() {
        return ((AlertDialog) dialog()).getListView();
    }

    private static String rowText(int position, int textId) {
        ListView list = listOfDialog();
        // Builds the row view straight from the dialog's adapter; textId picks the TextView inside
        // that row layout.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    private static void pick(int position) {
        ListView list = listOfDialog();
        // performItemClick with the built view reaches the dialog's item listener as a tap on that
        // position would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** For work the code hands to AsyncTask.execute, which runs on a thread of its own. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 3000 rounds, about 30 seconds. The main looper is idled each
        // round so results posted back from a worker thread are delivered, and the final assert
        // fails the test on timeout.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    private static void answerPermission(Activity a, int result) {
        // Gives every permission of the latest request the same result and delivers it as request
        // code 445; Robolectric does not call onRequestPermissionsResult by itself.
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, result);
        a.onRequestPermissionsResult(445, asked, results);
        idle();
    }

    private static void pickContact(Activity a, String id) {
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The picker must be a standard contacts pick. The answer is the contacts URI with the
        // chosen id appended, which the test provider then resolves.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)));
        idle();
    }

    private static void chooseDateTime(Activity a, int buttonId, int day, int hour, int minute) {
        click(a, buttonId);
        DatePickerDialog date = (DatePickerDialog) dialog();
        // DatePicker months count from 0, so 4 is May; the year is always 2031 here.
        date.updateDate(2031, 4, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) dialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void eachTypeOfTheMenuOpensItsForm() {
        // Columns: the menu row id, the expected type extra, the expected hint of the first field,
        // and how many of the rows inputLayout2 to inputLayout12 have a non-zero height for that
        // type.
        int[][] types = {
                {R.id.text_gen, BarcodeConstants.TYPE_TEXT, R.string.type_here_text, 0},
                {R.id.clipboard_gen, BarcodeConstants.TYPE_CLIPBOARD, R.string.type_here_text, 0},
                {R.id.application_gen, BarcodeConstants.TYPE_APPLICATION, R.string.type_here_app_url, 0},
                {R.id.url_gen, BarcodeConstants.TYPE_URL, R.string.type_here_url, 0},
                {R.id.vcard_gen, BarcodeConstants.TYPE_VCARD, R.string.type_here_name, 11},
                {R.id.location_gen, BarcodeConstants.TYPE_LOCATION, R.string.type_here_address_to_find, 2},
                {R.id.phone_gen, BarcodeConstants.TYPE_PHONE, R.string.type_here_phone_number, 0},
                {R.id.sms_gen, BarcodeConstants.TYPE_SMS, R.string.type_here_phone_number, 1},
                {R.id.email_gen, BarcodeConstants.TYPE_EMAIL, R.string.type_here_email, 2},
                {R.id.wifi_gen, BarcodeConstants.TYPE_WIFI, R.string.type_here_wifi_ssid, 2},
                {R.id.barcode_gen, BarcodeConstants.TYPE_BARCODE, R.string.code_128_data_matrix_aztec_hint, 0},
                {R.id.event_gen, BarcodeConstants.TYPE_EVENT, R.string.type_here_event_title, 4}};
        int[] moreRows = {R.id.inputLayout2, R.id.inputLayout3, R.id.inputLayout4, R.id.inputLayout5,
                R.id.inputLayout6, R.id.inputLayout7, R.id.inputLayout8, R.id.inputLayout9, R.id.inputLayout10,
                R.id.inputLayout11, R.id.inputLayout12};
        for (int[] type : types) {
            GenerateActivity a = open(type[0]);
            idle();
            assertEquals(type[1], a.getIntent().getIntExtra("type", -1));
            assertEquals(a.getString(type[2]), ((EditText) a.findViewById(R.id.inputText)).getHint().toString());
            int rowsShown = 0;
            for (int id : moreRows) {
                // A row counts as shown when its layout height is not 0.
                if (a.findViewById(id).getLayoutParams().height != 0) rowsShown++;
            }
            assertEquals(type[3], rowsShown);
            // Only the barcode form expands the barcode-format row.
            assertEquals(type[0] == R.id.barcode_gen,
                    a.findViewById(R.id.inputLayout_barcodeType).getLayoutParams().height != 0);
        }
    }

    @Test
    public void textIsShownAsCodeAndStoredInCreatedHistory() throws Exception {
        GenerateActivity a = open(R.id.text_gen);
        // Generate with an empty field stores nothing.
        click(a, R.id.generate_btn);
        assertEquals(0, created().getIds().size());

        type(a, R.id.inputText, "Hello there");
        assertEquals("Hello there", generate(a));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        type(a, R.id.inputText, "Zweite Zeile\nüber");
        // A line break and a non-ASCII letter must survive the round trip through the code.
        assertEquals("Zweite Zeile\nüber", generate(a));
        HistoryList h = created();
        assertEquals(Arrays.asList("Hello there", "Zweite Zeile\nüber"), h.getResults());
        // A new text entry gets type QR CODE, title "empty", the default colour value, image
        // storing "true", favourite "false" and image path "empty".
        assertEquals(Arrays.asList("QR CODE", "empty", "-16777216", "true", "false", "empty"),
                Arrays.asList(h.getTypes().get(1), h.getTitles().get(1), h.getColors().get(1),
                        h.getStoreImages().get(1), h.getFavorites().get(1), h.getImageData().get(1)));
        // Dates are stored as dd.MM.yyyy HH:mm text.
        assertTrue(h.getDates().get(1).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));

        // With save_history off the code is still made and shown, but the history stays at two
        // entries.
        HistoryStore.getInstance(app).putBoolean("save_history", false);
        type(a, R.id.inputText, "Not kept");
        assertEquals("Not kept", generate(a));
        assertEquals(2, created().getIds().size());
    }

    @Test
    public void clipboardTextIsGeneratedWhenTheWindowGainsFocus() throws Exception {
        GenerateActivity a = open(R.id.clipboard_gen);
        // The clipboard is read when the window gains focus, so the test calls
        // onWindowFocusChanged directly; with nothing copied, only a toast follows.
        a.onWindowFocusChanged(true);
        assertEquals("The clipboard is empty", ShadowToast.getTextOfLatestToast());

        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // Each new clip, plain words or a link, fills the field, is turned into a code and is
        // stored without Generate being pressed.
        for (String copied : new String[]{"copied words", "https://example.org/x"}) {
            clipboard.setPrimaryClip(ClipData.newPlainText("t", copied));
            a.onWindowFocusChanged(true);
            idle();
            assertEquals(copied, row(a, R.id.inputText));
            assertEquals(copied, decode(a));
            assertEquals(copied, lastCreated());
        }
    }

    @Test
    public void appLinkComesFromTheInstalledAppsOrIsTyped() throws Exception {
        PackageManager pm = app.getPackageManager();
        // An installed package with a launcher activity is what the app chooser lists; Notes is
        // the only one added.
        PackageInfo notes = new PackageInfo();
        notes.packageName = "org.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(pm).installPackage(notes);
        ComponentName main = new ComponentName(notes.packageName, "org.example.notes.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addActivityIfNotPresent(main);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);

        GenerateActivity a = open(R.id.application_gen);
        // Generate before choosing or typing stores nothing.
        click(a, R.id.generate_btn);
        assertNull(lastCreated());
        a.findViewById(R.id.contact_choose_btn).performClick();
        await(() -> dialog() instanceof AlertDialog);
        // The chooser shows two rows, Notes first and then this app itself.
        assertEquals(2, listOfDialog().getAdapter().getCount());
        assertEquals("Notes", rowText(0, R.id.tv_user_name));
        assertEquals(a.getString(R.string.app_name), rowText(1, R.id.tv_user_name));
        pick(0);
        // The chosen package becomes a Play Store details link with https.
        assertEquals("https://play.google.com/store/apps/details?id=org.example.notes", generate(a));

        type(a, R.id.inputText, "play.google.com/store/apps/details?id=org.example.maps");
        assertEquals("http://play.google.com/store/apps/details?id=org.example.maps", generate(a));
        assertEquals("http://play.google.com/store/apps/details?id=org.example.maps", lastCreated());
    }

    @Test
    public void urlGetsASchemeWhenItHasNone() throws Exception {
        GenerateActivity a = open(R.id.url_gen);
        click(a, R.id.generate_btn);
        assertNull(lastCreated());
        type(a, R.id.inputText, "example.com/menu");
        assertEquals("http://example.com/menu", generate(a));
        type(a, R.id.inputText, "HTTPS://example.org/?q=1");
        assertEquals("HTTPS://example.org/?q=1", generate(a));
        assertEquals("HTTPS://example.org/?q=1", lastCreated());
    }

    @Test
    public void contactIsTypedOrTakenFromTheContactsPicker() throws Exception {
        // Contacts is registered under the ContactsContract authority, so the activity's contact
        // queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        GenerateActivity a = open(R.id.vcard_gen);
        type(a, R.id.inputText, "Cy Doe");
        type(a, R.id.inputText8, "Town");
        // The typed values fill N and the city slot of ADR, the second of
        // street;city;region;postcode;country. Empty rows are left out of the vCard.
        assertEquals("BEGIN:VCARD\nVERSION:3.0\nN:Cy Doe\nADR:;Town;;;\nEND:VCARD", generate(a));

        click(a, R.id.contact_choose_btn);
        // A denied contacts permission only shows a toast; the second click asks again and is
        // granted.
        answerPermission(a, PackageManager.PERMISSION_DENIED);
        assertEquals("Permission not granted", ShadowToast.getTextOfLatestToast());
        click(a, R.id.contact_choose_btn);
        grant(Manifest.permission.READ_CONTACTS);
        answerPermission(a, PackageManager.PERMISSION_GRANTED);
        // Indexes follow the field list on Contacts.person. A null second phone gives a single
        // number, so no number choice opens.
        Contacts.person = new String[]{"Ann Lee", "+1 555 0100", null, "ann@example.org", "Acme",
                "https://acme.example", "1 Main St", "Springfield", "IL", "62701", "USA"};
        pickContact(a, "7");
        // Every field found for the contact lands in the vCard, in the order N, ORG, EMAIL, TEL,
        // ADR, URL.
        assertEquals("BEGIN:VCARD\nVERSION:3.0\nN:Ann Lee\nORG:Acme\nEMAIL:ann@example.org\nTEL:+1 555 0100\n"
                + "ADR:1 Main St;Springfield;IL;62701;USA\nURL:https://acme.example\nEND:VCARD", generate(a));

        // With two numbers the user chooses one; the other goes to the cell row.
        Contacts.person = new String[]{"Bob Roe", "111", "222", null, null, null, null, null, null, null, null};
        click(a, R.id.contact_choose_btn);
        pickContact(a, "8");
        // Two numbers open a list in provider order.
        assertEquals(Arrays.asList("111", "222"), Arrays.asList(rowText(0, android.R.id.text1),
                rowText(1, android.R.id.text1)));
        pick(1);
        // Picking "222" makes it TEL, and the remaining "111" becomes TEL;TYPE=CELL.
        assertEquals("BEGIN:VCARD\nVERSION:3.0\nN:Bob Roe\nTEL:222\nTEL;TYPE=CELL:111\nEND:VCARD", generate(a));
    }

    @Test
    public void locationComesFromAnAddressAFixOrATapOnTheMap() throws Exception {
        GenerateActivity a = open(R.id.location_gen);
        // PlacesGeocoder knows no such name, so the coordinates row stays empty and Generate
        // stores nothing.
        type(a, R.id.inputText, "Nowhere at all");
        click(a, R.id.contact_choose_btn);
        assertEquals("", row(a, R.id.inputText2));
        click(a, R.id.generate_btn);
        assertNull(lastCreated());

        type(a, R.id.inputText, "Town Hall");
        click(a, R.id.contact_choose_btn);
        // "Town Hall" resolves to 51.5, -0.25, and the code is GEO: followed by
        // latitude,longitude.
        assertEquals("GEO:51.5,-0.25", generate(a));

        // My location, with location first turned off: the user is sent to the settings.
        LocationManager lm = app.getSystemService(LocationManager.class);
        // With network location off, the get-location button opens a dialog whose positive button
        // starts the location settings screen.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        click(a, R.id.get_location_btn);
        ((android.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // The provider is switched on before settings returns; even after RESULT_CANCELED, the
        // simulated location that follows is used.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idle();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        idle();
        // The location is reverse-geocoded by PlacesGeocoder into the address field, and its
        // coordinates go into the code.
        assertEquals("Market Square 48.85", row(a, R.id.inputText));
        assertEquals("GEO:48.85,2.35", generate(a));

        // A one-element array lets the async callback hand the map out. The form's click listener
        // is then read from a private field and called as a tap would.
        GoogleMap[] map = new GoogleMap[1];
        ((CustomMapView) a.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        Field tapListener = GoogleMap.class.getDeclaredField("onMapClickListener");
        tapListener.setAccessible(true);
        ((GoogleMap.OnMapClickListener) tapListener.get(map[0])).onMapClick(new LatLng(-33.9, 18.4));
        // The tapped point replaces the earlier location in both the code and the last stored
        // entry.
        assertEquals("GEO:-33.9,18.4", generate(a));
        assertEquals("GEO:-33.9,18.4", lastCreated());
    }

    @Test
    public void phoneNumberIsTypedOrPicked() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        GenerateActivity a = open(R.id.phone_gen);
        click(a, R.id.generate_btn);
        assertNull(lastCreated());
        // A typed number becomes TEL: followed by the number, with its spaces kept.
        type(a, R.id.inputText, "+44 20 7946 0000");
        assertEquals("TEL:+44 20 7946 0000", generate(a));
        grant(Manifest.permission.READ_CONTACTS);
        // The permission is granted beforehand, so the click goes straight to the picker; the
        // contact's single phone is used.
        Contacts.person = new String[]{"Ann Lee", "555-0100", null, null, null, null, null, null, null, null, null};
        click(a, R.id.contact_choose_btn);
        pickContact(a, "7");
        assertEquals("TEL:555-0100", generate(a));
    }

    @Test
    public void smsNeedsNumberAndMessage() throws Exception {
        GenerateActivity a = open(R.id.sms_gen);
        type(a, R.id.inputText, "12345");
        click(a, R.id.generate_btn);
        // A number without a message is refused with a toast, and nothing is stored.
        assertEquals("Enter message", ShadowToast.getTextOfLatestToast());
        assertNull(lastCreated());
        type(a, R.id.inputText2, "See you at 8");
        // The code is SMSTO:number:message; spaces and "+" are kept in both parts.
        assertEquals("SMSTO:12345:See you at 8", generate(a));
        type(a, R.id.inputText, "+49 30 1234");
        type(a, R.id.inputText2, "Ja");
        assertEquals("SMSTO:+49 30 1234:Ja", generate(a));
    }

    @Test
    public void emailNeedsAddressSubjectAndText() throws Exception {
        GenerateActivity a = open(R.id.email_gen);
        type(a, R.id.inputText, "ann@example.org");
        type(a, R.id.inputText3, "Body text");
        click(a, R.id.generate_btn);
        // The subject is required even when the address and text are filled.
        assertEquals("Enter subject", ShadowToast.getTextOfLatestToast());
        assertNull(lastCreated());
        type(a, R.id.inputText2, "Hi");
        // Fields join in MATMSG form: TO, SUB and BODY, each ended by ";", plus a closing ";".
        assertEquals("MATMSG:TO:ann@example.org;SUB:Hi;BODY:Body text;;", generate(a));
        type(a, R.id.inputText, "bob@example.com");
        assertEquals("MATMSG:TO:bob@example.com;SUB:Hi;BODY:Body text;;", generate(a));
    }

    @Test
    public void wifiNetworkIsTypedOrChosenFromAScan() throws Exception {
        // Location is switched on and permitted before the form opens; the scan below runs in that
        // state.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        GenerateActivity a = open(R.id.wifi_gen);
        type(a, R.id.inputText, "Home");
        type(a, R.id.inputText2, "secret");
        Spinner security = a.findViewById(R.id.wifi_type);
        // Spinner positions 0, 1 and 2 give T:WPA, T:WEP and no T field at all; the password is
        // kept in every case.
        String[] expected = {"WIFI:S:Home;T:WPA;P:secret;;", "WIFI:S:Home;T:WEP;P:secret;;", "WIFI:S:Home;P:secret;;"};
        for (int i = 0; i < 3; i++) {
            security.setSelection(i);
            assertEquals(expected[i], generate(a));
        }

        // A scan that finds nothing, then one that finds three networks, strongest first.
        List<ScanResult> found = new ArrayList<>();
        // Levels are in dBm, where higher is stronger. -40 "Office" should come first, then -60,
        // then -90 "Cafe".
        for (Object[] n : new Object[][]{{"Cafe", -90}, {"", -60}, {"\"Office\"", -40}}) {
            ScanResult r = new ScanResult();
            r.SSID = (String) n[0];
            r.level = (Integer) n[1];
            found.add(r);
        }
        scan(a, new ArrayList<>());
        assertEquals("No Wi-Fi networks found", ShadowToast.getTextOfLatestToast());
        scan(a, found);
        await(() -> dialog() instanceof AlertDialog);
        // Quotes around an SSID are dropped, and an empty SSID is shown as "no data".
        assertEquals(Arrays.asList("Office", "no data", "Cafe"), Arrays.asList(rowText(0, R.id.wifi_name),
                rowText(1, R.id.wifi_name), rowText(2, R.id.wifi_name)));
        pick(0);
        // Picking a row fills only the SSID; the password typed earlier stays.
        security.setSelection(0);
        assertEquals("WIFI:S:Office;T:WPA;P:secret;;", generate(a));
    }

    /**
     * The scan's receiver is registered off the main thread, so await waits for the receiver count
     * to grow. A broadcast sent earlier would reach no receiver.
     */
    private void scan(Activity a, List<ScanResult> results) throws InterruptedException {
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(results);
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        click(a, R.id.contact_choose_btn);
        await(() -> shadowOf(app).getRegisteredReceivers().size() > receivers);
        // EXTRA_RESULTS_UPDATED true marks the results as fresh.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        idle();
    }

    @Test
    public void barcodeIsMadeInEachFormatOfTheSpinner() throws Exception {
        GenerateActivity a = open(R.id.barcode_gen);
        Spinner formats = a.findViewById(R.id.barcode_type);
        // Each case is the data for spinner position i and the prefix its stored result must
        // carry. Position 4 uses "isbn:", the other positions from 0 to 8 use "barcode:", and
        // positions 9 to 11 have none.
        String[][] cases = {{"ABC-123", "barcode:"}, {"CODE93", "barcode:"}, {"CODE-39", "barcode:"},
                {"A40156B", "barcode:"}, {"5901234123457", "isbn:"}, {"96385074", "barcode:"},
                {"036000291452", "barcode:"}, {"01234565", "barcode:"}, {"12345678", "barcode:"},
                {"Data Matrix text", ""}, {"Boarding ABC123 seat 14C", ""}, {"Aztec text", ""}};
        for (int i = 0; i < cases.length; i++) {
            // Idling after setSelection lets the spinner's listener apply the format before the
            // data is typed.
            formats.setSelection(i);
            idle();
            type(a, R.id.inputText, cases[i][0]);
            String format = formats.getSelectedItem().toString();
            // The decoded text must equal the typed data; the format label is only the assertion
            // message.
            assertEquals(format, cases[i][0], generate(a));
            HistoryList h = created();
            // The stored type is the spinner's label, with one entry per case, in order.
            assertEquals(format, h.getTypes().get(i));
            assertEquals(cases[i][1] + cases[i][0], h.getResults().get(i));
        }

        // Data the format refuses: the format error and no new entry.
        for (String[] bad : new String[][]{{"4", "12345"}, {"8", "123"}}) {
            formats.setSelection(Integer.parseInt(bad[0]));
            idle();
            type(a, R.id.inputText, bad[1]);
            click(a, R.id.generate_btn);
            assertEquals("The data does not fit the format \"" + formats.getSelectedItem() + "\"",
                    ShadowToast.getTextOfLatestToast());
        }
        // Still 12 entries: the refused data added none.
        assertEquals(12, created().getIds().size());
    }

    @Test
    public void eventIsFilledWithPickersOrImportedFromTheCalendar() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is set to GMT+2 so picked local times turn into known UTC stamps;
        // finally restores it for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            GenerateActivity a = open(R.id.event_gen);
            type(a, R.id.inputText, "Launch");
            type(a, R.id.inputText2, "Hall");
            type(a, R.id.inputText3, "Party");
            chooseDateTime(a, R.id.choose_start_date, 6, 9, 5);
            assertEquals("06 May, 2031 09:05", row(a, R.id.inputText4));
            click(a, R.id.generate_btn);
            // With only the start chosen, Generate asks for the end date.
            assertEquals("Choose end date", ShadowToast.getTextOfLatestToast());
            chooseDateTime(a, R.id.choose_end_date, 7, 17, 30);
            // Local 09:05 on 6 May becomes DTSTART 07:05 UTC, and 17:30 on 7 May becomes DTEND
            // 15:30 UTC.
            assertEquals("BEGIN:VCALENDAR\nVERSION:2.0\nBEGIN:VEVENT\nSUMMARY:Launch\nLOCATION:Hall\nDESCRIPTION:Party\n"
                    + "DTSTART:20310506T070500Z\nDTEND:20310507T153000Z\nEND:VEVENT\nEND:VCALENDAR", generate(a));

            // Import: the event that has ended is left out.
            Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
            // Rows hold title, location, description, start and end in epoch milliseconds. The
            // first event has already ended. The second lasts 3600000 ms, one hour.
            Calendars.events = new Object[][]{{"Old", "Attic", "gone", 1000000000000L, 1000003600000L},
                    {"Meetup", "Cafe", "Talks", 1955000000000L, 1955003600000L}};
            grant(Manifest.permission.READ_CALENDAR);
            click(a, R.id.contact_choose_btn);
            // Only the event that has not ended is offered.
            assertEquals(1, listOfDialog().getAdapter().getCount());
            pick(0);
            // The start of 1955000000000 ms is written as 20311214T073320Z, and the end one hour
            // later.
            assertEquals("BEGIN:VCALENDAR\nVERSION:2.0\nBEGIN:VEVENT\nSUMMARY:Meetup\nLOCATION:Cafe\nDESCRIPTION:Talks\n"
                    + "DTSTART:20311214T073320Z\nDTEND:20311214T083320Z\nEND:VEVENT\nEND:VCALENDAR", generate(a));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void textSharedByAnotherAppIsGeneratedAtOnce() throws Exception {
        // This package's ACTION_SEND text/plain filter must resolve to GenerateActivity.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(app.getPackageName());
        assertEquals(GenerateActivity.class.getName(),
                app.getPackageManager().queryIntentActivities(send, 0).get(0).activityInfo.name);
        // Without EXTRA_TEXT the share produces no entry.
        Robolectric.buildActivity(GenerateActivity.class, send).setup();
        assertNull(lastCreated());

        // Shared text with a link is expected to show the URL hint, and plain words the text hint.
        // In either case the whole shared text is encoded unchanged.
        Object[][] shared = {{"Look at https://example.org/page", R.string.type_here_url},
                {"Plain words", R.string.type_here_text}};
        for (Object[] s : shared) {
            // The same intent is reused; putExtra replaces the previous text.
            send.putExtra(Intent.EXTRA_TEXT, (String) s[0]);
            GenerateActivity a = Robolectric.buildActivity(GenerateActivity.class, send).setup().get();
            idle();
            assertEquals(s[0], decode(a));
            assertEquals(s[0], lastCreated());
            assertEquals(a.getString((Integer) s[1]), ((EditText) a.findViewById(R.id.inputText)).getHint().toString());
        }
    }

    @Test
    public void codeFromClipboardOrSharedTextIsRecolouredSavedAndShared() throws Exception {
        // FileProvider's cached roots could point at an earlier test's cache directory, and the
        // share below goes through FileProvider.
        FileProviderRoots.forget();
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("t", "from clipboard"));
        GenerateActivity a = open(R.id.clipboard_gen);
        a.onWindowFocusChanged(true);
        idle();
        click(a, R.id.color_layout_btn);
        // Item 0 of the colour menu opens a single-colour picker. The SeekBar beside its OK button
        // is set to 200, which is expected to give rgb(200, 0, 0).
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        View ok = dialog().findViewById(R.id.okColorButton);
        ((SeekBar) ((ViewGroup) ok.getParent()).getChildAt(1)).setProgress(200);
        ok.performClick();
        idle();
        // The window gains focus again as the dialog closes: the clipboard code keeps its colour.
        a.onWindowFocusChanged(true);
        idle();
        // There is still one entry, holding the new colour as a decimal int, so refocusing did not
        // store the clipboard text again.
        assertEquals(Collections.singletonList(Integer.toString(Color.rgb(200, 0, 0))), created().getColors());
        assertEquals("from clipboard", decode(a));
        Bitmap b = shown(a);
        // Walking the diagonal from the corner finds the first non-white pixel, which must be in
        // the chosen red.
        int i = 0;
        while (b.getPixel(i, i) == Color.WHITE) i++;
        assertEquals(Color.rgb(200, 0, 0), b.getPixel(i, i));

        // No storage permission: the user is told; once granted the system save dialog opens.
        click(a, R.id.save_layout_btn);
        // When storage permission is denied, only the toast follows.
        answerPermission(a, PackageManager.PERMISSION_DENIED);
        assertEquals("Permission not granted", ShadowToast.getTextOfLatestToast());
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(a, R.id.save_layout_btn);
        ShadowActivity.IntentForResult create = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        // The suggested document title is the code's text.
        assertEquals("from clipboard", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        File saved = new File(app.getCacheDir(), "saved.png");
        // Returning a file URI lets the save write there; the "Saved" toast and a non-empty file
        // confirm it.
        shadowOf(a).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(saved.length() > 0);

        click(a, R.id.shareqr_layout_btn);
        // Share starts a chooser whose wrapped ACTION_SEND carries the image as a FileProvider
        // content URI.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.parse("content://" + a.getPackageName() + ".fileprovider/images/shared_image.png"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));

        // A gradient on a code made from shared text: both picker steps keep the wheel's blue.
        a = Robolectric.buildActivity(GenerateActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words")).setup().get();
        idle();
        // Item 1 opens a two-step picker; confirming each step without changes keeps the wheel's
        // starting blue.
        click(a, R.id.color_layout_btn);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        for (int step = 0; step < 2; step++) {
            idle();
            ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
        // Index 1 is the shared-text entry, stored after the clipboard one, and it holds both
        // colours joined by ";".
        assertEquals(Color.BLUE + ";" + Color.BLUE, created().getColors().get(1));
        assertEquals("shared words", decode(a));
    }

    /** A geocoder that knows one place by name and names every point. */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Only this exact name is known; any other name gets an empty list, which the form
            // treats as not found.
            if (!name.equals("Town Hall")) return new ArrayList<>();
            Address a = new Address(Locale.UK);
            a.setLatitude(51.5);
            a.setLongitude(-0.25);
            return Collections.singletonList(a);
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address a = new Address(Locale.UK);
            // The latitude goes into the address line so a test can tell which location was looked
            // up.
            a.setAddressLine(0, "Market Square " + lat);
            return Collections.singletonList(a);
        }
    }

    /** The contacts provider, holding the picked person. */
    public static class Contacts extends ContentProvider {
        /** Name, phone, second phone, email, company, website, street, city, region, postcode, country. */
        static String[] person;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String path = uri.getPath();
            MatrixCursor c;
            // The query is dispatched by URI path, and for the generic data table by selection. A
            // contact lookup returns its id, a has-phone flag of "1" and the name.
            if (path.startsWith("/contacts/")) {
                c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.DISPLAY_NAME});
                c.addRow(new Object[]{uri.getLastPathSegment(), "1", person[0]});
            } else if (path.endsWith("/phones")) {
                c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                c.addRow(new Object[]{person[1]});
                // A second phone row exists only when person[2] is set, which is what opens the
                // number choice.
                if (person[2] != null) c.addRow(new Object[]{person[2]});
            } else if (path.endsWith("/emails")) {
                c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DATA});
                c.addRow(new Object[]{person[3]});
            } else if (path.endsWith("/postals")) {
                c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                        ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                        ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                        ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                        ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY});
                c.addRow(new Object[]{person[6], person[7], person[8], person[9], person[10]});
            } else if (!selection.startsWith(ContactsContract.Data.CONTACT_ID)) {
                // Data rows are found by the contact's id; its raw contact has an id of its own.
                c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Organization.COMPANY});
            } else if (args != null) {
                // Data queries by contact id answer with the company when arguments are passed and
                // with the website when none are; any other selection gets an empty company
                // cursor.
                c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Organization.COMPANY});
                c.addRow(new Object[]{person[4]});
            } else {
                c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Website.URL});
                c.addRow(new Object[]{person[5]});
            }
            return c;
        }

        /**
         * Only query is answered; the other operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The calendar provider: calendar 3 with the events the test sets. */
    public static class Calendars extends Contacts {
        /**
         * Each row must follow the column order of the activity's projection, because the cursor
         * takes the projection as its columns.
         */
        static Object[][] events;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            if (uri.equals(CalendarContract.Calendars.CONTENT_URI)) {
                // The calendars query returns one calendar with id 3, and events are returned only
                // when the first argument names that calendar.
                c.addRow(new Object[]{3L});
            } else if ("3".equals(args[0])) {
                for (Object[] e : events) c.addRow(e);
            }
            return c;
        }
    }
}
