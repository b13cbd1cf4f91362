/*
 * Builds a QR or other barcode from a form whose fields depend on the requested content kind, then
 * lets the user save, share or recolour the image. onCreate maps the intent's "type" extra to
 * formType and lays out that form, and shared text may then replace it. onTextChanged enables
 * generating once the required fields are filled. The generate handler joins the fields into one
 * payload (text, URL, MATMSG, WIFI, SMSTO, TEL, GEO, vCard or vCalendar) for generateBarcode,
 * which renders it and logs it to history. Choosers fill fields from contacts, calendar, Wi-Fi,
 * apps, map, location or clipboard, most behind permission request 445.
 */
package com.syderix.qrcode.scanner.reader.free.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.constants.BarcodeConstants;
import app.history.HistoryList;
import app.storage.HistoryStore;
import app.ui.adapter.ImageTextAdapter;
import app.ui.adapter.WifiListAdapter;

import com.syderix.qrcode.scanner.reader.free.R;
import com.syderix.qrcode.scanner.reader.free.utility.AdManager;
import com.syderix.qrcode.scanner.reader.free.utility.BarcodeBitmapTask;
import com.syderix.qrcode.scanner.reader.free.utility.BarcodeUtils;
import com.syderix.qrcode.scanner.reader.free.utility.CustomMapView;
import com.syderix.qrcode.scanner.reader.free.utility.GradientColorPicker;
import com.syderix.qrcode.scanner.reader.free.utility.InstalledAppInfo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pes.androidmaterialcolorpickerdialog.ColorPicker;
import com.pes.androidmaterialcolorpickerdialog.ColorPickerCallback;
import com.github.florent37.viewtooltip.ViewTooltip;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import me.everything.providers.android.calendar.CalendarProvider;
import me.everything.providers.android.calendar.Event;

/**
 * The activity is its own TextWatcher, so one onTextChanged serves all five watched fields. It is
 * also the OnMapReadyCallback handed to mapView.getMapAsync, so the map object arrives later in
 * onMapReady and stays null until then.
 */
public class GenerateActivity extends AppCompatActivity implements TextWatcher, OnMapReadyCallback {

    /**
     * Set to this in readIntent before any view work. It owns dialogs and permission requests, and
     * background runnables use it to post back to the UI thread.
     */
    private Activity activity;
    /**
     * The application context, set in readIntent. It is used for toasts, the history and
     * preference stores, the geocoder and the Wi-Fi broadcast receiver, so those uses do not hold
     * the activity itself.
     */
    private Context context;

    //Toolbar
    Toolbar toolbar;

    /**
     * What each field means depends on formType. The contact form uses all twelve (name, company,
     * email, phone, cell, fax, street, city, state, postcode, country, URL), the event form the
     * first five, and the location form the first three (address, latitude, longitude).
     */
    private EditText inputText, inputText2, inputText3, inputText4, inputText5, inputText6, inputText7,
            inputText8, inputText9, inputText10, inputText11, inputText12;

    private ImageView outputBitmap;
    private CardView resultCardView;
    /**
     * resetInputs collapses layouts 2 to 12 to zero height, and each form branch in setListeners
     * re-expands with WRAP_CONTENT just the layouts it uses. The barcode-type layout is placed on
     * screen only by the barcode form.
     */
    private RelativeLayout barcodeTypeLayout, inputLayout, inputLayout2, inputLayout3, inputLayout4, inputLayout5,
            inputLayout6, inputLayout7, inputLayout8, inputLayout9, inputLayout10, inputLayout11, inputLayout12;

    /**
     * contactChooseButton is the shared chooser button for every form. Its icon and chooserAction
     * are set per form, and its click handler dispatches on chooserAction. The date buttons are
     * shown only on the event form.
     */
    private ImageButton contactChooseButton, startDateButton, endDateButton;

    private ImageView colorIcon, saveIcon, shareIcon;

    private Button generateButton;
    private LinearLayout saveLayout, shareLayout, colorLayout;
    private CardView locationButton;
    private LinearLayout locationLayout;

    /**
     * Taken from the application context in initViews. It serves both the Android 10+ scan path
     * and the older configured-network list.
     */
    WifiManager wifiManager;

    private static int pendingMode = 0;
    /**
     * Static, so it keeps its value across activity instances until setListeners or
     * handleSharedText assigns it again. Traced from those assignments: 0 text, 1 contact, 2 URL,
     * 3 email, 4 Wi-Fi, 5 barcode, 6 SMS, 7 phone, 8 location, 9 event, 10 clipboard, 11 app link.
     */
    private static int formType = 0;
    /**
     * The start and end date buttons set it just before opening the date picker, and
     * timeSetListener reads it to decide which Date and which field get the picked value.
     */
    private static int dateTarget = 0; // 0 - start date, 1 - end date
    /**
     * Assigned next to formType in the form branches of setListeners. On the Wi-Fi form it is set
     * only on Lollipop and later, and otherwise keeps its default.
     */
    private int chooserAction = 0; // 0- contact pick, 1 - location find, 2 - wifi find, 3 - app list showing, 4 - calendar events showing, 5 - barcode hint showing

    /**
     * Set by timeSetListener or fillCalendarEvent. The vCalendar payload emits DTSTART or DTEND
     * only when both the matching text field and its Date are present.
     */
    private Date startDate, endDate;

    /**
     * Changed only through setGenerateEnabled. The generate click handler branches on it, and
     * applyThemeColors reads it to colour the button grey or in the theme colour.
     */
    private int generateState = 0; //0 - generate btn disabled, 1 - generate enabled
    /**
     * The last rendered image, replaced by both generateBarcode and regenerateBitmap. Save and
     * share read it, and setGenerateEnabled keeps the result buttons visible while it is non-null.
     */
    private Bitmap barcodeBitmap;
    /**
     * inputData is the payload built by the generate handler. barcodeText holds the input of the
     * last successful render with any "barcode:" or "isbn:" tag still on; regenerateBitmap strips
     * the tag again, and onWindowFocusChanged compares clipboard text against it.
     */
    private String inputData, barcodeText;
    /**
     * onRequestPermissionsResult sets this to true at its start and clears it when any location
     * permission comes back denied. requestLocationPermission sets it when both permissions are
     * already held.
     */
    private boolean locationPermissionGranted = false;
    /**
     * Chooses what fetchLocation does once location checks pass: true starts a Wi-Fi scan, false
     * shows the current location. The Android 10+ Wi-Fi chooser sets it to true, and the location
     * button sets it to false.
     */
    private boolean scanWifiAfterPermission = false;

    private Spinner wifiTypeSpinner, barcodeTypeSpinner;
    /**
     * Created once in initViews and reused for every solid-colour choice. Its callback is attached
     * each time the colour option is picked.
     */
    private ColorPicker colorPicker;
    private Button colorOkButton;

    /**
     * An output stream opened on the document returned for request code 123. saveImage passes it
     * to BarcodeUtils.saveImage and then clears it, so a later save does not reuse a stream
     * already written.
     */
    OutputStream pendingOutput = null;

    //Data format
    String barcodeFormat;

    //histories
    String historyId = "1234567890";

    //Locaiton
    private CustomMapView mapView;
    /**
     * Null until onMapReady runs. enableMyLocation checks for null, while the marker code in the
     * location listener, showLocationOnMap and the map click listener assume the map is already
     * there.
     */
    private GoogleMap googleMap;

    /**
     * Read from the intent's "type" extra with the text type as default. setListeners reads it
     * once to pick the form layout and formType.
     */
    int generateType;
    /**
     * The start and end date buttons reset all five to -100. timeSetListener builds a date only
     * when none of them still holds that value, that is, when both the date and the time picker
     * have reported.
     */
    private int selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute;

    /**
     * Set by the barcode-type spinner to the hint for the chosen format, and shown in the tooltip
     * when the chooser button runs with chooserAction 5.
     */
    String barcodeHint;

    /**
     * Needs both fine and coarse location plus a ready map. It turns on the map's own location dot
     * but hides its recenter button, since the field filling is driven by requestCurrentLocation.
     * Without a ready map the same "not granted" toast appears even if permissions are held.
     */
    private void enableMyLocation() {
        if ((ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat
                .checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) && (googleMap != null)) {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            requestCurrentLocation();
        } else {
            BarcodeUtils.showToast(context, getString(R.string.permission_not_granted));
        }
    }

    /**
     * Must run first in onCreate: initViews and every listener use activity and context.
     * barcodeFormat starts as QR, and only the barcode form's generate branch changes it, from the
     * type spinner.
     */
    private void readIntent() {
        activity = this;
        context = this.getApplicationContext();
        generateType = getIntent().getIntExtra("type", BarcodeConstants.textType);
        barcodeFormat = BarcodeConstants.qrCodeFormat;
    }

