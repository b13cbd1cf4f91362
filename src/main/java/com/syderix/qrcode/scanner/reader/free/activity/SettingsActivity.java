/*
 * Settings screen that mirrors stored preferences from HistoryStore into checkboxes and a chip,
 * writes each change back under a string key, and restyles the screen with a chosen theme color,
 * language and dark mode. onCreate runs initContext, initViews and setListeners in that order.
 * Because initViews sets every control from storage before any listener exists, its setChecked
 * calls neither rewrite storage nor trigger restarts. updateOptionStates keeps dependent rows
 * enabled or greyed after each relevant change, and setThemeColor tints the screen's chrome.
 * Language, dark and auto-theme changes finish both this screen and MainActivity.sharedActivity,
 * then start them again so the new resources take effect.
 */
package com.syderix.qrcode.scanner.reader.free.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import app.storage.HistoryStore;

import com.syderix.qrcode.scanner.reader.free.R;
import com.syderix.qrcode.scanner.reader.free.utility.AdManager;
import com.syderix.qrcode.scanner.reader.free.utility.BarcodeUtils;
import com.google.android.material.chip.Chip;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorChangedListener;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

import java.util.Locale;

/**
 * Also acts as the touch listener for the rate and share rows, giving them a pressed tint and
 * running their action on release.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnTouchListener {
    Toolbar                                      toolbar;
    TextView                                     appVersionText, languageText;
    LinearLayout                                 proVersionButton;
    /**
     * Holds this activity for places that need an activity rather than the application context,
     * such as dialogs, theme attribute lookups and new Intents.
     */
    private Activity                             activity;
    /**
     * Application context set in initContext and passed to HistoryStore, BarcodeUtils.isDarkMode
     * and color lookups.
     */
    private Context                              context;
    private CheckBox                             saveHistoryCheckBox, storeImageCheckBox, darkModeCheckBox, vibrateCheckBox, soundCheckBox, copyCheckBox, autofocusCheckBox, autoUrlCheckBox, bulkModeCheckBox, takePhotoCheckBox;
    private LinearLayout                         rateUsLayout, shareAppLayout, languageLayout, themeLayout, themeColorLayout, soundLayout, vibrateLayout, saveHistoryLayout, storeImageLayout, takePhotoLayout, copyLayout, autoUrlLayout, bulkModeLayout;
    private Chip                                 themeAutoChip;
    private ImageView                            rateIcon, shareIcon;
    private CardView                             themeColorIcon;

    /**
     * Picks the language code and pushes it into the default Locale and the base context's
     * resources. It must run before setContentView so that inflated strings use the chosen
     * language.
     */
    private void applyLocale() {
        String language = HistoryStore.getInstance(getApplicationContext()).getString("language");
        // With nothing stored, falls back to the first entry of languages_codes unless the device
        // language appears in that array. For example, if the device language matches the third
        // code, that code wins; with no match, entry 0 is used.
        if (language == null) {
            String[] languages = getResources().getStringArray(R.array.languages_codes);
            language = languages[0];
            final String deviceLanguage = Locale.getDefault().getLanguage();
            for (final String langCode : languages) {
                if (langCode.equals(deviceLanguage)) {
                    language = deviceLanguage;
                    break;
                }
            }
        }
        // An empty stored string skips the locale change entirely, and any exception while
        // applying it is swallowed, leaving the existing configuration in place.
        if (language != null && !language.equals(""))
            try {
                // Keeps the device's country and replaces only the language part.
                final Locale locale = new Locale(language, Locale.getDefault().getCountry());
                Locale.setDefault(locale);
                final Configuration config = new Configuration();
                config.setLocale(locale);
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            } catch (Exception e) {

            }
    }

    /**
     * Recomputes which rows are usable from the current checkbox states and dark mode. It is
     * called at start-up and after the save-history, store-image, auto-theme and dark-mode
     * changes.
     */
    private void updateOptionStates() {
        // Taking a photo is only offered when both history saving and image storing are on;
        // turning either off greys the row to 30% alpha.
        if (storeImageCheckBox.isChecked() && saveHistoryCheckBox.isChecked()) {
            takePhotoCheckBox.setEnabled(true);
            takePhotoLayout.setEnabled(true);
            takePhotoLayout.setAlpha(1f);
        } else {
            takePhotoCheckBox.setEnabled(false);
            // Unchecks the box as well as disabling it. The explicit putBoolean below matters at
            // start-up, when the checkbox listener is not yet attached and so would not persist
            // the false.
            takePhotoCheckBox.setChecked(false);
            takePhotoLayout.setEnabled(false);
            HistoryStore.getInstance(context).putBoolean("take_photo", false);
            takePhotoLayout.setAlpha(0.3f);
        }
        // The auto-theme chip is only shown on Android 10 (Q) and later; on older systems it is
        // hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            themeAutoChip.setVisibility(View.VISIBLE);
            // Only greys the dark-mode row here; the chip's listener restores the row when the
            // chip is unchecked.
            if (themeAutoChip.isChecked()) {
                darkModeCheckBox.setAlpha(0.3f);
                darkModeCheckBox.setClickable(false);
                themeLayout.setEnabled(false);
            }
        } else {
            themeAutoChip.setVisibility(View.GONE);
        }

        // The custom accent color only applies in light mode, so the color row is disabled in dark
        // mode.
        if (BarcodeUtils.isDarkMode(context)) {
            themeColorLayout.setEnabled(false);
            themeColorLayout.setAlpha(0.3f);
        } else {
            themeColorLayout.setEnabled(true);
            themeColorLayout.setAlpha(1f);
        }
    }

    /**
     * Reapplies the persisted theme color, falling back to colorAccent when none is stored.
     */
    private void applyThemeColor() {
        setThemeColor(HistoryStore.getInstance(context).getInt("theme_color", getResources().getColor(R.color.colorAccent)));
    }

    /**
     * Applies a color to the status bar, toolbar, color swatch, language label and every checkbox
     * tint. In dark mode it does nothing, so the dark theme's own colors stay.
     */
    private void setThemeColor(final int color) {
        if (!BarcodeUtils.isDarkMode(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(color);
            }
            themeColorIcon.setCardBackgroundColor(color);
            toolbar.setBackgroundColor(color);
            languageText.setTextColor(color);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The chip shows the accent only when it is checked on M and later; otherwise it
                // uses the theme's grey attribute. Toggling the chip therefore needs a following
                // applyThemeColor to refresh its color.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && themeAutoChip.isChecked()) {
                    themeAutoChip.setChipBackgroundColor(ColorStateList.valueOf(color));
                } else {
                    themeAutoChip.setChipBackgroundColor(ColorStateList.valueOf(BarcodeUtils.getThemeColor(activity, R.attr.grey)));
                }
                darkModeCheckBox.setButtonTintList(ColorStateList.valueOf(color));
                soundCheckBox.setButtonTintList(ColorStateList.valueOf(color));
                vibrateCheckBox.setButtonTintList(ColorStateList.valueOf(color));
                saveHistoryCheckBox.setButtonTintList(ColorStateList.valueOf(color));
                storeImageCheckBox.setButtonTintList(ColorStateList.valueOf(color));
                copyCheckBox.setButtonTintList(ColorStateList.valueOf(color));
                autofocusCheckBox.setButtonTintList(ColorStateList.valueOf(color));
                autoUrlCheckBox.setButtonTintList(ColorStateList.valueOf(color));
                bulkModeCheckBox.setButtonTintList(ColorStateList.valueOf(color));
                takePhotoCheckBox.setButtonTintList(ColorStateList.valueOf(color));
            } else {
                CompoundButtonCompat.setButtonTintList(darkModeCheckBox, ColorStateList.valueOf(color));
                CompoundButtonCompat.setButtonTintList(soundCheckBox, ColorStateList.valueOf(color));
                CompoundButtonCompat.setButtonTintList(vibrateCheckBox, ColorStateList.valueOf(color));
                CompoundButtonCompat.setButtonTintList(saveHistoryCheckBox, ColorStateList.valueOf(color));
                CompoundButtonCompat.setButtonTintList(storeImageCheckBox, ColorStateList.valueOf(color));
                CompoundButtonCompat.setButtonTintList(copyCheckBox, ColorStateList.valueOf(color));
                CompoundButtonCompat.setButtonTintList(autofocusCheckBox, ColorStateList.valueOf(color));
                CompoundButtonCompat.setButtonTintList(autoUrlCheckBox, ColorStateList.valueOf(color));
                CompoundButtonCompat.setButtonTintList(bulkModeCheckBox, ColorStateList.valueOf(color));
                CompoundButtonCompat.setButtonTintList(takePhotoCheckBox, ColorStateList.valueOf(color));
            }
        }
    }

    /**
     * Attaches all listeners. It must run after initViews so that the initial setChecked calls
     * stay silent.
     */
    @SuppressLint ("ClickableViewAccessibility")
    private void setListeners() {
        languageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Shows language names from languages_list; the tapped index maps to
                // languages_codes by position.
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
                builder.setItems(getResources().getStringArray(R.array.languages_list), (dialog, which) -> changeLanguage(dialog, which));
                builder.setNegativeButton(activity.getResources().getString(R.string.cancel), (dialog, which) -> dialog.cancel());
                builder.create().show();
            }

            // Stores the code at the same index as the tapped name, or "en" when the index is past
            // the end of languages_codes. For example, index 5 with only 5 codes gives "en".
            private void changeLanguage(final DialogInterface dialog, final int which) {
                String language = "en";
                final String[] languages = getResources().getStringArray(R.array.languages_codes);
                if (languages.length > which) {
                    language = languages[which];
                }
                HistoryStore.getInstance(context).putString("language", language);
                // Finishes both activities, then starts MainActivity and this screen again. The
                // relaunched settings screen ends up on top, and applyLocale applies the new
                // language as it starts.
                MainActivity.sharedActivity.finish();
                activity.finish();
                startActivity(new Intent(activity, MainActivity.class));
                startActivity(new Intent(activity, activity.getClass()));
            }
        });
        // Opens the color picker at the stored color, or at colorAccent if none is stored.
        themeColorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Color picker dialog: previews the color while picking and stores it on save
                ColorPickerDialogBuilder.with(SettingsActivity.this)
                        .setTitle(getString(R.string.settings_color))
                        .initialColor(HistoryStore.getInstance(context).getInt("theme_color", getResources().getColor(R.color.colorAccent)))
                        .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                        .density(12).lightnessSliderOnly()
                        .setOnColorChangedListener(new OnColorChangedListener() {
                            @Override
                            public void onColorChanged(final int selectedColor) {
                                setThemeColor(selectedColor);
                            }
                        })
                        .setOnColorSelectedListener(new OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(final int selectedColor) {
                                setThemeColor(selectedColor);
                            }
                        })
                        .setPositiveButton(getString(R.string.action_save), new ColorPickerClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int selectedColor, final Integer[] allColors) {
                                // Only the save button persists the color; applyThemeColor then
                                // reapplies it from storage.
                                HistoryStore.getInstance(context).putInt("theme_color", selectedColor);
                                applyThemeColor();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {

                            }
                        })
                        .build()
                        .show();
            }
        });
        // Tapping anywhere on a row toggles its checkbox, which fires that checkbox's change
        // listener and so persists the value.
        themeLayout.setOnClickListener(v -> toggleDarkMode(v));
        soundLayout.setOnClickListener(v -> toggleSound(v));
        vibrateLayout.setOnClickListener(v -> toggleVibrate(v));
        saveHistoryLayout.setOnClickListener(v -> toggleSaveHistory(v));
        storeImageLayout.setOnClickListener(v -> toggleStoreImages(v));
        takePhotoLayout.setOnClickListener(v -> toggleTakePhoto(v));
        copyLayout.setOnClickListener(v -> toggleCopy(v));
        autoUrlLayout.setOnClickListener(v -> toggleAutoUrl(v));
        bulkModeLayout.setOnClickListener(v -> toggleBulkMode(v));
        // Turning auto on also syncs the stored dark flag to the system night mode. For example,
        // with dark stored as false and the system in night mode, dark becomes true and both
        // activities restart. If the two already agree, nothing restarts.
        themeAutoChip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                HistoryStore.getInstance(context).putBoolean("auto_mode", isChecked);
                if (isChecked) {
                    darkModeCheckBox.setAlpha(0.3F);
                    darkModeCheckBox.setClickable(false);
                    themeLayout.setEnabled(false);
                    boolean isDarkEnabled = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
                    if (HistoryStore.getInstance(context).getBoolean("dark", false) != isDarkEnabled) {
                        HistoryStore.getInstance(context).putBoolean("dark", isDarkEnabled);
                        MainActivity.sharedActivity.finish();
                        activity.finish();
                        startActivity(new Intent(activity, MainActivity.class));
                        startActivity(new Intent(activity, activity.getClass()));
                    }
                } else {
                    // Re-enables manual dark-mode control when auto is turned off.
                    darkModeCheckBox.setAlpha(1F);
                    darkModeCheckBox.setClickable(true);
                    themeLayout.setEnabled(true);
                }
                // Refreshes the chip color, which depends on its checked state, and then the row
                // states.
                applyThemeColor();
                updateOptionStates();
            }
        });
        // Both history flags feed the take-photo rule in updateOptionStates, so it reruns after
        // each change.
        saveHistoryCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                HistoryStore.getInstance(context).putBoolean("save_history", isChecked);
                updateOptionStates();
            }
        });
        storeImageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                HistoryStore.getInstance(context).putBoolean("store_images", isChecked);
                updateOptionStates();
            }
        });
        // Any change to the dark flag restarts both activities, so the new instances pick up the
        // theme choice made in initViews.
        darkModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                HistoryStore.getInstance(context).putBoolean("dark", isChecked);
                MainActivity.sharedActivity.finish();
                activity.finish();
                startActivity(new Intent(activity, MainActivity.class));
                startActivity(new Intent(activity, activity.getClass()));
                // Still runs on this finishing instance after the restart has been requested.
                updateOptionStates();
            }
        });
        vibrateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                Log.d("SSSSS1", String.valueOf(isChecked));
                HistoryStore.getInstance(context).putBoolean("vibrate", isChecked);
            }
        });
        soundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                HistoryStore.getInstance(context).putBoolean("sound", isChecked);
            }
        });
        copyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                HistoryStore.getInstance(context).putBoolean("copy", isChecked);
            }
        });
        autofocusCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                Log.d("SSSSS2", String.valueOf(isChecked));
                HistoryStore.getInstance(context).putBoolean("autofocus", isChecked);
            }
        });
        autoUrlCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                Log.d("SSSSS3", String.valueOf(isChecked));
                HistoryStore.getInstance(context).putBoolean("open_url", isChecked);
            }
        });
        bulkModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                HistoryStore.getInstance(context).putBoolean("bulk_mode", isChecked);
            }
        });

        // updateOptionStates may also force the take-photo flag to false when its prerequisites
        // are off.
        takePhotoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                HistoryStore.getInstance(context).putBoolean("take_photo", isChecked);
            }
        });
        rateUsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            }
        });

        // Hands the store listing off to BarcodeUtils.openPlayStore.
        proVersionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BarcodeUtils.openPlayStore(activity);
            }
        });

        // These rows route through onTouch, which returns true for every event.
        rateUsLayout.setOnTouchListener(this);
        shareAppLayout.setOnTouchListener(this);
    }

    /**
     * Must run first, since initViews and the listeners read activity and context.
     */
    private void initContext() {
        activity = this;
        context = getApplicationContext();
    }

    /**
     * Order matters here: the dark theme is set and the locale applied before setContentView,
     * because both affect how the layout is inflated.
     */
    private void initViews() {

        if (BarcodeUtils.isDarkMode(context)) {
            setTheme(R.style.DarkTheme);
        }
        applyLocale();
        setContentView(R.layout.activity_settings);

        // Assigns the toolbar field inline; setThemeColor later tints it.
        setSupportActionBar(toolbar = findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getString(R.string.menu_setting));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        appVersionText = findViewById(R.id.app_version);

        appVersionText.setText(getResources().getString(R.string.version) + " 1.3.4");

        themeAutoChip = findViewById(R.id.theme_auto_btn);
        darkModeCheckBox = findViewById(R.id.switch_dark_mode);
        saveHistoryCheckBox = findViewById(R.id.switch_save_history);
        storeImageCheckBox = findViewById(R.id.switch_store_image);
        vibrateCheckBox = findViewById(R.id.switch_vibrate);
        soundCheckBox = findViewById(R.id.switch_sound);
        copyCheckBox = findViewById(R.id.switch_copy);
        autofocusCheckBox = findViewById(R.id.switch_autofocus);
        autoUrlCheckBox = findViewById(R.id.switch_auto_url);
        bulkModeCheckBox = findViewById(R.id.switch_bulk_mode);
        takePhotoCheckBox = findViewById(R.id.switch_take_photo);
        rateUsLayout = findViewById(R.id.rate_us);
        shareAppLayout = findViewById(R.id.share_app);
        languageLayout = findViewById(R.id.language_layout);
        themeLayout = findViewById(R.id.theme_layout);
        languageText = findViewById(R.id.language_text);
        themeColorLayout = findViewById(R.id.theme_color_layout);
        themeColorIcon = findViewById(R.id.theme_color_icon);
        soundLayout = findViewById(R.id.sound_layout);
        vibrateLayout = findViewById(R.id.vibrate_layout);
        saveHistoryLayout = findViewById(R.id.save_history_layout);
        storeImageLayout = findViewById(R.id.store_image_layout);
        takePhotoLayout = findViewById(R.id.take_photo_layout);
        copyLayout = findViewById(R.id.copy_layout);
        autoUrlLayout = findViewById(R.id.auto_url_layout);
        bulkModeLayout = findViewById(R.id.bulk_mode_layout);
        rateIcon = findViewById(R.id.rate__icon);
        shareIcon = findViewById(R.id.share_icon);
        proVersionButton = findViewById(R.id.proVersionBtn);
        // Finds the display name for the stored language. Null or empty falls back to the device
        // language, and an unmatched code shows the first name in languages_list. Unlike
        // applyLocale, this treats an empty string like no value.
        final String[] languagesList = getResources().getStringArray(R.array.languages_list);
        final String[] languagesCodes = getResources().getStringArray(R.array.languages_codes);
        String language = HistoryStore.getInstance(context).getString("language");
        if (language == null || language.equals("")) {
            language = Locale.getDefault().getLanguage();
        }
        String languageName = languagesList[0];
        for (int i = 0; i < languagesCodes.length; i++) {
            if (languagesCodes[i].equals(language)) {
                languageName = languagesList[i];
                break;
            }
        }
        languageText.setText(languageName);
        // Defaults when nothing is stored: auto theme, history, image storing, vibration,
        // autofocus and take-photo are on; dark, sound, copy, auto URL and bulk mode are off.
        themeAutoChip.setChecked(HistoryStore.getInstance(context).getBoolean("auto_mode", true));
        darkModeCheckBox.setChecked(HistoryStore.getInstance(context).getBoolean("dark", false));
        saveHistoryCheckBox.setChecked(HistoryStore.getInstance(context).getBoolean("save_history", true));
        storeImageCheckBox.setChecked(HistoryStore.getInstance(context).getBoolean("store_images", true));
        vibrateCheckBox.setChecked(HistoryStore.getInstance(context).getBoolean("vibrate", true));
        soundCheckBox.setChecked(HistoryStore.getInstance(context).getBoolean("sound", false));
        copyCheckBox.setChecked(HistoryStore.getInstance(context).getBoolean("copy", false));
        autofocusCheckBox.setChecked(HistoryStore.getInstance(context).getBoolean("autofocus", true));
        autoUrlCheckBox.setChecked(HistoryStore.getInstance(context).getBoolean("open_url", false));
        bulkModeCheckBox.setChecked(HistoryStore.getInstance(context).getBoolean("bulk_mode", false));
        takePhotoCheckBox.setChecked(HistoryStore.getInstance(context).getBoolean("take_photo", true));
        // Row states are computed from the values just loaded, before the color is applied.
        updateOptionStates();
        applyThemeColor();

        // Loads a banner ad into the settings layout's ad view.
        AdManager.getInstance().loadBanner(findViewById(R.id.adViewSettings), this);
    }

    /**
     * Row tap handlers: each toggles its own checkbox and ignores the passed view, leaving
     * persistence to the checkbox's change listener.
     */
    private void toggleDarkMode(final View v) {
        darkModeCheckBox.toggle();
    }

    private void toggleBulkMode(final View v) {
        bulkModeCheckBox.toggle();
    }

    private void toggleSound(final View v) {
        soundCheckBox.toggle();
    }

    private void toggleVibrate(final View v) {
        vibrateCheckBox.toggle();
    }

    private void toggleSaveHistory(final View v) {
        saveHistoryCheckBox.toggle();
    }

    private void toggleStoreImages(final View v) {
        storeImageCheckBox.toggle();
    }

    private void toggleTakePhoto(final View v) {
        takePhotoCheckBox.toggle();
    }

    private void toggleCopy(final View v) {
        copyCheckBox.toggle();
    }

    private void toggleAutoUrl(final View v) {
        autoUrlCheckBox.toggle();
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The three init steps must stay in this order; each later step reads fields the earlier
        // one sets.
        initContext();
        initViews();
        setListeners();
    }

    /**
     * The toolbar's up arrow simply finishes this screen, returning to whatever is beneath it.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Returning true consumes every event, so these rows never receive normal click events.
     */
    @SuppressLint ("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // A press tints the row's icon, using grey_DARK or colorPrimary depending on the stored
        // dark flag.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Reads the stored "dark" flag, not BarcodeUtils.isDarkMode.
                if (HistoryStore.getInstance(context).getBoolean("dark", false)) {
                    if (view.getId() == R.id.rate_us) {
                        rateIcon.setColorFilter(ContextCompat.getColor(context, R.color.grey_DARK));
                    } else if (view.getId() == R.id.share_app) {
                        shareIcon.setColorFilter(ContextCompat.getColor(context, R.color.grey_DARK));
                    }
                } else {
                    if (view.getId() == R.id.rate_us) {
                        rateIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
                    } else if (view.getId() == R.id.share_app) {
                        shareIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
                    }
                }
                break;
            }

            // Release restores the light grey tint and runs the row's action: the rate row calls
            // BarcodeUtils.openAppStore and the share row calls BarcodeUtils.shareApp.
            case MotionEvent.ACTION_UP: {
                if (view.getId() == R.id.rate_us) {
                    rateIcon.setColorFilter(ContextCompat.getColor(context, R.color.materialcolorpicker__lightgrey));
                    BarcodeUtils.openAppStore(activity);
                } else if (view.getId() == R.id.share_app) {
                    shareIcon.setColorFilter(ContextCompat.getColor(context, R.color.materialcolorpicker__lightgrey));
                    BarcodeUtils.shareApp(activity);
                }
                break;
            }
        }
        return true;
    }
}
