/*
 * Shows a menu of twelve barcode content types and opens GenerateActivity for the one tapped,
 * passing the type through the "type" intent extra. onCreate first builds the views, sets the
 * themed toolbar as the action bar and tints the icons, then binds one click handler per button.
 * All handlers share a single Intent, so each launch overwrites the same extra before starting the
 * activity.
 */
package com.syderix.qrcode.scanner.reader.free.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.constants.BarcodeConstants;
import app.storage.HistoryStore;

import com.syderix.qrcode.scanner.reader.free.R;
import com.syderix.qrcode.scanner.reader.free.utility.AdManager;
import com.syderix.qrcode.scanner.reader.free.utility.BarcodeUtils;

public class SelectGenerationTypeActivity extends AppCompatActivity {

    Toolbar toolbar;
    private LinearLayout textGenButton, vcardGenButton, urlGenButton,
            wifiGenButton, emailGenButton, barcodeGenButton, smsGenButton,
            phoneGenButton, locationGenButton, eventGenButton, clipboardGenButton,
            applicationGenButton;
    private ImageView textIcon, vcardIcon, urlIcon, wifiIcon, emailIcon, barcodeIcon,
            smsIcon, phoneIcon, locationIcon, eventIcon, clipboardIcon, applicationIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be found before bindClickListeners attaches to them.
        initViews();
        bindClickListeners();
    }

    private void initViews() {
        if (BarcodeUtils.isDarkMode(this)) {
            // setTheme is applied before setContentView so the dark theme takes effect on the
            // inflated layout.
            setTheme(R.style.DarkTheme);
        }

        setContentView(R.layout.activity_select_generation_type);
        toolbar = findViewById(R.id.toolbar);
        // After setSupportActionBar the toolbar is the action bar, so the getSupportActionBar
        // calls below configure it. The up arrow they enable sends android.R.id.home to
        // onOptionsItemSelected.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.menu_generate));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        textGenButton = findViewById(R.id.text_gen);
        vcardGenButton = findViewById(R.id.vcard_gen);
        urlGenButton = findViewById(R.id.url_gen);
        wifiGenButton = findViewById(R.id.wifi_gen);
        emailGenButton = findViewById(R.id.email_gen);
        barcodeGenButton = findViewById(R.id.barcode_gen);
        smsGenButton = findViewById(R.id.sms_gen);
        phoneGenButton = findViewById(R.id.phone_gen);
        locationGenButton = findViewById(R.id.location_gen);
        eventGenButton = findViewById(R.id.event_gen);
        clipboardGenButton = findViewById(R.id.clipboard_gen);
        applicationGenButton = findViewById(R.id.application_gen);

        // Icons are looked up before applyThemeColor, which tints every one of them.
        textIcon = findViewById(R.id.text_icon);
        vcardIcon = findViewById(R.id.vcard_icon);
        urlIcon = findViewById(R.id.url_icon);
        wifiIcon = findViewById(R.id.wifi_icon);
        emailIcon = findViewById(R.id.email_icon);
        barcodeIcon = findViewById(R.id.barcode_icon);
        smsIcon = findViewById(R.id.sms_icon);
        phoneIcon = findViewById(R.id.phone_icon);
        locationIcon = findViewById(R.id.location_icon);
        eventIcon = findViewById(R.id.event_icon);
        clipboardIcon = findViewById(R.id.clipboard_icon);
        applicationIcon = findViewById(R.id.application_icon);

        applyThemeColor();

        AdManager.getInstance().loadInterstitial(this);
        FrameLayout adContainer = findViewById(R.id.adViewSelectGenerate);
        AdManager.getInstance().loadBanner(adContainer, this);
    }

    private void applyThemeColor() {
        if (!BarcodeUtils.isDarkMode(this)) {
            // Reads the saved "theme_color", defaulting to colorAccent; in dark mode nothing here
            // is tinted and the theme's own colors stay.
            int color = HistoryStore.getInstance(this)
                    .getInt("theme_color", getResources().getColor(R.color.colorAccent));

            // The status bar color can be set only from Lollipop on; older versions still get the
            // toolbar and icon tint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(color);
            }
            toolbar.setBackgroundColor(color);
            textIcon.setColorFilter(color);
            vcardIcon.setColorFilter(color);
            urlIcon.setColorFilter(color);
            wifiIcon.setColorFilter(color);
            emailIcon.setColorFilter(color);
            barcodeIcon.setColorFilter(color);
            smsIcon.setColorFilter(color);
            phoneIcon.setColorFilter(color);
            locationIcon.setColorFilter(color);
            eventIcon.setColorFilter(color);
            clipboardIcon.setColorFilter(color);
            applicationIcon.setColorFilter(color);
        }
    }

    // All buttons share one intent; each sets the "type" extra before launching
    private void bindClickListeners() {
        // putExtra replaces the value under the same key. So tapping URL, going back and then
        // tapping Wifi launches with only TYPE_WIFI; the extra from the earlier tap does not
        // remain.
        Intent intent = new Intent(this, GenerateActivity.class);

        textGenButton.setOnClickListener(v -> launchText(intent, v));
        vcardGenButton.setOnClickListener(v -> launchVCard(intent, v));
        urlGenButton.setOnClickListener(v -> launchUrl(intent, v));
        wifiGenButton.setOnClickListener(v -> launchWifi(intent, v));
        emailGenButton.setOnClickListener(v -> launchEmail(intent, v));
        barcodeGenButton.setOnClickListener(v -> launchBarcode(intent, v));
        smsGenButton.setOnClickListener(v -> launchSms(intent, v));
        phoneGenButton.setOnClickListener(v -> launchPhone(intent, v));
        locationGenButton.setOnClickListener(v -> launchLocation(intent, v));
        eventGenButton.setOnClickListener(v -> launchEvent(intent, v));
        clipboardGenButton.setOnClickListener(v -> launchClipboard(intent, v));
        applicationGenButton.setOnClickListener(v -> launchApplication(intent, v));
    }

    /**
     * Each launcher has this same shape and differs only in the BarcodeConstants value put under
     * "type".
     */
    private void launchText(Intent intent, View v) {
        intent.putExtra("type", BarcodeConstants.TYPE_TEXT);
        startActivity(intent);
    }

    private void launchVCard(Intent intent, View v) {
        intent.putExtra("type", BarcodeConstants.TYPE_VCARD);
        startActivity(intent);
    }

    private void launchClipboard(Intent intent, View v) {
        intent.putExtra("type", BarcodeConstants.TYPE_CLIPBOARD);
        startActivity(intent);
    }

    private void launchApplication(Intent intent, View v) {
        intent.putExtra("type", BarcodeConstants.TYPE_APPLICATION);
        startActivity(intent);
    }

    private void launchUrl(Intent intent, View v) {
        intent.putExtra("type", BarcodeConstants.TYPE_URL);
        startActivity(intent);
    }

    private void launchWifi(Intent intent, View v) {
        intent.putExtra("type", BarcodeConstants.TYPE_WIFI);
        startActivity(intent);
    }

    private void launchEmail(Intent intent, View v) {
        intent.putExtra("type", BarcodeConstants.TYPE_EMAIL);
        startActivity(intent);
    }

    private void launchBarcode(Intent intent, View v) {
        intent.putExtra("type", BarcodeConstants.TYPE_BARCODE);
        startActivity(intent);
    }

    private void launchSms(Intent intent, View v) {
        intent.putExtra("type", BarcodeConstants.TYPE_SMS);
        startActivity(intent);
    }

    private void launchPhone(Intent intent, View v) {
        intent.putExtra("type", BarcodeConstants.TYPE_PHONE);
        startActivity(intent);
    }

    private void launchLocation(Intent intent, View v) {
        intent.putExtra("type", BarcodeConstants.TYPE_LOCATION);
        startActivity(intent);
    }

    private void launchEvent(Intent intent, View v) {
        intent.putExtra("type", BarcodeConstants.TYPE_EVENT);
        startActivity(intent);
    }

    /**
     * Handles the up arrow enabled in initViews by finishing; any other item goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