    /**
     * Builds the screen and hides the result controls until the first bitmap exists. The dark
     * theme is applied before setContentView so that inflation uses it.
     */
    private void initViews(Bundle bundle) {

        //РАБОТА С ТЕМНОЙ ТЕМОЙ
        if (BarcodeUtils.isDarkMode(context)) {
            setTheme(R.style.DarkTheme);
        }

        setContentView(R.layout.activity_generate);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar set on the line above, so the title and up-arrow
        // calls act on it.
        getSupportActionBar().setTitle(getString(R.string.menu_generate));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        inputText = findViewById(R.id.inputText);
        inputText.setInputType(InputType.TYPE_CLASS_TEXT);
        // Multi-line text input is the default for the main field. Each form in setListeners then
        // sets its own input type.
        inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
        inputText2 = findViewById(R.id.inputText2);
        inputText3 = findViewById(R.id.inputText3);
        inputText4 = findViewById(R.id.inputText4);
        inputText5 = findViewById(R.id.inputText5);
        inputText6 = findViewById(R.id.inputText6);
        inputText7 = findViewById(R.id.inputText7);
        inputText8 = findViewById(R.id.inputText8);
        inputText9 = findViewById(R.id.inputText9);
        inputText10 = findViewById(R.id.inputText10);
        inputText11 = findViewById(R.id.inputText11);
        inputText12 = findViewById(R.id.inputText12);

        barcodeTypeLayout = findViewById(R.id.inputLayout_barcodeType);
        inputLayout = findViewById(R.id.inputLayout);
        inputLayout2 = findViewById(R.id.inputLayout2);
        inputLayout3 = findViewById(R.id.inputLayout3);
        inputLayout4 = findViewById(R.id.inputLayout4);
        inputLayout5 = findViewById(R.id.inputLayout5);
        inputLayout6 = findViewById(R.id.inputLayout6);
        inputLayout7 = findViewById(R.id.inputLayout7);
        inputLayout8 = findViewById(R.id.inputLayout8);
        inputLayout9 = findViewById(R.id.inputLayout9);
        inputLayout10 = findViewById(R.id.inputLayout10);
        inputLayout11 = findViewById(R.id.inputLayout11);
        inputLayout12 = findViewById(R.id.inputLayout12);

        outputBitmap = findViewById(R.id.outputBitmap);
        resultCardView = findViewById(R.id.resultCardView);

        contactChooseButton = findViewById(R.id.contact_choose_btn);
        startDateButton = findViewById(R.id.choose_start_date);
        endDateButton = findViewById(R.id.choose_end_date);

        colorIcon = findViewById(R.id.color_icon);
        saveIcon = findViewById(R.id.save_icon);
        shareIcon = findViewById(R.id.share_icon);

        saveLayout = findViewById(R.id.save_layout_btn);
        shareLayout = findViewById(R.id.shareqr_layout_btn);
        colorLayout = findViewById(R.id.color_layout_btn);

        generateButton = findViewById(R.id.generate_btn);

        wifiTypeSpinner = findViewById(R.id.wifi_type);
        barcodeTypeSpinner = findViewById(R.id.barcode_type);

        // A single picker instance, shown later from the colour menu. Its OK button is looked up
        // from the picker's own view tree.
        colorPicker = new ColorPicker(activity, 0,0 ,0);
        colorOkButton = colorPicker.findViewById(R.id.okColorButton);

        mapView = findViewById(R.id.mapView);
        // The MapView needs the activity's lifecycle events forwarded, starting with onCreate and
        // the saved bundle. getMapAsync later delivers the map to onMapReady.
        mapView.onCreate(bundle);
        mapView.getMapAsync(this);

        locationButton = findViewById(R.id.get_location_btn);
        locationLayout = findViewById(R.id.get_location_layout);

        //Wifi
        wifiManager = (WifiManager) getApplicationContext( ).getSystemService(Context.WIFI_SERVICE );

        // The save, share, colour and result views stay hidden until generateBarcode's listener
        // reveals them after a successful render.
        saveLayout.setVisibility(View.GONE);
        shareLayout.setVisibility(View.GONE);
        colorLayout.setVisibility(View.GONE);
        resultCardView.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the button's space in the layout. Form branches in
        // setListeners make it visible where a chooser exists.
        contactChooseButton.setVisibility(View.INVISIBLE);

        // Must come after the toolbar, icons, location card and generate button are bound, because
        // it colours all of them.
        applyThemeColors();

        // The interstitial is loaded here and shown after each generate click and after a solid
        // colour is applied.
        AdManager.getInstance().loadInterstitial(this);
        AdManager.getInstance().loadBanner(findViewById(R.id.adViewGenerate), this);
    }

    /**
     * The first element's class decides the list kind: ScanResult rows come from a live scan,
     * WifiConfiguration rows from the configured-network list. The row at position id is read back
     * through the adapter, which was built over the same list.
     */
    private void fillWifiSsid(final List<?> wifiResults,
                              final WifiListAdapter wifiAdapter,
                              final DialogInterface dialog,
                              final int id) {
        String currentWifi;
        if (wifiResults.get(0) instanceof ScanResult) {
            ScanResult entry = (ScanResult) wifiAdapter.getItem(id);
            Objects.requireNonNull(entry);
            currentWifi = entry.SSID;
        } else if (wifiResults.get(0) instanceof WifiConfiguration) {
            WifiConfiguration entry = (WifiConfiguration) wifiAdapter.getItem(id);
            Objects.requireNonNull(entry);
            currentWifi = entry.SSID;
        } else {
            currentWifi = "";
        }
        // Configured network SSIDs are stored wrapped in double quotes, so a stored value of
        // "Home" in quotes becomes Home in the field.
        inputText.setText(currentWifi.replace("\"", ""));
    }


    /**
     * Runs from the dialog's show listener because AlertDialog creates its buttons only when
     * shown, so getButton would have nothing to return before that.
     */
    private void tintNegativeButton(final AlertDialog dialog,
                                    final DialogInterface
                                            dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(getResources().getColor(R.color.textColor));
    }

    /**
     * The tapped number becomes phone1, and phone2 is the last entry whose text differs from it.
     * For ["111","222","333"] with id 0 this gives 111 and 333; for ["111","111"] phone2 stays
     * empty. The contact form fills phone and cell, while the SMS and phone forms fill the main
     * field.
     */
    private void fillPhoneNumber(String[] phones, DialogInterface dialog, int id) {
        String phone2 = "";
        String phone1 = phones[id];
        for (String s : phones) {
            if (!phones[id].equals(s)) {
                phone2 = s;
            }
        }
        if (formType == 1) {
            inputText4.setText(phone1);
            inputText5.setText(phone2);
        } else if ((formType == 6 || formType == 7)) {
            inputText.setText(phone1);
        }
    }

    /**
     * Copies title, location and description into the first three fields and shows start and end
     * in the same format as the list. The Date fields are stored as well, because the vCalendar
     * payload reads the Dates rather than the text.
     */
    private void fillCalendarEvent(List<Event> events, SimpleDateFormat sdf, DialogInterface dialog, int id) {
        Event event = events.get(id);
        inputText.setText(event.title);
        inputText2.setText(event.eventLocation);
        inputText3.setText(event.description);
        inputText4.setText(sdf.format(new Date(event.dTStart)));
        inputText5.setText(sdf.format(new Date(event.dTend)));
        startDate = new Date(event.dTStart);
        endDate = new Date(event.dTend);
    }

