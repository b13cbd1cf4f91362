/*
 * Shows scanned or created history as a list backed by nine parallel string lists, refilled from
 * the active history store in reversed order. Two tab buttons swap the active store, and adapter
 * callbacks open, favorite, retitle or delete rows, writing each change to both the lists and the
 * store while mirroring favorites and titles into a separate favorites store. Search reloads the
 * lists and keeps matching rows. CSV import and Save export take two passes: the first launches a
 * system picker, onActivityResult opens a stream into a field, and the same method is called again
 * to consume it.
 */
package com.syderix.qrcode.scanner.reader.free.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.HistoryAdapter;
import app.history.HistoryList;
import app.storage.HistoryStore;

import com.syderix.qrcode.scanner.reader.free.R;
import com.syderix.qrcode.scanner.reader.free.utility.AdManager;
import com.syderix.qrcode.scanner.reader.free.utility.BarcodeUtils;
import com.syderix.qrcode.scanner.reader.free.utility.DialogUtils;
import com.syderix.qrcode.scanner.reader.free.utility.ResultNavigator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Holds the history screen; every list shown is rebuilt from activeHistoryStore, so that field
 * decides which history is read and written.
 */
public class HistoryActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView recyclerView;

    private TextView noResultView;

    private Context ctx;
    private Activity activity;

    private HistoryAdapter historyAdapter;

    private CardView scannedTabCard, createdTabCard;

    private TextView scannedResultButton, createdResultButton;

    private int position = 0;
    /**
     * 0 while the scanned tab is active and 1 for the created tab; it picks the CSV file name and
     * the labels in the import and export dialogs.
     */
    private int storeIndex = 0;

    private HistoryList scannedResultsHistoryStore, createdResultsHistoryStore;
    /**
     * Points at one of the two stores above; loading, edits, deletes and imports all go through
     * it, so a tab switch must reassign it before reloading.
     */
    private HistoryList activeHistoryStore;

    /**
     * Parallel lists where index i in each describes the same entry; every insert, remove, reverse
     * or filter must be applied to all nine or rows mismatch. The adapter holds five of these
     * instances, so they are changed in place with clear and addAll, never reassigned.
     */
    private ArrayList<String> idArrayList, typeArrayList, resultArrayList, titleArrayList, dateArrayList, colorArrayList, isStoreImageArrayList, favoriteArrayList, imageDataArrayList;

    /**
     * Null means no target is open yet; onActivityResult sets it, and exportCsv or writeCsv
     * consume it and set it back to null.
     */
    private OutputStream outputStream = null;
    /**
     * Same two-pass rule for import: null makes importCsv launch the file picker, non-null makes
     * it parse the stream.
     */
    private InputStream inputStream = null;

    private ImageView deleteAllButton, importButton, exportButton;
    SearchView searchView;
    ConstraintLayout searchLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        ctx = getApplicationContext();
        // Both stores are created once; switching tabs only swaps the activeHistoryStore
        // reference.
        scannedResultsHistoryStore = new HistoryList(ctx,  HistoryList.HistoryType.SCANNED_HISTORY);
        createdResultsHistoryStore = new HistoryList(ctx,  HistoryList.HistoryType.CREATED_HISTORY);

        activeHistoryStore = scannedResultsHistoryStore;

        // The theme is set before setContentView so the inflated views pick up the dark style.
        if (BarcodeUtils.isDarkMode(ctx)) {
            setTheme(R.style.DarkTheme);
        }

        setContentView(R.layout.activity_history);

        toolbar = findViewById(R.id.toolbar_history);
        recyclerView = findViewById(R.id.recycler_view);

        noResultView = findViewById(R.id.noResultView);

        deleteAllButton = findViewById(R.id.deleteAll_btn);
        importButton = findViewById(R.id.import_btn);
        exportButton = findViewById(R.id.export_btn);

        scannedTabCard = findViewById(R.id.scanned_btn_border);
        createdTabCard = findViewById(R.id.created_btn_border);

        scannedResultButton = findViewById(R.id.scanned_res_btn);
        createdResultButton = findViewById(R.id.created_res_btn);

        searchView = findViewById(R.id.searchView);
        searchLayout = findViewById(R.id.searchLayout);

        applyToolbarColor();

        AdManager.getInstance().loadInterstitial(this);
        FrameLayout adContainer = findViewById(R.id.adViewHistory);
        AdManager.getInstance().loadBanner(adContainer, this);

        idArrayList = new ArrayList<>();
        typeArrayList = new ArrayList<>();
        resultArrayList = new ArrayList<>();
        titleArrayList = new ArrayList<>();
        dateArrayList = new ArrayList<>();
        colorArrayList = new ArrayList<>();
        isStoreImageArrayList = new ArrayList<>();
        favoriteArrayList = new ArrayList<>();
        imageDataArrayList = new ArrayList<>();

        // The adapter receives the same list instances this activity mutates, so redraws depend on
        // notifyDataSetChanged in refreshEmptyState after each change.
        historyAdapter = new HistoryAdapter(ctx, activity, typeArrayList, resultArrayList, titleArrayList, dateArrayList, favoriteArrayList, true);

        recyclerView.setLayoutManager(new LinearLayoutManager(ctx));
        recyclerView.setAdapter(historyAdapter);
        // The lists must be filled before refreshEmptyState decides whether the empty view or the
        // list is shown.
        loadStoreData();
        refreshEmptyState();

        historyAdapter.setListener(new HistoryAdapter.OnHistoryActionListener() {
            @Override
            public void onLongPress(int index) {
            }

            @Override
            public void onItemClick(int index) {
                // The row's values are read into locals before the interstitial, so the callback
                // opens this row's data even if the lists are reloaded while the ad is showing.
                String id = idArrayList.get(index);
                String text = resultArrayList.get(index);
                String imageData = imageDataArrayList.get(index);
                String isStore = isStoreImageArrayList.get(index);
                String color = colorArrayList.get(index);
                String format = typeArrayList.get(index);

                AdManager.getInstance().showInterstitialThen(activity, new AdManager.AdClosedCallback() {
                    @Override
                    public void onAdClosed() {
                        ResultNavigator.getInstance().openResult(
                                activity, id, format, text, imageData, isStore, color
                        );
                    }
                });

            }

            @Override
            public void onFavoriteChanged(int index, boolean currentValue) {
                // currentValue is the state before the tap, and favorites are kept as the strings
                // "true" and "false"; a row shown as not favorite becomes "true" in both the list
                // and the store.
                boolean updatedFavorite = !currentValue;
                String id = idArrayList.get(index);

                favoriteArrayList.set(index, String.valueOf(updatedFavorite));
                activeHistoryStore.setFavorite(id, String.valueOf(updatedFavorite));
                // Runs after the list update because syncFavorite copies the row's other fields
                // from the lists at this index into the favorites store.
                syncFavorite(index, updatedFavorite);
                // Besides updating visibility this triggers notifyDataSetChanged, which redraws
                // the favorite icon.
                refreshEmptyState();
            }

            @Override
            public void onDelete(int index) {
                // The row is only deleted from the dialog's confirm action; the index captured
                // here is used then.
                DialogUtils.showDialog(
                        activity,
                        null,
                        getString(R.string.delete_message_item),
                        getString(R.string.yes),
                        getString(R.string.no),
                        true,
                        () -> deleteItem(index)
                );
            }

            @Override
            public void onEdit(String oldTitle, int index) {
                try {
                    final EditText edittext = new EditText(activity);
                    edittext.setText(oldTitle);

                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    alert.setTitle(R.string.change_title);
                    alert.setView(edittext);

                    alert.setPositiveButton(R.string.action_save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String newTitle = edittext.getText().toString();

                            // An empty title is stored as a single space; search treats that as a
                            // present title, so the row is then searched by title and date instead
                            // of its decoded result.
                            if (newTitle.isEmpty())
                                newTitle = " ";

                            String id = idArrayList.get(index);

                            titleArrayList.set(index, newTitle);
                            activeHistoryStore.setTitle(id, newTitle);

                            // The favorites store keeps its own copy of the title, so a favorited
                            // row must be retitled there as well.
                            boolean isFavorite = favoriteArrayList.get(index).equals("true");
                            if (isFavorite) {
                                HistoryList favoriteList = new HistoryList(ctx, HistoryList.HistoryType.FAVORITES_HISTORY);
                                favoriteList.setTitle(id, newTitle);
                            }

                            refreshEmptyState();
                        }
                    });

                    alert.setNegativeButton(R.string.cancel, null);
                    alert.create().show();

                } catch (Exception e) {
                    // Any failure while building the dialog only shows a toast, with nothing
                    // written.
                    BarcodeUtils.showToast(ctx, getString(R.string.error_restart_app));
                }
            }
        });


        // Tab switch: highlights the scanned tab, points activeHistoryStore at the scanned history
        // before the search is cleared and the data reloaded, so every reload reads the new store.
        scannedResultButton.setOnClickListener(v -> {
            scannedTabCard.setCardBackgroundColor(selectedTabColor());
            createdTabCard.setCardBackgroundColor(unselectedTabColor());

            storeIndex = 0;
            activeHistoryStore = scannedResultsHistoryStore;

            searchView.clearFocus();
            searchView.setQuery("", false);
            loadStoreData();
            Log.d("EEE3_arraylist", String.valueOf(resultArrayList.size()));
            Log.d("EEE3_arrayIsStoreImag", String.valueOf(isStoreImageArrayList.size()));
            Log.d("EEE3_arrayImageDataList", String.valueOf(imageDataArrayList.size()));
            refreshEmptyState();
        });


        // Same sequence as the scanned tab, with storeIndex 1 and the created history store.
        createdResultButton.setOnClickListener(v -> {
            scannedTabCard.setCardBackgroundColor(unselectedTabColor());
            createdTabCard.setCardBackgroundColor(selectedTabColor());

            storeIndex = 1;
            activeHistoryStore = createdResultsHistoryStore;

            searchView.clearFocus();
            searchView.setQuery("", false);
            loadStoreData();
            Log.d("EEE3_arraylist", String.valueOf(resultArrayList.size()));
            Log.d("EEE3_arrayIsStoreImag", String.valueOf(isStoreImageArrayList.size()));
            Log.d("EEE3_arrayImageDataList", String.valueOf(imageDataArrayList.size()));
            refreshEmptyState();
        });


        // Clears the whole active history only after the user confirms.
        deleteAllButton.setOnClickListener(view ->
                DialogUtils.showDialog(
                        activity,
                        null,
                        getString(R.string.delete_message_all),
                        getString(R.string.yes),
                        getString(R.string.no),
                        true,
                        () -> deleteAll()
                ));

        importButton.setOnClickListener(v -> {

            // The dialog message names the active tab so the user sees which history will receive
            // the imported rows.
            String historyType = storeIndex == 0 ? getString(R.string.scanned_result_button) : getString(R.string.created_result_button);

            String message = getString(R.string.import_history) + " \"" +
                    historyType + "\" " +
                    getString(R.string.menu_history);

            DialogUtils.showDialog(
                    activity,
                    null,
                    message,
                    getString(R.string.yes),
                    getString(R.string.no),
                    true,
                    () -> importCsv()
            );
        });



        // Offers Save or Share for the active history; the chosen request code (234 save, 237
        // share) travels through the permission check and on into exportCsv, which branches on it.
        exportButton.setOnClickListener(view -> {
            String historyType = storeIndex == 0 ? getString(R.string.scanned_result_button) : getString(R.string.created_result_button);
            CharSequence title = getString(R.string.export) + " \"" + historyType + "\"";

            CharSequence[] items = {
                    getString(R.string.action_save),
                    getString(R.string.share_text)};

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);

            builder.setItems(items, (dialog, item) -> {
                switch(item) {
                    case 0:
                        requestStoragePermission(234);
                        break;
                    case 1:
                        requestStoragePermission(237);
                        break;
                }
            });

            builder.setNegativeButton(activity.getResources().getString(R.string.cancel), (dialog, which) -> dialog.cancel());

            AlertDialog alert = builder.create();
            alert.show();
        });


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A null or blank query restores the full store and returns false.
                if(query == null || query.trim().isEmpty()){
                    loadStoreData();
                    refreshEmptyState();
                    return false;
                }

                // Reloading first makes each query filter the full store rather than the result of
                // an earlier search.
                loadStoreData();

                String lowercaseQuery = query.toLowerCase();

                List<String> filteredID = new ArrayList<>();
                List<String> filteredType = new ArrayList<>();
                List<String> filteredResult = new ArrayList<>();
                List<String> filteredTitle = new ArrayList<>();
                List<String> filteredDate = new ArrayList<>();
                List<String> filteredColor = new ArrayList<>();
                List<String> filteredStore = new ArrayList<>();
                List<String> filteredFavorite = new ArrayList<>();
                List<String> filteredImageData = new ArrayList<>();

                for (int i = 0; i < resultArrayList.size(); i++) {
                    String id = idArrayList.get(i);
                    String type = typeArrayList.get(i);
                    String result = resultArrayList.get(i);
                    String title = titleArrayList.get(i);
                    String date = dateArrayList.get(i);
                    String color = colorArrayList.get(i);
                    String storeFlag = isStoreImageArrayList.get(i);
                    String favorite = favoriteArrayList.get(i);
                    String imageData = imageDataArrayList.get(i);

                    // "empty" is the placeholder title that importCsv writes when the file has no
                    // title column, so it counts as no title.
                    boolean hasTitle = title != null && !title.isEmpty() && !title.equals("empty");

                    String safeTitle = hasTitle ? title.toLowerCase() : "";
                    // A titled row is matched on its title only; an untitled row is matched on the
                    // label BarcodeUtils derives from the raw result. The date is matched in both
                    // cases, compared as stored without lowercasing.
                    String displayResult = hasTitle
                            ? ""
                            : BarcodeUtils.parseBarcodeText(result, activity).getLabel();

                    // Both texts go through BarcodeUtils.toSpanned and back to String before
                    // lowercasing, so the comparison runs on the converted text.
                    String textToSearch2 = String.valueOf(BarcodeUtils.toSpanned(safeTitle)).toLowerCase();
                    String textToSearch1 = String.valueOf(BarcodeUtils.toSpanned(displayResult)).toLowerCase();

                    if (textToSearch1.contains(lowercaseQuery) ||
                            date.contains(lowercaseQuery) ||
                            textToSearch2.contains(lowercaseQuery)) {

                        filteredID.add(id);
                        filteredType.add(type);
                        filteredResult.add(result);
                        filteredTitle.add(title);
                        filteredDate.add(date);
                        filteredColor.add(color);
                        filteredStore.add(storeFlag);
                        filteredFavorite.add(favorite);
                        filteredImageData.add(imageData);
                    }
                }

                // The filtered rows replace the contents in place, keeping the instances the
                // adapter already holds.
                idArrayList.clear();
                typeArrayList.clear();
                resultArrayList.clear();
                titleArrayList.clear();
                dateArrayList.clear();
                colorArrayList.clear();
                isStoreImageArrayList.clear();
                favoriteArrayList.clear();
                imageDataArrayList.clear();

                idArrayList.addAll(filteredID);
                typeArrayList.addAll(filteredType);
                resultArrayList.addAll(filteredResult);
                titleArrayList.addAll(filteredTitle);
                dateArrayList.addAll(filteredDate);
                colorArrayList.addAll(filteredColor);
                isStoreImageArrayList.addAll(filteredStore);
                favoriteArrayList.addAll(filteredFavorite);
                imageDataArrayList.addAll(filteredImageData);

                refreshEmptyState();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // SearchView never submits a blank query, so clearing the field restores the list.
                if (newText.isEmpty()) onQueryTextSubmit(newText);
                return true;
            }
        });

        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }

    /**
     * Reads the dark flag from HistoryStore under the key "dark", defaulting to false, to choose
     * the highlight color of the active tab.
     */
    private int selectedTabColor() {
        int color = ctx.getResources().getColor(R.color.color_for_settings);
        Boolean isDark = HistoryStore.getInstance(ctx).getBoolean("dark", false);
        if(isDark){
            color = ctx.getResources().getColor(R.color.color_for_settings_DARK);
        }
        return color;
    }

    /**
     * Same dark flag lookup, choosing the grey used for the inactive tab.
     */
    private int unselectedTabColor() {
        int color = ctx.getResources().getColor(R.color.grey);
        Boolean isDark = HistoryStore.getInstance(ctx).getBoolean("dark", false);
        if(isDark){
            color = ctx.getResources().getColor(R.color.grey_DARK);
        }
        return color;
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Shows the empty message or the list; the search bar is hidden only when nothing is shown and
     * no query is typed, so a search with no hits keeps the bar visible for editing.
     */
    @SuppressLint("RestrictedApi")
    private void refreshEmptyState() {
        if (resultArrayList.isEmpty()) {
            noResultView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            deleteAllButton.setVisibility(View.GONE);
            exportButton.setVisibility(View.GONE);
            if (searchView.getQuery().length() == 0) {
                searchLayout.setVisibility(View.GONE);
            }

        } else {
            noResultView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            exportButton.setVisibility(View.VISIBLE);
            deleteAllButton.setVisibility(View.VISIBLE);
            position = 0;
            searchLayout.setVisibility(View.VISIBLE);
        }

        // Always notifies the adapter, so every caller that changed the lists relies on this call
        // to redraw.
        historyAdapter.notifyDataSetChanged();
    }


    private void applyToolbarColor() {
        // The stored theme color is applied only outside dark mode, falling back to colorAccent
        // when none was saved.
        if(!BarcodeUtils.isDarkMode(ctx)){
            int color = HistoryStore.getInstance(ctx).getInt("theme_color", getResources().getColor(R.color.colorAccent));

            // setStatusBarColor exists only from API 21, so older devices color just the toolbar.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setStatusBarColor(color);

            toolbar.setBackgroundColor(color);
        }
    }

    /**
     * With value true the whole row at index is copied into the favorites store marked "true";
     * with false a valid row index removes that id, and -5 removes every id of the active store.
     */
    private void syncFavorite(int index, boolean value) {
        HistoryList favoritesStore = new HistoryList(ctx, HistoryList.HistoryType.FAVORITES_HISTORY);

        if (value) {
            favoritesStore.addItem(
                    idArrayList.get(index),
                    typeArrayList.get(index),
                    resultArrayList.get(index),
                    titleArrayList.get(index),
                    dateArrayList.get(index),
                    colorArrayList.get(index),
                    isStoreImageArrayList.get(index),
                    "true",
                    imageDataArrayList.get(index)
            );
        } else {
            // -5 is a sentinel meaning every id of the active store, not a real index, so rows
            // hidden by a search filter leave the favorites too.
            if (index == -5) {
                favoritesStore.removeAll(activeHistoryStore.getIds());
            } else {
                favoritesStore.removeById(idArrayList.get(index));
            }
        }
    }

    /**
     * Uses the -5 sentinel, so favorites are removed for the whole active store and not only the
     * rows visible under a search.
     */
    private void clearFavorites() {
        syncFavorite(-5, false);
    }

    /**
     * syncFavorite runs first while idArrayList still holds this row's id at index; the row is
     * then deleted from the store and removed from all nine lists at the same index so they stay
     * aligned.
     */
    private void deleteItem(int index) {
        syncFavorite(index, false);

        activeHistoryStore.removeById(
                idArrayList.get(index)
        );
        idArrayList.remove(index);
        typeArrayList.remove(index);
        resultArrayList.remove(index);
        titleArrayList.remove(index);
        dateArrayList.remove(index);
        colorArrayList.remove(index);
        isStoreImageArrayList.remove(index);
        favoriteArrayList.remove(index);
        imageDataArrayList.remove(index);

        refreshEmptyState();
    }

    private void deleteAll() {
        // Must run before the active store is cleared, because the -5 branch of syncFavorite
        // reads its ids.
        clearFavorites();

        activeHistoryStore.clear();
        idArrayList.clear();
        typeArrayList.clear();
        resultArrayList.clear();
        titleArrayList.clear();
        dateArrayList.clear();
        colorArrayList.clear();
        isStoreImageArrayList.clear();
        favoriteArrayList.clear();
        imageDataArrayList.clear();

        refreshEmptyState();
    }

    /**
     * First call, with no stream, opens a text file chooser under request code 345;
     * onActivityResult opens the chosen file into inputStream and calls this again, which parses
     * it and imports the rows.
     */
    private void importCsv() {

        if (inputStream == null) {
            Intent intent = new Intent();
            intent.setType("text/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select CSV file"), 345);

        } else {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                StringBuilder stringBuilder = new StringBuilder();
                String line;

                // readLine drops line endings, and each line is re-joined with "\n", so files with
                // CR LF endings are read the same as LF files.
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }

                // The header is the first line split on commas, so header names must be unquoted,
                // for example id,date,title,result,type,color as written by writeCsv.
                String headers = stringBuilder.substring(0, stringBuilder.indexOf("\n"));
                List<String> headersList = Arrays.asList(headers.split(","));

                // Expects every cell in double quotes. Skipping header length plus two drops the
                // header's newline and the first quote; the last two characters removed are the
                // final quote and newline. Cell and row separators become "" so one split yields a
                // flat cell array, e.g. "1","a"\n"2","b" gives 1, a, 2, b.
                String cols = stringBuilder.substring(headers.length()+2, stringBuilder.toString().length() - 2).replace("\",\"", "\"\"").replace("\"\n\"", "\"\"");
                String[] columns = cols.split("\"\"");

                int idIndex = headersList.indexOf("id");
                int dateIndex = headersList.indexOf("date");
                int titleIndex = headersList.indexOf("title");
                int resultIndex = headersList.indexOf("result");
                int typeIndex = headersList.indexOf("type");
                int colorIndex = headersList.indexOf("color");

                // A file without a result column throws here and ends in the outer catch, which
                // shows the error toast.
                if(resultIndex == -1){
                    throw new Exception();
                }

                ArrayList<String> idList = new ArrayList<>();
                ArrayList<String> dateList = new ArrayList<>();
                ArrayList<String> titleList = new ArrayList<>();
                ArrayList<String> resultList = new ArrayList<>();
                ArrayList<String> typeList = new ArrayList<>();
                ArrayList<String> colorList = new ArrayList<>();

                String[] currentRecord;
                // Records are taken as consecutive groups of cellsCount cells; if the last group
                // is short, copyOfRange pads it with nulls.
                int cellsCount = headersList.size();

                try {
                    for (int i = 0; i < columns.length; i+=cellsCount) {
                        currentRecord = Arrays.copyOfRange(columns, i, i+cellsCount);
                        resultList.add(currentRecord[resultIndex]);

                        // Without an id column each row gets a fresh random UUID.
                        idList.add(idIndex != -1 ? currentRecord[idIndex] : BarcodeUtils.randomUuid());

                        if(dateIndex != -1){
                            dateList.add(currentRecord[dateIndex]);
                        }else{
                            // Without a date column every row gets the import time, month first
                            // for the US locale and day first otherwise.
                            SimpleDateFormat simpleDateFormat =
                                    new SimpleDateFormat( Locale.getDefault().equals(Locale.US) ? "MM.dd.yyyy HH:mm" : "dd.MM.yyyy HH:mm");

                            dateList.add(simpleDateFormat.format(Calendar.getInstance().getTime()));
                        }

                        // Defaults for missing columns: the "empty" title that search treats as
                        // untitled, type "QR CODE" and a fixed color value string.
                        titleList.add(titleIndex != -1 ? currentRecord[titleIndex] : "empty");
                        typeList.add(typeIndex != -1 ? currentRecord[typeIndex] : "QR CODE");
                        colorList.add(colorIndex != -1 ? currentRecord[colorIndex] : "-16777216");
                    }

                } catch (Exception e) {
                    throw e;
                }

                // The stream is closed and cleared only after a full parse, so the next import
                // opens the picker again.
                inputStream.close();
                inputStream = null;

                importRecords(idList, dateList, titleList,resultList,typeList,colorList);

            } catch (Exception e) {
                e.printStackTrace();
                // On failure the stream is also closed and cleared; a stream left open would make
                // the next importCsv call parse it instead of opening the picker.
                try {
                    if (inputStream != null)
                        inputStream.close();

                    inputStream = null;

                } catch (Exception e2) {
                    e2.printStackTrace();
                }

                BarcodeUtils.showToast(ctx, getString(R.string.error_unknown));
            }
        }
    }

    /**
     * Writes each parsed row with store-image flag "true", favorite "false" and image data
     * "empty"; all six lists must have idList's length. The lists are reloaded whether or not the
     * writes succeed.
     */
    private void importRecords(ArrayList<String> idList, ArrayList<String> dateList, ArrayList<String> titleList, ArrayList<String> resultList, ArrayList<String> typeList, ArrayList<String> colorList) {
        try{
            for (int i = 0; i < idList.size(); i++) {
                activeHistoryStore.addOrUpdate(idList.get(i), typeList.get(i), resultList.get(i), titleList.get(i), dateList.get(i), colorList.get(i), "true",  "false", "empty");
            }

            BarcodeUtils.showToast(ctx, getString(R.string.successfully));

        } catch (Exception e) {
            e.printStackTrace();
            BarcodeUtils.showToast(ctx, getString(R.string.error_unknown));
        }

        loadStoreData();
        refreshEmptyState();
    }

    /**
     * Writes the rows currently shown, so an active search limits the export. Copies are reversed
     * back to store order, leaving the lists the adapter reads untouched, and the file goes to
     * outputStream, which must already be open.
     */
    private void writeCsv() throws IOException {
        StringBuilder rows = new StringBuilder();

        ArrayList<String> idListCopy = new ArrayList<>(idArrayList);
        ArrayList<String> dateListCopy = new ArrayList<>(dateArrayList);
        ArrayList<String> titleListCopy = new ArrayList<>(titleArrayList);
        ArrayList<String> resultListCopy = new ArrayList<>(resultArrayList);
        ArrayList<String> typeListCopy = new ArrayList<>(typeArrayList);
        ArrayList<String> colorListCopy = new ArrayList<>(colorArrayList);


        Collections.reverse(idListCopy);
        Collections.reverse(dateListCopy);
        Collections.reverse(titleListCopy);
        Collections.reverse(resultListCopy);
        Collections.reverse(typeListCopy);
        Collections.reverse(colorListCopy);

        for (int i = 0; i < titleListCopy.size(); i++) {
            String id = idListCopy.get(i);
            String date = dateListCopy.get(i);
            // Double quotes in result and title become single quotes, since importCsv splits cells
            // on paired quotes and an inner quote would break a cell apart.
            String data = resultListCopy.get(i).replaceAll("\"", "\'");
            String title = titleListCopy.get(i).replaceAll("\"", "\'");
            String type = typeListCopy.get(i);
            String color = colorListCopy.get(i);

            rows.
                    append("\"" + id + "\",\"" + date + "\",\"" + title + "\",\"" + data + "\",\"" + type + "\",\"" + color + "\"\n");
        }

        // The header is unquoted to match importCsv's header parsing; trim drops the trailing
        // newline after the last row.
        String exportStr = "id,date,title,result,type,color\n" + rows.toString().trim();

        // The finally block closes and clears the stream even when writing fails, so a later Save
        // starts again with the document picker.
        try {
            outputStream.write(exportStr.getBytes());
        } finally {
            outputStream.close();
            outputStream = null;
        }
    }

    /**
     * Code 237 writes the CSV to a cache folder and shares it through a FileProvider content URI.
     * Any other code is the two-pass Save: with no stream it asks for a target document, and
     * onActivityResult opens it and calls back here, where the now non-null stream is written.
     */
    private void exportCsv(int code) {
        String fileName = (storeIndex == 1 ? "created_history" : "scanned_history") + ".csv";


        if (code == 237) {
            try {
                File path = new File(activity.getCacheDir(), "images");
                path.mkdirs();
                File file = new File(path, fileName);
                outputStream = new FileOutputStream(file);
                // writeCsv uses the stream just opened on the cache file and closes it before the
                // file is shared.
                writeCsv();

                // The authority is the package name plus ".fileprovider", which must match the
                // provider declared for the app.
                Uri contentUri = FileProvider.getUriForFile(activity.getApplicationContext(),
                        activity.getPackageName() + ".fileprovider", file);

                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/csv");
                intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                activity.startActivity(Intent.createChooser(intent, getString(R.string.share_text)));

            } catch (Exception e) {
                BarcodeUtils.showToast(ctx,getString(R.string.error_unknown));
            }
        } else {
            if (outputStream == null) {
                // ACTION_CREATE_DOCUMENT lets the user choose the target with the file name
                // suggested; the result returns under 234 to onActivityResult.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/csv");
                intent.putExtra(Intent.EXTRA_TITLE, fileName);
                startActivityForResult(intent, 234);

            } else {
                try {
                    writeCsv();

                    BarcodeUtils.showToast(ctx, getString(R.string.successfully));

                } catch (Exception e) {
                    BarcodeUtils.showToast(ctx, getString(R.string.error_unknown));
                }
            }
        }
    }

    /**
     * The export request code doubles as the permission request code, so
     * onRequestPermissionsResult can resume the same export when access is granted; if already
     * granted, exportCsv runs at once.
     */
    private void requestStoragePermission(int code) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
        } else {
            exportCsv(code);
        }
    }

    /**
     * Favorites, dates and colors are reversed to display order before comparing. A reload happens
     * when the store holds more results than are shown or any compared list differs, which a
     * narrowing search always makes true, so the search is run again on the reloaded store.
     */
    public void refreshIfChanged() {
        if (resultArrayList != null) {
            // The results list is left in store order because only its size is compared.
            ArrayList<String> dbResults = activeHistoryStore.getResults();
            ArrayList<String> dbFavorites = activeHistoryStore.getFavorites();
            ArrayList<String> dbDates = activeHistoryStore.getDates();
            ArrayList<String> dbColors = activeHistoryStore.getColors();

            Collections.reverse(dbFavorites);
            Collections.reverse(dbDates);
            Collections.reverse(dbColors);

            if (
                    resultArrayList.size() < dbResults.size() ||
                    !favoriteArrayList.equals(dbFavorites) ||
                    !colorArrayList.equals(dbColors) ||
                    !dateArrayList.equals(dbDates)
            ){
                loadStoreData();
                refreshEmptyState();
                // Submitting the query again makes onQueryTextSubmit filter the reloaded lists.
                if (searchView.getQuery().length() > 0) searchView.setQuery(searchView.getQuery(), true);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The user picked a Save target: the stream is opened, then the permission path leads to
        // exportCsv(234), which now finds outputStream set and writes.
        if (requestCode == 234) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    outputStream = ctx.getContentResolver().openOutputStream(intent.getData());
                    requestStoragePermission(234);

                } catch (Exception e) {
                    e.printStackTrace();
                    BarcodeUtils.showToast(ctx, getString(R.string.error_unknown));
                }
            }
        }

        //IMPORT
        if (requestCode == 345) {
            // The user picked an import file: with inputStream set, importCsv parses it instead of
            // opening the picker again. A cancelled pick leaves the stream null.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    inputStream = ctx.getContentResolver().openInputStream(intent.getData());
                    importCsv();

                } catch (Exception e) {
                    e.printStackTrace();
                    BarcodeUtils.showToast(ctx, getString(R.string.error_unknown));
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int toolbarItemId = item.getItemId();

        // The home item closes the screen like the toolbar navigation button.
        if (toolbarItemId == android.R.id.home) {
            finish();
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On the first write-storage entry a grant re-enters requestStoragePermission, which now
        // finds it granted and runs the export, then returns; a denial shows a toast and the loop
        // continues.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == 234 || requestCode == 237) {
                        requestStoragePermission(requestCode);
                    }
                    return;

                } else {
                    BarcodeUtils.showToast(ctx, getString(R.string.permission_not_granted));
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilds the list only if the store changed while this screen was not in front.
        refreshIfChanged();
    }

    /**
     * Replaces all nine lists in place with the active store's data and reverses them together; it
     * assumes each store getter returns the same number of entries in the same order, or rows
     * mismatch.
     */
    private void loadStoreData() {
        // when refreshing - clear old arrays
        idArrayList.clear();
        typeArrayList.clear();
        resultArrayList.clear();
        titleArrayList.clear();
        dateArrayList.clear();
        colorArrayList.clear();
        isStoreImageArrayList.clear();
        favoriteArrayList.clear();
        imageDataArrayList.clear();

        // fills the arrays with data from the current store
        idArrayList.addAll(activeHistoryStore.getIds());
        typeArrayList.addAll(activeHistoryStore.getTypes());
        resultArrayList.addAll(activeHistoryStore.getResults());
        titleArrayList.addAll(activeHistoryStore.getTitles());
        dateArrayList.addAll(activeHistoryStore.getDates());
        colorArrayList.addAll(activeHistoryStore.getColors());
        isStoreImageArrayList.addAll(activeHistoryStore.getStoreImages());
        favoriteArrayList.addAll(activeHistoryStore.getFavorites());
        imageDataArrayList.addAll(activeHistoryStore.getImageData());

        // list reversal
        // Collections - utility class from java.util.
        // reverse() - a static method that reverses the passed list in place,
        // i.e. swaps the first element with the last, the second with the second to last, and so on
        Collections.reverse(idArrayList);
        Collections.reverse(typeArrayList);
        Collections.reverse(resultArrayList);
        Collections.reverse(titleArrayList);
        Collections.reverse(dateArrayList);
        Collections.reverse(colorArrayList);
        Collections.reverse(isStoreImageArrayList);
        Collections.reverse(favoriteArrayList);
        Collections.reverse(imageDataArrayList);

        Log.d("1ARRRR0", String.valueOf(idArrayList.size()));
        Log.d("1ARRRRT", String.valueOf(typeArrayList.size()));
        Log.d("1ARRRR1", String.valueOf(resultArrayList.size()));
        Log.d("1ARRRR2", String.valueOf(titleArrayList.size()));
        Log.d("1ARRRR3", String.valueOf(dateArrayList.size()));
        Log.d("1ARRRR4", String.valueOf(colorArrayList.toString()));
        Log.d("1ARRRR5", String.valueOf(isStoreImageArrayList.size()));
        Log.d("1ARRRR6", String.valueOf(favoriteArrayList.size()));
        Log.d("1ARRRR7", String.valueOf(imageDataArrayList.size()));
    }

}