    private void handleSharedText() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        try {
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (sharedText.toLowerCase().contains("https://") || sharedText.toLowerCase().contains("http://")) {
                        // resetInputs comes before formType is assigned, so clearing the fields
                        // triggers onTextChanged under the previous form before the new one is in
                        // place.
                        resetInputs();
                        formType = 2;
                        inputText.setHint(R.string.type_here_url);
                        inputText.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                        resetInputs();
                        formType = 0;
                        inputText.setHint(R.string.type_here_text);
                        inputText.setInputType(InputType.TYPE_CLASS_PHONE);
                        inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                                | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
                    }
                    inputText.setText(sharedText);
                    generateBarcode(sharedText);
                }
            }
        } catch (Exception e){
            //Не кидаем
        }
    }

    /**
     * Records the state and recolours the button. When disabling, the result buttons are hidden
     * only if no bitmap exists yet, so emptying a field after a successful generate keeps save and
     * share available.
     */
    private void setGenerateEnabled(boolean enabled) {
        if (enabled) {
            generateState = 1;
        } else {
            generateState = 0;
            if (barcodeBitmap == null) {
                saveLayout.setVisibility(View.GONE);
                shareLayout.setVisibility(View.GONE);
                colorLayout.setVisibility(View.GONE);
            }
        }
        applyThemeColors();
    }

    /**
     * Stores the gradient as static BarcodeBitmapTask state and redraws barcodeText with it. The
     * two colours are saved as "start;end", for example Color.BLACK and Color.WHITE give
     * "-16777216;-1", under historyId in all three history lists. historyId keeps its initial
     * value until saveToHistory has run.
     */
    private void onGradientChosen(final int gradientStart, final int gradientEnd) {
        BarcodeBitmapTask.setGradient(gradientStart, gradientEnd);
        regenerateBitmap(barcodeText);
        String codeColor = gradientStart + ";" + gradientEnd;
        HistoryList scannedHistory = new HistoryList(context, HistoryList.HistoryType.SCANNED_HISTORY);
        scannedHistory.setColor(historyId, codeColor);

        HistoryList createdHistory = new HistoryList(context, HistoryList.HistoryType.CREATED_HISTORY);
        createdHistory.setColor(historyId, codeColor);

        HistoryList favoriteHistory = new HistoryList(context, HistoryList.HistoryType.FAVORITES_HISTORY);
        favoriteHistory.setColor(historyId, codeColor);
    }

    private void applyThemeColors() {
        // A disabled button is grey. An enabled one takes colorPrimary, which the light-mode
        // branch below may then replace with the stored theme colour.
        generateButton.setBackgroundColor(
                generateState == 0 ? BarcodeUtils.getThemeColor(this, R.attr.grey)
                        : BarcodeUtils.getThemeColor(this, R.attr.colorPrimary));

        boolean isDarkMode = BarcodeUtils.isDarkMode(context);
        if (!isDarkMode) {
            // In light mode a user theme colour stored as "theme_color" (colorAccent when absent)
            // tints the status bar, toolbar, action icons, location card and, while enabled, the
            // generate button. Dark mode keeps the theme's attribute colours.
            int themeColor = HistoryStore.getInstance(context).getInt("theme_color",
                    getResources().getColor(R.color.colorAccent));

            // Window.setStatusBarColor exists only from API 21, hence the version guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setStatusBarColor(themeColor);
            if (generateState == 1)
                generateButton.setBackgroundColor(themeColor);
            toolbar.setBackgroundColor(themeColor);
            colorIcon.setColorFilter(themeColor);
            saveIcon.setColorFilter(themeColor);
            shareIcon.setColorFilter(themeColor);

            locationButton.setCardBackgroundColor(themeColor);
        }
    }

    /**
     * Lists launchable apps on a background thread behind a progress dialog. Choosing one writes a
     * store details URL built from its package name into the main field.
     */
    private void loadInstalledApps() {
        final ProgressDialog progressDialog = BarcodeUtils.showProgressDialog(activity);

        AsyncTask.execute(new Runnable() {

            private void showError() {
                Toast.makeText(context, R.string.error_unknown, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void run() {
                try {
                    ArrayList<String> installedAppsNames = new ArrayList<>();
                    ArrayList<Drawable> installedAppsIcons = new ArrayList<>();

                    PackageManager packageManager = getPackageManager();
                    List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    ArrayList<InstalledAppInfo> data = new ArrayList<>();

                    for (ApplicationInfo app : installedApps) {
                        //Если может стартовать
                        if (packageManager.getLaunchIntentForPackage(app.packageName) != null) {
                            InstalledAppInfo model = new InstalledAppInfo();
                            model.appName = app.loadLabel(getPackageManager()).toString();
                            model.packageName = app.packageName;
                            model.icon = app.loadIcon(getPackageManager());
                            data.add(model);
                        }
                    }
                    // String.compareTo orders by character code, so labels starting with capitals
                    // sort before lowercase ones: "Zed" comes before "alpha".
                    Collections.sort(data, (first, second) -> first.appName.compareTo(second.appName));

                    // Names and icons are copied from the sorted list in the same order, so a
                    // dialog position "which" also indexes data for the package name.
                    for (InstalledAppInfo inst : data) {
                        installedAppsNames.add(inst.appName);
                        installedAppsIcons.add(inst.icon);
                    }

                    final ImageTextAdapter adapter = new ImageTextAdapter(activity, installedAppsNames, installedAppsIcons);
                    progressDialog.dismiss();

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            inputText.setText("https://play.google.com/store/apps/details?id=" + data.get(which).packageName);
                        }
                    });
                    builder.setNegativeButton(activity.getResources().getString(R.string.cancel), (dialog, id) -> dialog.cancel());

                    // run executes off the main thread, so building and showing the dialog is
                    // posted to the UI thread.
                    activity.runOnUiThread(() -> {
                        AlertDialog alert = builder.create();
                        alert.show();
                    });
                } catch (Exception e) {
                    // Any failure while listing apps shows the generic error toast, posted to the
                    // UI thread.
                    activity.runOnUiThread(() -> showError());
                }
            }
        });
    }

    /**
     * Opens on today's date. Picking a date leads through dateSetListener straight to the time
     * picker.
     */
    private void showDatePicker() {
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(this, dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * Any failure ends in the "nothing found" toast. Entries whose dTend is less than the current time
     * in milliseconds are dropped before display.
     */
    private void loadCalendarEvents() {
        try {
            List<Event> allCalendarEvents;
            CalendarProvider eventDatabase = new CalendarProvider(context);

            // Events from every calendar on the device are gathered into one list before
            // filtering.
            List<me.everything.providers.android.calendar.Calendar> entries = eventDatabase.getCalendars().getList();
            allCalendarEvents = new ArrayList<>();

            for (me.everything.providers.android.calendar.Calendar calendarEntry : entries) {
                allCalendarEvents.addAll(eventDatabase.getEvents(calendarEntry.id).getList());
            }

            for (Iterator<Event> events = allCalendarEvents.iterator(); events.hasNext(); ) {
                Event calendarEvent = events.next();
                // The current time is read again for each event. An event whose end equals the
                // current millisecond is kept.
                if (calendarEvent.dTend < Calendar.getInstance().getTimeInMillis()) {
                    events.remove();
                }
            }

            // Compares the decimal text of the start times, not the numbers. For equal-length
            // values the order is the same, for example "1690000000000" sorts before
            // "1700000000000".
            Collections.sort(allCalendarEvents, (first, second) -> Long.toString(first.dTStart).compareTo(Long.toString(second.dTStart)));
            List<Spanned> eventTexts = new ArrayList<>();
            // The same formatter goes to fillCalendarEvent, so the fields show dates in the list's
            // pattern, written with the default locale's month names.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyyy HH:mm");
            for (Event calendarEvent : allCalendarEvents) {
                String title = calendarEvent.title;
                String startDateText = sdf.format(new Date(calendarEvent.dTStart));
                String endDateText = sdf.format(new Date(calendarEvent.dTend));
                // Each row is a small HTML block with italic bold labels, turned into styled text
                // by BarcodeUtils.toSpanned.
                String event = "<i><b>" + getString(R.string.event_title) + "</b></i> " + title + "<br>" +
                        "<i><b>" + getString(R.string.event_start) + "</b></i> " + startDateText + "<br>" +
                        "<i><b>" + getString(R.string.event_end) + "</b></i> " + endDateText + "<br>";
                eventTexts.add(BarcodeUtils.toSpanned(event));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.result_event);
            // Rows were built in list order, so the tapped index also selects the event in
            // allCalendarEvents. With no upcoming events the dialog still opens, just without
            // rows.
            builder.setItems(eventTexts.toArray(new Spanned[0]),
                    (dialog, id) -> fillCalendarEvent(allCalendarEvents, sdf, dialog, id));
            builder.setNegativeButton(activity.getResources().getString(R.string.cancel), (dialog, id) -> dialog.cancel());
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            Toast.makeText(context, R.string.nothing_found_enter_manually, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A 24-hour picker starting at the current hour and minute. Its result goes to
     * timeSetListener.
     */
    private void showTimePicker() {
        final Calendar calendar = Calendar.getInstance();
        TimePickerDialog dialog = new TimePickerDialog(this, timeSetListener, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), true);
        dialog.show();
    }

    /**
     * Sets the static bar colour and redraws the current code. The colour is saved as its decimal
     * int under historyId in all three history lists, so Color.RED is stored as "-65536".
     */
    private void generateColoredCode(final int color) {
        BarcodeBitmapTask.setBarColor(color);
        regenerateBitmap(barcodeText);

        final String strColor = Integer.toString(color);
        HistoryList scannedHistory = new HistoryList(context, HistoryList.HistoryType.SCANNED_HISTORY);
        scannedHistory.setColor(historyId, strColor);

        HistoryList createdHistory = new HistoryList(context, HistoryList.HistoryType.CREATED_HISTORY);
        createdHistory.setColor(historyId, strColor);

        HistoryList favoriteHistory = new HistoryList(context, HistoryList.HistoryType.FAVORITES_HISTORY);
        favoriteHistory.setColor(historyId, strColor);
    }

    /**
     * DatePickerDialog reports months from 0, and the value is kept as is here. timeSetListener
     * adds one later.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener =
            (view, year, monthOfYear, dayOfMonth) -> {
                selectedYear = year;
                selectedMonth = monthOfYear;
                selectedDay = dayOfMonth;
                showTimePicker();
            };

    private TimePickerDialog.OnTimeSetListener timeSetListener =
            (view, hourOfDay, minute) -> {
                selectedHour = hourOfDay;
                selectedMinute = minute;
                // Runs only after both pickers have reported in this round. The increment turns
                // the zero-based month into the one-based value the "dd.MM.yyyy" parse expects, so
                // monthOfYear 2 becomes month 3.
                if (selectedYear != -100 && selectedMonth != -100 && selectedDay != -100 && selectedHour != -100 && selectedMinute != -100) {
                    selectedMonth = selectedMonth + 1;
                // Parts are not zero-padded, so minute 7 appears as "14:7". The numeric parse
                // below still reads it as 14:07.
                String dateText = selectedDay + "." + selectedMonth + "." + selectedYear + " " + selectedHour + ":" + selectedMinute;
                Log.d("DDATT", dateText);
                try {
                    Date date = new SimpleDateFormat("dd.MM.yyyy HH:mm").parse(dateText);
                    SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMM, yyyy HH:mm");
                    // dateTarget 0 fills the start Date and field 4, and any other value fills the
                    // end Date and field 5. Both are shown as "dd MMM, yyyy HH:mm".
                    if (dateTarget == 0) {
                        startDate = date;
                        inputText4.setText(sdf2.format(date));
                    } else {
                        endDate = date;
                        inputText5.setText(sdf2.format(date));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                }
            };

    /**
     * With both location permissions already held it goes straight to fetchLocation. Otherwise it
     * asks for both under 445, and onRequestPermissionsResult calls this method again after a
     * grant, now taking the first branch.
     */
    private void requestLocationPermission() {
        if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)) {
            locationPermissionGranted = true;
            fetchLocation(false);
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 445);
        }
    }

    /**
     * Loads events at once if reading the calendar is allowed. Otherwise
     * onRequestPermissionsResult loads them after the grant.
     */
    private void requestCalendarPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_CALENDAR}, 445);
        } else {
            loadCalendarEvents();
        }
    }

    /**
     * Returns false when a request had to be made. In that case onRequestPermissionsResult
     * launches the contact picker itself after a grant, so the caller only launches it on true.
     */
    private boolean checkContactPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_CONTACTS}, 445);
            return false;
        }
        return true;
    }

    /**
     * Writes the current bitmap if storage permission is held, otherwise asks for it and is called
     * again from onRequestPermissionsResult on grant. pendingOutput is non-null only right after a
     * request-123 result.
     */
    private void saveImage() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 445);
        } else {
            BarcodeUtils.saveImage(activity, barcodeText, barcodeBitmap, pendingOutput);
            pendingOutput = null;
        }
    }

    /**
     * Runs on a background thread. The receiver is registered on the application context after
     * startScan and unregistered by the first broadcast with updated results, which opens the
     * list. Every broadcast dismisses the progress dialog, including one without updated results.
     */
    private void scanWifiNetworks() {
        final ProgressDialog progressDialog = BarcodeUtils.showProgressDialog(activity);
        AsyncTask.execute(new Runnable() {
            private void showNotFound() {
                Toast.makeText(context, R.string.wifi_not_found, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void run() {
                try {
                    // The receiver handles the scan-finished broadcast. It is built before the
                    // scan starts so it can be registered right after startScan.
                    BroadcastReceiver scanResultsReceiver = new BroadcastReceiver() {
                        // Makes sure the network list opens at most once, even if more results
                        // arrive before unregistering takes effect.
                        boolean firstResult = true;

                        private void handleResults(List<ScanResult> results) {
                            if (firstResult) {
                                showWifiNetworks(results);
                            }
                            firstResult = false;
                        }

                        @Override
                        public void onReceive(Context c, Intent intent) {
                            progressDialog.dismiss();
                            boolean success = intent.getBooleanExtra(
                                    WifiManager.EXTRA_RESULTS_UPDATED, false);
                            if (success) {
                                // Unregisters from the same application context it was registered
                                // on, so later broadcasts no longer reach this receiver.
                                context.unregisterReceiver(this);
                                try {
                                    // Results are read only after a broadcast reports them
                                    // updated. A failure here is dropped without a message.
                                    List<ScanResult> scanResults = wifiManager.getScanResults();
                                    activity.runOnUiThread(() -> handleResults(scanResults));
                                } catch (Exception e) { }
                            }
                        }
                    };

                    wifiManager.startScan();

                    final IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                    // Registered on the application context, after startScan has been called.
                    context.registerReceiver(scanResultsReceiver, intentFilter);
                } catch (Exception e) {
                    // If starting the scan or registering fails, the progress dialog is closed and
                    // the "not found" toast is posted to the UI thread.
                    progressDialog.dismiss();
                    activity.runOnUiThread(() -> showNotFound());
                }
            }
        });
    }

    /**
     * Accepts either scan results or configured networks. An empty or null list throws at get(0),
     * which ends in the "not found" toast. Scan results are sorted in place by signal level in
     * reverse, so -45 comes before -80.
     */
    private <T> void showWifiNetworks(List<T> wifiResults) {
        try {
            if (wifiResults.get(0) instanceof ScanResult) {
                // Strongest networks first
                Collections.sort((List<ScanResult>) wifiResults,
                        (result, result1) -> Integer.compare(result1.level, result.level));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            WifiListAdapter wifiAdapter = new WifiListAdapter<>(this,
                    android.R.layout.select_dialog_item, wifiResults);
            builder.setTitle(getResources().getString(R.string.select_wifi));
            builder.setNegativeButton(getString(android.R.string.cancel),
                    (dialog, which) -> dialog.dismiss());
            // Tapping a row writes that network's SSID into the main field through fillWifiSsid.
            builder.setAdapter(wifiAdapter, (dialog, id) -> fillWifiSsid(wifiResults, wifiAdapter, dialog, id));
            AlertDialog alertDialog = builder.create();
            // Tints the cancel button once the dialog exists on screen.
            alertDialog.setOnShowListener(dialog -> tintNegativeButton(alertDialog, dialog));
            alertDialog.show();
        } catch (Exception e) {
            Toast.makeText(context, R.string.wifi_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the keyboard, failing quietly when nothing has focus, and resets the bar colour to
     * black so a new code starts uncoloured. One leading "barcode:" and then one leading "isbn:"
     * are removed, so "barcode:isbn:123" encodes as "123".
     */
    private void generateBarcode(final String input) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
        BarcodeBitmapTask.setBarColor(Color.BLACK);
        final BarcodeBitmapTask barcodeBitmapTask = new BarcodeBitmapTask();

        final String processedInputText = input
                .replaceFirst("^barcode:", "")
                .replaceFirst("^isbn:", "");

        // encode serves as a check here: a null result means the data does not fit barcodeFormat,
        // and the toast names that format. The bitmap itself comes from the task run below.
        if (barcodeBitmapTask.encode(barcodeFormat, processedInputText) == null) {
            Toast.makeText(activity,
                    getString(R.string.error_data_format_for_barcode)
                            + " \"" + barcodeFormat + "\"", Toast.LENGTH_SHORT).show();
        } else {
            barcodeBitmapTask.setData(processedInputText, barcodeFormat);
            barcodeBitmapTask.setListener(
                    new BarcodeBitmapTask.BitmapReadyListener() {
                        @Override
                        public void onBitmapReady(Bitmap bitmap) {
                            barcodeBitmap = bitmap;
                            // barcodeText keeps the input with any tag, so regenerateBitmap and
                            // the clipboard comparison see the same string that was passed in.
                            barcodeText = input;

                            outputBitmap.setImageBitmap(bitmap);

                            // isShown is false while the save row or any parent is hidden, so the
                            // four result views are revealed together after the first render.
                            if (!saveLayout.isShown()) {
                                saveLayout.setVisibility(View.VISIBLE);
                                shareLayout.setVisibility(View.VISIBLE);
                                colorLayout.setVisibility(View.VISIBLE);
                                resultCardView.setVisibility(View.VISIBLE);
                            }

                            // Logging to history depends on the "save_history" setting, on when
                            // unset, and each logged render gets a fresh historyId.
                            if (HistoryStore.getInstance(context).getBoolean("save_history", true))
                                saveToHistory(input);
                            BarcodeUtils.showToast(context, getResources().getString(R.string.successfully));
                        }
                    }
            );

            barcodeBitmapTask.execute();
        }
    }

    /**
     * Redraws with the current static colors without touching history or barcodeText. The input
     * is the payload of the code shown, barcodeText.
     */
    private void regenerateBitmap(String input) {
        // The same tag stripping as generateBarcode, needed because barcodeText still carries the
        // tag.
        String processedInput = input.replaceFirst("^barcode:", "")
                .replaceFirst("^isbn:", "");

        BarcodeBitmapTask barcodeBitmapTask = new BarcodeBitmapTask();
        barcodeBitmapTask.setData(processedInput, barcodeFormat);
        barcodeBitmapTask.setListener(
                new BarcodeBitmapTask.BitmapReadyListener() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        // Replacing barcodeBitmap makes save and share use the recoloured image.
                        barcodeBitmap = bitmap;
                        outputBitmap.setImageBitmap(bitmap);
                    }
                }
        );
        barcodeBitmapTask.execute();
    }

    /**
     * Blocks the caller while the geocoder answers, and returns the first address line of up to
     * five matches. A null list gives null. Any exception, including an empty list, gives an empty
     * string.
     */
    private static String reverseGeocode(final Context context, final double lat, final double lon) {
        Geocoder geocoder = new Geocoder(context);
        List<Address> list = null;
        String addressLine = "";
        try {
            list = geocoder.getFromLocation(lat, lon, 5);
            if (list == null) {
                return null;
            }
            Address address = list.get(0);
            addressLine = address.getAddressLine(0);
        } catch (Exception e) {
            e.printStackTrace();
            addressLine = "";
        }
        return addressLine;
    }

    /**
     * The "searching" toast appears before the permission check, and without both location
     * permissions nothing else happens. With them, one coarse location fix is requested. When it
     * arrives, a marker is dropped, the map zooms to level 12, and the reverse-geocoded address
     * and the coordinates fill fields 1 to 3.
     */
    private void requestCurrentLocation() {
        Toast.makeText(activity, R.string.searching, Toast.LENGTH_LONG).show();
        if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)) {
            try {
                LocationListener locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        googleMap.clear();
                        mapView.setVisibility(View.VISIBLE);
                        LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());
                        googleMap.addMarker(new MarkerOptions().position(pos).title("Current location"));
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 12.0f));
                        // The MapView draws only after onResume is forwarded. It is called here,
                        // when the map is first made visible.
                        mapView.onResume();

                        String loc = reverseGeocode(context, pos.latitude, pos.longitude);
                        inputText.setText(loc);
                        inputText2.setText(String.valueOf(pos.latitude));
                        inputText3.setText(String.valueOf(pos.longitude));
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        // A disabled provider gives the same "enter manually" toast as a failed
                        // request.
                        Toast.makeText(activity, R.string.error_nothing_try_enter_manually,
                                Toast.LENGTH_SHORT).show();
                    }
                };

                // Coarse accuracy, medium power and no altitude, bearing or speed let the location
                // manager choose a cheap provider. Cost is allowed.
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setSpeedRequired(false);
                criteria.setCostAllowed(true);
                criteria.setHorizontalAccuracy(Criteria.ACCURACY_MEDIUM);
                criteria.setVerticalAccuracy(Criteria.ACCURACY_MEDIUM);

                LocationManager locManager =
                        (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                // A null looper makes the location manager deliver the single update on the
                // calling thread's looper, here the main thread.
                locManager.requestSingleUpdate(criteria, locationListener, null);
            } catch (Exception e) {
                Toast.makeText(activity, R.string.error_nothing_try_enter_manually,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns the first of up to five matches for the typed address, or null when the geocoder
     * returns no list or throws IOException. An empty list throws out of this method, and the
     * chooser's click handler catches that.
     */
    private LatLng geocodeAddress(Context mContext, String strAddress) {
        Geocoder geocoder = new Geocoder(mContext);
        List<Address> list = null;
        LatLng loc = null;
        try {
            list = geocoder.getFromLocationName(strAddress, 5);
            if (list == null) {
                return null;
            }
            Address address = list.get(0);
            loc = new LatLng((address.getLatitude()), (address.getLongitude()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return loc;
    }

    /**
     * Replaces any old marker with one at latLng, zooms to level 12 and shows the map. Any failure
     * shows the "enter manually" toast.
     */
    private void showLocationOnMap(LatLng latLng) {
        try {
            googleMap.clear();
            //Adding marker
            googleMap.addMarker(new MarkerOptions().position(latLng).title("Found location"));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12.0f));
            mapView.onResume();
            mapView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Toast.makeText(context, R.string.error_nothing_try_enter_manually, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Puts every field back to a neutral state before a form is laid out. Clearing the five
     * watched fields fires onTextChanged under whatever formType is set at that moment, which
     * disables generating. resultCardView is not hidden here.
     */
    private void resetInputs() {
        inputText.setText("");
        inputText2.setText("");
        inputText3.setText("");
        inputText4.setText("");
        inputText5.setText("");
        inputText6.setText("");
        inputText7.setText("");
        inputText8.setText("");
        inputText9.setText("");
        inputText10.setText("");
        inputText11.setText("");
        inputText12.setText("");

        // The event form makes fields 4 and 5 non-focusable and the Wi-Fi form hides field 5, so
        // both are restored here.
        inputText4.setFocusable(true);
        inputText5.setFocusable(true);
        inputText5.setVisibility(View.VISIBLE);

        saveLayout.setVisibility(View.GONE);
        shareLayout.setVisibility(View.GONE);
        colorLayout.setVisibility(View.GONE);
        contactChooseButton.setVisibility(View.INVISIBLE);
        startDateButton.setVisibility(View.INVISIBLE);
        endDateButton.setVisibility(View.INVISIBLE);
        locationLayout.setVisibility(View.GONE);
        wifiTypeSpinner.setVisibility(View.GONE);
        mapView.setVisibility(View.GONE);

        // Zero height hides a layout without removing it. Each layout stays anchored below the
        // previous one, so a form can re-expand any subset and the stacking order holds.
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        layoutParams2.addRule(RelativeLayout.BELOW, R.id.inputLayout);
        layoutParams2.setMargins(30, 0,
                30, 0);
        inputLayout2.setLayoutParams(layoutParams2);


        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        layoutParams3.addRule(RelativeLayout.BELOW, R.id.inputLayout2);
        layoutParams3.setMargins(30, 0,
                30, 0);
        inputLayout3.setLayoutParams(layoutParams3);

        RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        layoutParams4.addRule(RelativeLayout.BELOW, R.id.inputLayout3);
        layoutParams4.setMargins(30, 0,
                30, 0);
        inputLayout4.setLayoutParams(layoutParams4);

        RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        layoutParams5.addRule(RelativeLayout.BELOW, R.id.inputLayout4);
        layoutParams5.setMargins(30, 0,
                30, 0);
        inputLayout5.setLayoutParams(layoutParams5);

        RelativeLayout.LayoutParams layoutParams6 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        layoutParams6.addRule(RelativeLayout.BELOW, R.id.inputLayout5);
        layoutParams6.setMargins(30, 0,
                30, 0);
        inputLayout6.setLayoutParams(layoutParams6);

        RelativeLayout.LayoutParams layoutParams7 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        layoutParams7.addRule(RelativeLayout.BELOW, R.id.inputLayout6);
        layoutParams7.setMargins(30, 0,
                30, 0);
        inputLayout7.setLayoutParams(layoutParams7);

        RelativeLayout.LayoutParams layoutParams8 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        layoutParams8.addRule(RelativeLayout.BELOW, R.id.inputLayout7);
        layoutParams8.setMargins(30, 0,
                30, 0);
        inputLayout8.setLayoutParams(layoutParams8);

        RelativeLayout.LayoutParams layoutParams9 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        layoutParams9.addRule(RelativeLayout.BELOW, R.id.inputLayout8);
        layoutParams9.setMargins(30, 0,
                30, 0);
        inputLayout9.setLayoutParams(layoutParams9);

        RelativeLayout.LayoutParams layoutParams10 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        layoutParams10.addRule(RelativeLayout.BELOW, R.id.inputLayout9);
        layoutParams10.setMargins(30, 0,
                30, 0);
        inputLayout10.setLayoutParams(layoutParams10);

        RelativeLayout.LayoutParams layoutParams11 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        layoutParams11.addRule(RelativeLayout.BELOW, R.id.inputLayout10);
        layoutParams11.setMargins(30, 0,
                30, 0);
        inputLayout11.setLayoutParams(layoutParams11);

        RelativeLayout.LayoutParams layoutParams12 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        layoutParams12.addRule(RelativeLayout.BELOW, R.id.inputLayout11);
        layoutParams12.setMargins(30, 0,
                30, 0);
        inputLayout12.setLayoutParams(layoutParams12);
    }

    /**
     * Only the first five fields are watched, so the contact form's fields 6 to 12 never change
     * the button state.
     */
    private void addTextWatchers() {
        inputText.addTextChangedListener(this);
        inputText2.addTextChangedListener(this);
        inputText3.addTextChangedListener(this);
        inputText4.addTextChangedListener(this);
        inputText5.addTextChangedListener(this);
    }

    /**
     * Attaches every click and selection listener, and lays out the form chosen by generateType.
     * Each form branch calls resetInputs before setting formType and hints.
     */
    private void setListeners() {
        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (generateState == 1) {
                    // Each click starts from black. A colour applied to an earlier code does not
                    // carry over.
                    BarcodeBitmapTask.setBarColor(Color.BLACK);
                    inputData = inputText.getText().toString();

                    switch (formType) {
                        case 0:
                        // Text and clipboard forms encode the main field unchanged.
                        case 10:
                            break;
                        case 2:
                        case 11:
                            if (!inputData.toLowerCase().contains("https://") && !inputData.toLowerCase().contains("http://")){
                                inputData = "http://" + inputData;
                            }
                            break;
                        case 3:
                            // Produces "MATMSG:TO:<to>;SUB:<subject>;BODY:<body>;;", with the
                            // doubled semicolon ending the record.
                            inputData = "MATMSG:TO:" + inputText.getText().toString() + ";SUB:" +
                                    inputText2.getText().toString() + ";BODY:"
                                    + inputText3.getText().toString() + ";" + ";";
                            break;
                        case 4:
                            String type = "";
                            // Spinner position 0 means WPA and 1 means WEP. Any other position
                            // leaves the type empty, and the T field is then left out.
                            if (wifiTypeSpinner.getSelectedItemPosition() == 0) {
                                type = "WPA";
                            } else if (wifiTypeSpinner.getSelectedItemPosition() == 1) {
                                type = "WEP";
                            }
                            if(type.equals("")){
                                // Without a type: "WIFI:S:<ssid>;P:<password>;;". An SSID of Home
                                // with password 1234 at position 0 instead gives
                                // "WIFI:S:Home;T:WPA;P:1234;;". Field text is inserted without
                                // escaping.
                                inputData =  "WIFI:S:" + inputText.getText().toString()
                                        + ";P:" + inputText2.getText().toString() + ";" + ";";
                                break;
                            }
                            inputData = "WIFI:S:" + inputText.getText().toString()
                                    + ";T:" + type + ";P:" + inputText2.getText().toString() + ";" + ";";
                            break;
                        case 5:

                            // The format comes from the spinner's displayed text. Aztec, Data
                            // Matrix and PDF417 keep the input untagged.
                            barcodeFormat = barcodeTypeSpinner.getSelectedItem().toString();
                            if (barcodeFormat.equals(BarcodeConstants.aztecFormat)
                                    || barcodeFormat.equals(BarcodeConstants.dataMatrixFormat)
                                    || barcodeFormat.equals(BarcodeConstants.pdf417Format)) {
                                break;
                            }
                            // An EAN-13 value that passes hasValidCheckDigit is tagged "isbn:", and
                            // anything else is tagged "barcode:". Both tags are removed again
                            // before encoding.
                            if (barcodeFormat.equals(BarcodeConstants.ean13Format)
                                    && BarcodeUtils.hasValidCheckDigit(inputData)) {
                                inputData = "isbn:" + inputData;
                            }
                            else
                            {
                                inputData = "barcode:" + inputData;
                            }
                            break;
                        case 6:
                            // Gives "SMSTO:<number>:<message>".
                            inputData = "SMSTO:" + inputText.getText().toString() + ":" + inputText2.getText().toString();
                            break;
                        case 7:
                            inputData = "TEL:" + inputText.getText().toString();
                            break;
                        case 8:
                            // Only latitude and longitude from fields 2 and 3 go into the payload,
                            // so "GEO:<lat>,<lng>". The address in field 1 serves just for lookup.
                            inputData = "GEO:" + inputText2.getText().toString() + "," + inputText3.getText().toString();
                            break;
                        case 1:
                            // A vCard 3.0 record. N is always written, and each other line appears
                            // only when its field has text.
                            String n = "N:" + inputText.getText().toString() + "\n";
                            String org = inputText2.getText().toString().length() != 0 ? "ORG:" +
                                    inputText2.getText().toString() + "\n" : "";
                            String email = inputText3.getText().toString().length() != 0 ? "EMAIL:" +
                                    inputText3.getText().toString() + "\n" : "";
                            String tel = inputText4.getText().toString().length() != 0 ? "TEL:" +
                                    inputText4.getText().toString() + "\n" : "";
                            String cel = inputText5.getText().toString().length() != 0 ? "TEL;TYPE=CELL:" +
                                    inputText5.getText().toString() + "\n" : "";
                            String fax = inputText6.getText().toString().length() != 0 ? "TEL;TYPE=FAX:" +
                                    inputText6.getText().toString() + "\n" : "";
                            // One ADR line is written when any of the five address fields has
                            // text, in the order street;city;state;postcode;country. A city of X
                            // alone gives "ADR:;X;;;".
                            String add = inputText7.getText().toString().length() != 0
                                    || inputText8.getText().toString().length() != 0
                                    || inputText9.getText().toString().length() != 0
                                    || inputText10.getText().toString().length() != 0
                                    || inputText11.getText().toString().length() != 0
                                    ? "ADR:" + inputText7.getText().toString() +
                                    ";" + inputText8.getText().toString() + ";" +
                                    inputText9.getText().toString() + ";" +
                                    inputText10.getText().toString() + ";" +
                                    inputText11.getText().toString() + "\n" : "";
                            String url = inputText12.getText().toString().length() != 0 ? "URL:" +
                                    inputText12.getText().toString() + "\n" : "";
                            inputData = "BEGIN:VCARD\nVERSION:3.0\n" + n + org + email
                                    + tel + cel + fax + add + url + "END:VCARD";
                            break;
                        case 9:
                            // A vCalendar 2.0 record holding one VEVENT, where summary, location
                            // and description lines appear only when their field has text.
                            String summary = inputText.getText().toString().length() != 0 ?
                                    "SUMMARY:" + inputText.getText().toString() + "\n" : "";
                            String location = inputText2.getText().toString().length() != 0 ?
                                    "LOCATION:" + inputText2.getText().toString() + "\n" : "";
                            String description = inputText3.getText().toString().length() != 0 ?
                                    "DESCRIPTION:" + inputText3.getText().toString() + "\n" : "";
                            String dtStart = "";
                            String dtEnd = "";
                            if (inputText4.getText().toString().length() != 0 && startDate != null) {
                                try {
                                    // Dates are written in GMT with a trailing Z, so a 15:00 start
                                    // entered in a UTC+3 zone becomes T120000Z.
                                    SimpleDateFormat iso8601DateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                                    iso8601DateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                                    dtStart = "DTSTART:" + iso8601DateFormat.format(startDate) + "\n";
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (inputText5.getText().toString().length() != 0 && endDate != null) {
                                try {
                                    SimpleDateFormat iso8601DateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                                    iso8601DateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                                    dtEnd = "DTEND:" + iso8601DateFormat.format(endDate) + "\n";
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            inputData = "BEGIN:VCALENDAR\nVERSION:2.0\nBEGIN:VEVENT\n" + summary
                                    + location + description + dtStart + dtEnd + "END:VEVENT\nEND:VCALENDAR";
                            break;
                        default:
                            // Unknown form: nothing to generate
                            AdManager.getInstance().showInterstitial(activity);
                            // An unknown formType ends the click after the interstitial, with
                            // nothing generated.
                            return;
                    }
                    // The payload goes to generateBarcode, and the interstitial is shown right
                    // after starting the render.
                    generateBarcode(inputData);

                    AdManager.getInstance().showInterstitial(activity);
                } else {
                    // With generating disabled, the email, SMS and event forms show a toast naming
                    // the first empty required field. Other forms stay silent.
                    switch (formType) {
                        case 3:
                            if (inputText.getText().toString().length() == 0) {
                                BarcodeUtils.showToast(context, getResources()
                                        .getString(R.string.type_here_email));
                            } else if (inputText2.getText().toString().length() == 0) {
                                BarcodeUtils.showToast(context, getResources()
                                        .getString(R.string.type_here_email_subject));
                            } else if (inputText3.getText().toString().length() == 0) {
                                BarcodeUtils.showToast(context, getResources()
                                        .getString(R.string.type_here_text));
                            }
                            break;
                        case 6:
                            if (inputText.getText().toString().length() == 0) {
                                BarcodeUtils.showToast(context, getResources()
                                        .getString(R.string.type_here_phone_number));
                            } else if (inputText2.getText().toString().length() == 0) {
                                BarcodeUtils.showToast(context, getResources()
                                        .getString(R.string.type_here_sms_text));
                            }
                            break;
                        case 9:
                            if (inputText.getText().toString().length() == 0) {
                                BarcodeUtils.showToast(context, getResources()
                                        .getString(R.string.type_here_event_title));
                            } else if (inputText2.getText().toString().length() == 0) {
                                BarcodeUtils.showToast(context, getResources()
                                        .getString(R.string.type_here_event_location));
                            } else if (inputText3.getText().toString().length() == 0) {
                                BarcodeUtils.showToast(context, getResources()
                                        .getString(R.string.type_here_event_description));
                            } else if (inputText4.getText().toString().length() == 0) {
                                BarcodeUtils.showToast(context, getResources()
                                        .getString(R.string.type_here_start_date));
                            } else if (inputText5.getText().toString().length() == 0) {
                                BarcodeUtils.showToast(context, getResources()
                                        .getString(R.string.type_here_end_date));
                            }
                            break;
                    }
                }
            }
        });



        // The Wi-Fi type selection is read at click time instead, so this listener does nothing.
        wifiTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parenet, View view, int position, long id) {
            }
            @Override
            public void onNothingSelected(AdapterView<?>parent) {
            }
        });

        // Each form branch resets first and then sets formType, hints, input types and which
        // chooser the shared button triggers.
        if (generateType == BarcodeConstants.textType) {
            resetInputs();
            formType = 0;
            inputText.setHint(R.string.type_here_text);
            inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
        } else if (generateType == BarcodeConstants.clipboardType) {
            resetInputs();
            // The clipboard form starts empty. onWindowFocusChanged fills and renders it from the
            // clipboard.
            formType = 10;
            inputText.setHint(R.string.type_here_text);
            inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);

        } else if (generateType == BarcodeConstants.appType) {
            resetInputs();
            formType = 11;
            contactChooseButton.setVisibility(View.VISIBLE);
            contactChooseButton.setImageResource(R.drawable.ic_contact_plus_btn);
            // The chooser lists installed apps and fills in a store link.
            chooserAction = 3;
            inputText.setHint(R.string.type_here_app_url);
            inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
        }

        else if (generateType == BarcodeConstants.urlType) {
            resetInputs();
            formType = 2;
            inputText.setHint(R.string.type_here_url);
            inputText.setInputType(InputType.TYPE_CLASS_TEXT);
        } else if (generateType == BarcodeConstants.contactType) {
            resetInputs();
            // The contact chooser picks a phone contact, and all twelve layouts below the first
            // are expanded with 10-pixel vertical margins.
            formType = 1;
            contactChooseButton.setVisibility(View.VISIBLE);
            contactChooseButton.setImageResource(R.drawable.ic_contact_button);
            chooserAction = 0;
            inputText.setHint(R.string.type_here_name);
            inputText.setInputType(InputType.TYPE_CLASS_TEXT);
            inputText2.setHint(R.string.type_here_company);
            inputText2.setInputType(InputType.TYPE_CLASS_TEXT);
            inputText3.setHint(R.string.type_here_email);
            inputText3.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            inputText4.setHint(R.string.type_here_phone_number);
            inputText4.setInputType(InputType.TYPE_CLASS_PHONE);
            inputText5.setHint(R.string.type_here_cell);
            inputText5.setInputType(InputType.TYPE_CLASS_PHONE);
            inputText6.setHint(R.string.type_here_fax);
            inputText6.setInputType(InputType.TYPE_CLASS_PHONE);
            inputText7.setHint(R.string.type_here_street);
            inputText7.setInputType(InputType.TYPE_CLASS_TEXT);
            inputText8.setHint(R.string.type_here_city);
            inputText8.setInputType(InputType.TYPE_CLASS_TEXT);
            inputText9.setHint(R.string.type_here_state);
            inputText9.setInputType(InputType.TYPE_CLASS_TEXT);
            inputText10.setHint(R.string.type_here_postcode);
            inputText10.setInputType(InputType.TYPE_CLASS_TEXT);
            inputText11.setHint(R.string.type_here_country);
            inputText11.setInputType(InputType.TYPE_CLASS_TEXT);
            inputText12.setHint(R.string.type_here_url);
            inputText12.setInputType(InputType.TYPE_CLASS_TEXT);

            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2.addRule(RelativeLayout.BELOW, R.id.inputLayout);
            layoutParams2.setMargins(30, 10,
                    30, 10);
            inputLayout2.setLayoutParams(layoutParams2);

            RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams3.addRule(RelativeLayout.BELOW, R.id.inputLayout2);
            layoutParams3.setMargins(30, 10,
                    30, 10);
            inputLayout3.setLayoutParams(layoutParams3);

            RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams4.addRule(RelativeLayout.BELOW, R.id.inputLayout3);
            layoutParams4.setMargins(30, 10,
                    30, 10);
            inputLayout4.setLayoutParams(layoutParams4);

            RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams5.addRule(RelativeLayout.BELOW, R.id.inputLayout4);
            layoutParams5.setMargins(30, 10,
                    30, 10);
            inputLayout5.setLayoutParams(layoutParams5);

            RelativeLayout.LayoutParams layoutParams6 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams6.addRule(RelativeLayout.BELOW, R.id.inputLayout5);
            layoutParams6.setMargins(30, 10,
                    30, 10);
            inputLayout6.setLayoutParams(layoutParams6);

            RelativeLayout.LayoutParams layoutParams7 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams7.addRule(RelativeLayout.BELOW, R.id.inputLayout6);
            layoutParams7.setMargins(30, 10,
                    30, 10);
            inputLayout7.setLayoutParams(layoutParams7);

            RelativeLayout.LayoutParams layoutParams8 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams8.addRule(RelativeLayout.BELOW, R.id.inputLayout7);
            layoutParams8.setMargins(30, 10,
                    30, 10);
            inputLayout8.setLayoutParams(layoutParams8);

            RelativeLayout.LayoutParams layoutParams9 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams9.addRule(RelativeLayout.BELOW, R.id.inputLayout8);
            layoutParams9.setMargins(30, 10,
                    30, 10);
            inputLayout9.setLayoutParams(layoutParams9);

            RelativeLayout.LayoutParams layoutParams10 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams10.addRule(RelativeLayout.BELOW, R.id.inputLayout9);
            layoutParams10.setMargins(30, 10,
                    30, 10);
            inputLayout10.setLayoutParams(layoutParams10);

            RelativeLayout.LayoutParams layoutParams11 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams11.addRule(RelativeLayout.BELOW, R.id.inputLayout10);
            layoutParams11.setMargins(30, 10,
                    30, 10);
            inputLayout11.setLayoutParams(layoutParams11);

            RelativeLayout.LayoutParams layoutParams12 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams12.addRule(RelativeLayout.BELOW, R.id.inputLayout11);
            layoutParams12.setMargins(30, 10,
                    30, 10);
            inputLayout12.setLayoutParams(layoutParams12);
        } else if (generateType == BarcodeConstants.locationType) {
            resetInputs();
            // The location form shows the current-location button, and the chooser geocodes the
            // typed address.
            locationLayout.setVisibility(View.VISIBLE);
            formType = 8;
            contactChooseButton.setVisibility(View.VISIBLE);
            contactChooseButton.setImageResource(R.drawable.ic_find_location_btn);
            // chooserAction 1 makes the chooser button geocode the address in field 1.
            chooserAction = 1;
            inputText.setHint(R.string.type_here_address_to_find);
            inputText.setInputType(InputType.TYPE_CLASS_TEXT);
            inputText2.setHint(R.string.type_here_latitude);
            inputText2.setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            inputText3.setHint(R.string.type_here_longitude);
            inputText3.setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2.addRule(RelativeLayout.BELOW, R.id.inputLayout);
            layoutParams2.setMargins(30, 10,
                    30, 10);
            inputLayout2.setLayoutParams(layoutParams2);

            RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams3.addRule(RelativeLayout.BELOW, R.id.inputLayout2);
            layoutParams3.setMargins(30, 10,
                    30, 10);
            inputLayout3.setLayoutParams(layoutParams3);
        } else if (generateType == BarcodeConstants.phoneType) {
            resetInputs();
            // The phone form fills its number from a picked contact.
            formType = 7;
            contactChooseButton.setVisibility(View.VISIBLE);
            contactChooseButton.setImageResource(R.drawable.ic_contact_plus_btn);
            chooserAction = 0;
            inputText.setHint(R.string.type_here_phone_number);
            inputText.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if (generateType == BarcodeConstants.smsType) {
            resetInputs();
            // The SMS form picks the number from contacts and takes a multi-line message in field
            // 2.
            formType = 6;
            contactChooseButton.setVisibility(View.VISIBLE);
            contactChooseButton.setImageResource(R.drawable.ic_contact_plus_btn);
            chooserAction = 0;
            inputText.setHint(R.string.type_here_phone_number);
            inputText.setInputType(InputType.TYPE_CLASS_PHONE);
            inputText2.setHint(R.string.type_here_sms_text);
            inputText2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
            inputText2.setMinHeight(inputLayout.getHeight()*3);
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2.addRule(RelativeLayout.BELOW, R.id.inputLayout);
            layoutParams2.setMargins(30, 10,
                    30, 10);
            inputLayout2.setLayoutParams(layoutParams2);
         } else if (generateType == BarcodeConstants.emailType) {
            resetInputs();
            // The email form needs address, subject and body, as onTextChanged requires all three.
            formType = 3;
            inputText.setHint(R.string.type_here_email);
            inputText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            inputText2.setHint(R.string.type_here_email_subject);
            inputText2.setInputType(InputType.TYPE_CLASS_TEXT);
            inputText3.setHint(R.string.type_here_text);
            inputText3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
            inputText3.setMinHeight(inputLayout.getHeight()*3);
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2.addRule(RelativeLayout.BELOW, R.id.inputLayout);
            layoutParams2.setMargins(30, 10,
                    30, 10);
            inputLayout2.setLayoutParams(layoutParams2);


            RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams3.addRule(RelativeLayout.BELOW, R.id.inputLayout2);
            layoutParams3.setMargins(30, 10,
                    30, 10);
            inputLayout3.setLayoutParams(layoutParams3);
        } else if (generateType == BarcodeConstants.wifiType) {
            resetInputs();
            formType = 4;
            // The Wi-Fi chooser is enabled only on Lollipop and later. Below that the button stays
            // invisible from resetInputs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                contactChooseButton.setVisibility(View.VISIBLE);
                contactChooseButton.setImageResource(R.drawable.ic_contact_plus_btn);
                chooserAction = 2;
            }
            inputText.setHint(R.string.type_here_wifi_ssid);
            inputText.setInputType(InputType.TYPE_CLASS_TEXT);
            inputText2.setHint(R.string.type_here_wifi_password);
            inputText2.setInputType(InputType.TYPE_CLASS_TEXT);
            wifiTypeSpinner.setVisibility(View.VISIBLE);
            // Field 5 is hidden on this form, and resetInputs shows it again for other forms.
            inputText5.setVisibility(View.GONE);

            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2.addRule(RelativeLayout.BELOW, R.id.inputLayout);
            layoutParams2.setMargins(30, 10,
                    30, 10);
            inputLayout2.setLayoutParams(layoutParams2);

            RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams5.addRule(RelativeLayout.BELOW, R.id.inputLayout4);
            layoutParams5.setMargins(30, 10,
                    30, 10);
            inputLayout5.setLayoutParams(layoutParams5);
        } else if (generateType == BarcodeConstants.barcodeType) {
            resetInputs();
            // The barcode form moves the format spinner's layout onto the screen and anchors the
            // main field below it.
            formType = 5;
            chooserAction = 5;
            inputText.setHint(R.string.type_here_barcode);
            inputText.setInputType(InputType.TYPE_CLASS_TEXT);

            RelativeLayout.LayoutParams barcodeTypeParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            barcodeTypeParams.setMargins(30, 30,
                    30, 10);
            barcodeTypeLayout.setLayoutParams(barcodeTypeParams);

            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams1.addRule(RelativeLayout.BELOW, R.id.inputLayout_barcodeType);
            layoutParams1.setMargins(30, 10,
                    30, 10);
            inputLayout.setLayoutParams(layoutParams1);
        } else if (generateType == BarcodeConstants.eventType) {
            resetInputs();
            // Fields 4 and 5 are made non-focusable, so dates come only from the pickers or from a
            // chosen calendar event.
            formType = 9;
            contactChooseButton.setVisibility(View.VISIBLE);
            contactChooseButton.setImageResource(R.drawable.ic_event_select_btn);
            chooserAction = 4;
            inputText.setHint(R.string.type_here_event_title);
            inputText.setInputType(InputType.TYPE_CLASS_TEXT);
            inputText2.setHint(R.string.type_here_event_location);
            inputText2.setInputType(InputType.TYPE_CLASS_TEXT);
            inputText3.setHint(R.string.type_here_event_description);
            inputText3.setInputType(InputType.TYPE_CLASS_TEXT);
            inputText4.setHint(R.string.type_here_start_date);
            inputText5.setHint(R.string.type_here_end_date);
            inputText4.setFocusable(false);
            inputText5.setFocusable(false);
            startDateButton.setVisibility(View.VISIBLE);
            endDateButton.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2.addRule(RelativeLayout.BELOW, R.id.inputLayout);
            layoutParams2.setMargins(30, 10,
                    30, 10);
            inputLayout2.setLayoutParams(layoutParams2);

            RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams3.addRule(RelativeLayout.BELOW, R.id.inputLayout2);
            layoutParams3.setMargins(30, 10,
                    30, 10);
            inputLayout3.setLayoutParams(layoutParams3);

            RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams4.addRule(RelativeLayout.BELOW, R.id.inputLayout3);
            layoutParams4.setMargins(30, 10,
                    30, 10);
            inputLayout4.setLayoutParams(layoutParams4);

            RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams5.addRule(RelativeLayout.BELOW, R.id.inputLayout4);
            layoutParams5.setMargins(30, 10,
                    30, 10);
            inputLayout5.setLayoutParams(layoutParams5);
        }

        // Spinner calls this for its initial selection as well, which sets the hint for position 0
        // when the barcode form opens. Every change clears the input and hides an earlier result,
        // since it was drawn in another format.
        barcodeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (formType == 5) {
                    try{
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                    }catch(Exception e){
                    }
                    inputText.setText("");
                    if (saveLayout.isShown())
                    {
                        saveLayout.setVisibility(View.GONE);
                        shareLayout.setVisibility(View.GONE);
                        colorLayout.setVisibility(View.GONE);
                        resultCardView.setVisibility(View.GONE);
                    }

                    // Positions follow the barcode type spinner entries
                    switch (position) {
                        case 0:
                        case 9:
                        case 11:
                            barcodeHint = getString(R.string.code_128_data_matrix_aztec_hint);
                            inputText.setHint(R.string.code_128_data_matrix_aztec_hint);
                            inputText.setInputType(InputType.TYPE_CLASS_TEXT);
                            break;
                        case 1:
                        case 2:
                            barcodeHint = getString(R.string.code_93_39_hint);
                            inputText.setHint(R.string.code_93_39_hint);
                            // Capital letters are forced for these positions, and most other
                            // positions take numbers only.
                            inputText.setInputType(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                            break;
                        case 3:
                            barcodeHint = getString(R.string.codabar_hint);
                            inputText.setHint(R.string.codabar_hint);
                            inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
                            break;
                        case 4:
                            barcodeHint = getString(R.string.ean_13_hint);
                            inputText.setHint(R.string.ean_13_hint);
                            inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
                            break;
                        case 5:
                        case 7:
                            barcodeHint = getString(R.string.ean_8_upc_e_hint);
                            inputText.setHint(R.string.ean_8_upc_e_hint);
                            inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
                            break;
                        case 6:
                            barcodeHint = getString(R.string.upc_a_hint);
                            inputText.setHint(R.string.upc_a_hint);
                            inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
                            break;
                        case 8:
                            barcodeHint = getString(R.string.itf_hint);
                            inputText.setHint(R.string.itf_hint);
                            inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
                            break;
                        case 10:
                            barcodeHint = getString(R.string.type_here_text);
                            inputText.setHint(R.string.type_here_text);
                            inputText.setInputType(InputType.TYPE_CLASS_TEXT);
                            break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        contactChooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dispatches on chooserAction, set by the form branch above.
                if (chooserAction == 0) {
                    // The contact picker starts here only if permission is already held. Otherwise
                    // onRequestPermissionsResult starts it after the grant, with request code 1 in
                    // both cases.
                    if (checkContactPermission()) {
                        Intent intent =
                                new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(intent, 1);
                    }
                }
                else if (chooserAction == 1) {
                    try {
                        // A failed lookup or a null result ends quietly here, except where
                        // showLocationOnMap shows its own toast.
                        LatLng loc = geocodeAddress(context, inputText.getText().toString());
                        showLocationOnMap(loc);
                        inputText2.setText(String.valueOf(loc.latitude));
                        inputText3.setText(String.valueOf(loc.longitude));
                    } catch (Exception e) {
                    }
                } else if (chooserAction == 2) {
                    // On Android 10 and later the scan is reached through the location permission
                    // and provider checks, with scanWifiAfterPermission telling fetchLocation to
                    // scan. Earlier versions list configured networks directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        scanWifiAfterPermission = true;
                        requestLocationPermission();
                    } else {
                        showWifiNetworks(wifiManager.getConfiguredNetworks());
                    }
                } else if (chooserAction == 3) {
                    loadInstalledApps();
                } else if (chooserAction == 4) {
                    requestCalendarPermission();
                } else if (chooserAction == 5){
                    try {
                        // Shows the current format's hint below the input and hides it after 1500
                        // ms. A failure is only logged.
                        ViewTooltip.on(activity, inputText)
                                .autoHide(true, 1500L)
                                .color(Color.DKGRAY)
                                .corner(30)
                                .position(ViewTooltip.Position.BOTTOM)
                                .text(barcodeHint)
                                .show();
                    }catch (Exception e){
                        //Не кидаем.
                        e.printStackTrace();
                    }
                }
            }
        });

        startDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the five picks to the sentinel means timeSetListener acts only after a
                // fresh date and time have both been chosen.
                dateTarget = 0;
                selectedYear = -100;
                selectedMonth = -100;
                selectedDay = -100;
                selectedHour = -100;
                selectedMinute = -100;
                showDatePicker();
            }
        });

        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateTarget = 1;
                selectedYear = -100;
                selectedMonth = -100;
                selectedDay = -100;
                selectedHour = -100;
                selectedMinute = -100;
                showDatePicker();
            }
        });

        saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage();
            }
        });

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares barcodeBitmap, which after a colour change is the redrawn image.
                BarcodeUtils.shareImage(activity, barcodeBitmap);
            }
        });

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set to false so fetchLocation shows the current location instead of scanning
                // Wi-Fi.
                scanWifiAfterPermission = false;
                requestLocationPermission();
            }
        });

        colorLayout.setOnClickListener(new View.OnClickListener() {
            // Menu item 0 opens the solid colour picker, and any other item opens the gradient
            // picker.
            private void handleChoice(DialogInterface dialog, int which) {
                if (which == 0) {
                    try {
                        colorPicker.show();
                        colorPicker.setCallback(new ColorPickerCallback() {
                            @Override
                            public void onColorChosen(int color) {
                                // Redraws with the picker's current colour, closes the picker and
                                // shows the interstitial.
                                generateColoredCode(colorPicker.getColor());
                                colorPicker.dismiss();
                                AdManager.getInstance().showInterstitial(activity);
                            }
                        });
                    }catch (Exception e){
                        // Errors from showing the picker are sent to Crashlytics and reported with
                        // a generic toast.
                        FirebaseCrashlytics.getInstance().log("Generate onColorChosen exception: " + e.getMessage());
                        FirebaseCrashlytics.getInstance().recordException(e);
                        BarcodeUtils.showToast(context, getResources()
                                .getString(R.string.error_unexpected));
                    }
                } else {
                    new GradientColorPicker().pickGradientColors(activity,
                            new GradientColorPicker.GradientCallback() {
                                @Override
                                public void onColorsSelected(int gradientStart,
                                                             int gradientEnd) {
                                    onGradientChosen(gradientStart, gradientEnd);
                                }

                                @Override
                                public void onCancelled() {
                                    BarcodeUtils.showToast(context, getResources()
                                            .getString(R.string.error_unexpected));
                                }
                            });
                }
            }

            @Override
            public void onClick(View v) {
                // A two-entry menu, solid colour or gradient, built with the framework AlertDialog
                // rather than the appcompat one.
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity, R.style.AlertDialogCustom);
                builder.setItems(new String[]{getString(R.string.action_color), getString(R.string.action_gradient)},
                        (dialog, id) -> handleChoice(dialog, id));
                android.app.AlertDialog d = builder.create();
                d.show();
            }
        });

    }


    /**
     * Logs the input, with any tag, to the created history under a new random id, which becomes
     * historyId for later colour changes. Only the exact default locale Locale.US gets month-first
     * timestamps, so en_GB stays day-first. The colour is black and the image flag is "true" or
     * "false" from the "store_images" setting.
     */
    void saveToHistory(final String input) {
        SimpleDateFormat sdf;
        if (Locale.getDefault().equals(Locale.US))
            sdf = new SimpleDateFormat("MM.dd.yyyy HH:mm");
        else
            sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        String codeTime = sdf.format(Calendar.getInstance().getTime());
        String codeColor = Integer.toString(Color.BLACK);
        String storeImage = String.valueOf(HistoryStore.getInstance(activity.getApplicationContext()).getBoolean("store_images", true));

        historyId = BarcodeUtils.randomUuid();
        HistoryList createdHistory =
                new HistoryList(context, HistoryList.HistoryType.CREATED_HISTORY);
        createdHistory.addOrUpdate(historyId, barcodeFormat, input, "empty", codeTime, codeColor, storeImage, "false","empty");
    }

    /**
     * Empty. All reaction to edits happens in onTextChanged.
     */
    @Override
    public void afterTextChanged(Editable textEditable) {
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    /**
     * Checks the network location provider first. If it is off, true shows a short toast and false
     * opens the location settings dialog. If it is on, scanWifiAfterPermission picks between a
     * Wi-Fi scan and the current location. Any exception shows the unknown-error toast.
     */
    public void fetchLocation(boolean androidPermissionDialogWillShow) {
        try {
            LocationManager locManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            boolean enabled = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!enabled) {
                if (!androidPermissionDialogWillShow) {
                    BarcodeUtils.showLocationDialog(activity);
                } else {
                    Toast.makeText(context, R.string.inform_gps, Toast.LENGTH_SHORT).show();
                }
            } else {
                if (scanWifiAfterPermission) {
                    scanWifiNetworks();
                } else {
                    enableMyLocation();
                }
            }
        } catch (Exception e){
            Toast.makeText(context, R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("Range")
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the contact picker, 123 returns a document to write the image to, and 127
        // re-runs the location checks.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                List<String> contactNumbers = new ArrayList<>();
                Cursor phones, emails, orgCursor, websiteCursor, addressCursor;
                // Fields that could not be read stay empty
                String name = "", number1 = "", number2 = "", email = "", weblink = "", organization = "",
                        street = "", city = "", state = "", zipcode = "", country = "";
                try {
                    Uri contactData = data.getData();
                    Cursor cursor = activity.getContentResolver().query(contactData, null, null, null,
                            null);
                    // Reads only the first row of the picked contact. Phone, email, company,
                    // website and postal data are looked up only when the contact has a phone
                    // number.
                    if (cursor.moveToFirst()) {
                        String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                        String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        if (hasPhone.equalsIgnoreCase("1")) {
                            phones = activity.getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id,
                                    null, null);

                            // number1 is the first phone row. number2 is the second row, cleared
                            // when it repeats number1.
                            if (phones.moveToFirst()) {
                                number1 = phones.getString(phones.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER));
                            } else {
                                number1 = "";
                            }

                            if (phones.moveToNext()) {
                                number2 = phones.getString(phones.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER));
                                if (number1.equals(number2)) {
                                    number2 = "";
                                }
                            } else {
                                number2 = "";
                            }

                            name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                            emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                    null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id,
                                    null, null);
                            // Only the first email row is used.
                            if (emails.moveToFirst()) {
                                email = emails.getString(
                                        emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                            } else {
                                email = "";
                            }

                            //Organization
                            orgCursor = activity.getContentResolver().query(
                                    ContactsContract.Data.CONTENT_URI,
                                    null,
                                    ContactsContract.Data.CONTACT_ID + " = ? AND " +
                                            ContactsContract.Data.MIMETYPE + " = ?",
                                    new String[] {id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE},
                                    null
                            );

                            if (orgCursor.moveToFirst()) {
                                organization = orgCursor.getString(orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                            } else {
                                organization = "";
                            }
                            //Web link
                            String websiteWhere =
                                    ContactsContract.Data.CONTACT_ID
                                            + " = "
                                            + id
                                            + " AND "
                                            + ContactsContract.Data.MIMETYPE
                                            + " = '"
                                            + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
                                            + "'";

                            String[] websiteColumns = new String[]{
                                    ContactsContract.CommonDataKinds.Website.URL,
                                    ContactsContract.CommonDataKinds.Website.TYPE };

                            websiteCursor =  activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                    websiteColumns, websiteWhere, null, null);

                            if (websiteCursor.moveToFirst()) {
                                weblink = websiteCursor.getString(
                                        websiteCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
                            } else {
                                weblink = "";
                            }

                            addressCursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                                    null, ContactsContract.CommonDataKinds.Organization.CONTACT_ID + " = " + id,
                                    null, null);
                            // Street, city, state, postcode and country come from the first postal
                            // address row.
                            if(addressCursor.moveToFirst())
                            {
                                street = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds
                                        .StructuredPostal.STREET));
                                state = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                                zipcode = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                                city = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                                country = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));

                            } else {
                                street = "";
                                city = "";
                                state = "";
                                zipcode = "";
                                country = "";
                            }

                            // Rewinds to collect every phone number for the chooser. If there are
                            // no rows, getString throws and the outer catch leaves the list empty.
                            phones.moveToFirst();
                            do {
                                String contactNumber = phones.getString(
                                        phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                contactNumbers.add(contactNumber);
                            } while (phones.moveToNext());

                            phones.close();
                            emails.close();
                            addressCursor.close();
                            orgCursor.close();
                            websiteCursor.close();
                        } else {
                            // A contact without a phone number contributes only its display name.
                            number1 = "";
                            number2 = "";
                            name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            email = "";
                            organization = "";
                            street = "";
                            city = "";
                            state = "";
                            zipcode = "";
                            country = "";
                            weblink = "";
                        }

                        try {
                            cursor.close();
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                }

                // With several numbers the user picks one through fillPhoneNumber. Otherwise
                // number1 and number2 are used directly, number2 being empty for a single number.
                if (contactNumbers.size() > 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
                    builder.setTitle(R.string.choose_phone_number);
                    final String[] numbers = contactNumbers.toArray(new String[0]);
                    builder.setItems(numbers, (dialog, id) -> fillPhoneNumber(numbers, dialog, id));
                    builder.setNegativeButton(activity.getResources().getString
                            (R.string.cancel), (dialog, id) -> dialog.cancel());
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    if (formType == 1) {
                        inputText4.setText(number1);
                        inputText5.setText(number2);
                    } else if ((formType == 6 || formType == 7)) {
                        inputText.setText(number1);
                    }
                }
                // The contact form also gets name, company, email, address and website. Fax is
                // cleared because the contact lookup does not read it.
                if (formType == 1) {
                    inputText.setText(name);
                    inputText2.setText(organization);
                    inputText3.setText(email);
                    inputText6.setText("");
                    inputText7.setText(street);
                    inputText8.setText(city);
                    inputText9.setText(state);
                    inputText10.setText(zipcode);
                    inputText11.setText(country);
                    inputText12.setText(weblink);
                }
            }
        } else if (requestCode==123)
        {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Opens a stream on the chosen document, and saveImage writes the bitmap to it
                    // and clears it.
                    pendingOutput = getContentResolver().openOutputStream(data.getData());
                    saveImage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else if (requestCode==127)
        {
            // Re-runs the provider check with true, so a still-disabled provider shows a toast
            // instead of the settings dialog.
            fetchLocation(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // readIntent has to precede initViews, and the listeners and form setup have to exist
        // before handleSharedText can override the form.
        super.onCreate(savedInstanceState);

        readIntent();
        initViews(savedInstanceState);
        addTextWatchers();
        setListeners();

        handleSharedText();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwarded so the MapView can release memory along with the activity.
        mapView.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
       if (item.getItemId()==android.R.id.home) {

            finish();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts true and is cleared by any denied location permission. Requests of every kind
        // share code 445, so each result is handled by its permission name.
        locationPermissionGranted = true;
        boolean isLocationDialogNeeded = false;
        if (requestCode == 445) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        saveImage();
                    } else {
                        BarcodeUtils.showToast(context, getString(R.string.permission_not_granted));
                    }
                }
                else if (permission.equals(Manifest.permission.READ_CONTACTS)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(intent, 1);
                    } else {
                        BarcodeUtils.showToast(context, getString(R.string.permission_not_granted));
                    }
                }
                else if (permission.equals(Manifest.permission.READ_CALENDAR)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        loadCalendarEvents();
                    } else {
                        BarcodeUtils.showToast(context, getString(R.string.permission_not_granted));
                    }
                } else if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        // A granted location permission marks that location work should continue
                        // after the loop.
                        isLocationDialogNeeded = true;
                    } else {
                        locationPermissionGranted = false;
                        BarcodeUtils.showToast(context, getString(R.string.permission_not_granted));
                    }
                } else if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        isLocationDialogNeeded = true;
                    } else {
                        locationPermissionGranted = false;
                        BarcodeUtils.showToast(context, getString(R.string.permission_not_granted));
                    }
                }
            }
        }
        // Continues only when no location permission was denied and at least one was granted. With
        // fine granted and coarse denied nothing follows. With both granted,
        // requestLocationPermission now finds both held and calls fetchLocation.
        if (locationPermissionGranted && isLocationDialogNeeded) {
            requestLocationPermission();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Re-checks the whole current form after any edit in the five watched fields, including
        // text set by pickers, choosers and resetInputs.
        switch (formType) {
            case 3: {
                setGenerateEnabled((inputText.getText().toString().length() != 0) &&
                        (inputText2.getText().toString().length() != 0)
                        && (inputText3.getText().toString().length() != 0));
                break;
            }
            case 6: {
                setGenerateEnabled((inputText.getText().toString().length() != 0)
                        && (inputText2.getText().toString().length() != 0));
                break;
            }
            case 8: {
                // Location needs latitude and longitude, while the address in field 1 is optional.
                setGenerateEnabled((inputText2.getText().toString().length() != 0)
                        && (inputText3.getText().toString().length() != 0));
                break;
            }
            case 9: {
                setGenerateEnabled((inputText.getText().toString().length() != 0) &&
                        (inputText2.getText().toString().length() != 0) &&
                        (inputText3.getText().toString().length() != 0)
                        && (inputText4.getText().toString().length() != 0)
                        && (inputText5.getText().toString().length() != 0));
                break;
            }

            // All other forms, including contact, Wi-Fi and barcode, need only the first field.
            default: {
                setGenerateEnabled(inputText.getText().toString().length() != 0);
                break;
            }
        }
    }

    /**
     * The clipboard form reads the clipboard each time the window gains focus and regenerates the
     * code unless it already shows that text, so a chosen colour stays. An empty or non-text clip
     * throws and shows the clipboard-empty toast. Android 10 and later allow clipboard reads only
     * while the app has focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && formType == 10) {
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                if (item.getText().toString().equals(barcodeText)) return;
                inputText.setText(item.getText());
                generateBarcode(item.getText().toString());
            } catch (Exception e) {
                BarcodeUtils.showToast(context, getResources().getString(R.string.clipboard_is_empty));
            }
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap map) {
        // Stored for the location features. A tap on the map moves the single marker there and
        // fills the address and coordinate fields, the same way a location fix does.
        googleMap = map;
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                googleMap.clear();
                googleMap.addMarker(new MarkerOptions().position(point).title("Touch position"));
                mapView.onResume();
                mapView.setVisibility(View.VISIBLE);
                String loc = reverseGeocode(context, point.latitude, point.longitude);
                inputText.setText(loc);
                inputText2.setText(String.valueOf(point.latitude));
                inputText3.setText(String.valueOf(point.longitude));
            }
        });
    }
}
