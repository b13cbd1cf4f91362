/*
 * Shows the saved favorite scans as a list, with per-item unfavoriting, a delete-all action and
 * tap-through to a result screen after an interstitial ad. onCreate runs four steps in a fixed
 * order: store and context setup, layout and views, list creation and loading, then listeners.
 * Each step uses fields that the previous one set. Each entry is held as nine parallel lists
 * indexed alike, filled in place from the favorites store and reversed together. A deletion
 * updates the favorites store and clears the favorite flag in the scanned and created histories,
 * then trims the lists and refreshes the empty-state view.
 */
package com.syderix.qrcode.scanner.reader.free.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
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

import java.util.ArrayList;
import java.util.Collections;

public class FavoritesActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private TextView emptyView;
    private ImageView deleteAllButton;
    private ImageView exportButton;
    private ImageView blackForeground;
    private int selectedPosition = 0;
    private int pendingPosition = 0;

    private HistoryAdapter adapter;
    /**
     * Uses the favorites history type; it is the source the lists are loaded from and the store
     * that deletions write to.
     */
    private HistoryList favoritesStore;
    private Context context;
    private Activity activity;
    /**
     * Index i in each of the nine lists below describes the same entry. Every add, remove, clear
     * and reverse must therefore be applied to all of them together, or an entry would mix fields
     * from different scans.
     */
    private ArrayList<String> idList;
    private ArrayList<String> typeList;
    private ArrayList<String> resultList;
    private ArrayList<String> titleList;
    private ArrayList<String> dateList;
    private ArrayList<String> colorList;
    private ArrayList<String> storeImageList;
    private ArrayList<String> favoriteList;
    private ArrayList<String> imageDataList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first: it sets context, activity and favoritesStore, which initViews and
        // setupList use for theme checks, the adapter and loading.
        initHistory();
        initViews();
        // Needs recyclerView from initViews, and must run before setupListeners, which attaches to
        // the adapter created here.
        setupList();
        setupListeners();
    }


    private void loadFavorites() {
        // Clearing before adding makes a reload replace the contents instead of appending
        // duplicates, while keeping the same list objects.
        clearAllLists();

        // Relies on each getter returning its values in the same entry order; the lists are
        // aligned only if they do.
        idList.addAll(favoritesStore.getIds());
        typeList.addAll(favoritesStore.getTypes());
        resultList.addAll(favoritesStore.getResults());
        titleList.addAll(favoritesStore.getTitles());
        dateList.addAll(favoritesStore.getDates());
        colorList.addAll(favoritesStore.getColors());
        storeImageList.addAll(favoritesStore.getStoreImages());
        favoriteList.addAll(favoritesStore.getFavorites());
        imageDataList.addAll(favoritesStore.getImageData());

        // Newest entries first
        reverseAllLists();

        // Logs each list's size; unequal counts here mean the parallel lists are out of step.
        Log.d("1ARRRR0f", String.valueOf(idList.size()));
        Log.d("1ARRRRTf", String.valueOf(typeList.size()));
        Log.d("1ARRRR1f", String.valueOf(resultList.size()));
        Log.d("1ARRRR2f", String.valueOf(titleList.size()));
        Log.d("1ARRRR3f", String.valueOf(dateList.size()));
        Log.d("1ARRRR4f", String.valueOf(colorList.size()));
        Log.d("1ARRRR5f", String.valueOf(storeImageList.size()));
        Log.d("1ARRRR6f", String.valueOf(favoriteList.size()));
        Log.d("1ARRRR7f", String.valueOf(imageDataList.size()));
    }

    private void clearAllLists() {
        idList.clear();
        typeList.clear();
        resultList.clear();
        titleList.clear();
        dateList.clear();
        colorList.clear();
        storeImageList.clear();
        favoriteList.clear();
        imageDataList.clear();
    }

    /**
     * Every list is reversed, so pairs stay aligned: ids [a, b, c] with types [x, y, z] become [c,
     * b, a] and [z, y, x], and index 0 still pairs c with z.
     */
    private void reverseAllLists() {
        Collections.reverse(idList);
        Collections.reverse(typeList);
        Collections.reverse(resultList);
        Collections.reverse(titleList);
        Collections.reverse(dateList);
        Collections.reverse(colorList);
        Collections.reverse(storeImageList);
        Collections.reverse(favoriteList);
        Collections.reverse(imageDataList);
    }

    private void setupList() {
        idList = new ArrayList<>();
        typeList = new ArrayList<>();
        resultList = new ArrayList<>();
        titleList = new ArrayList<>();
        dateList = new ArrayList<>();
        colorList = new ArrayList<>();
        storeImageList = new ArrayList<>();
        favoriteList = new ArrayList<>();
        imageDataList = new ArrayList<>();

        // The adapter is given the list objects before they hold data. After this point the lists
        // are only cleared, filled and trimmed in place and never reassigned, so these references
        // stay the ones that change.
        adapter = new HistoryAdapter(context,activity,typeList,resultList,titleList,dateList,favoriteList,false);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        // Loading comes after the adapter exists because updateEmptyState calls
        // notifyDataSetChanged on it.
        loadFavorites();
        updateEmptyState();
    }

    Toolbar toolbar;

    private void setupListeners() {
        adapter.setListener(new HistoryAdapter.OnHistoryActionListener() {
            @Override public void onEdit(String text, int position) {}

            @Override
            public void onDelete(int position) {}

            @Override
            public void onFavoriteChanged(int position, boolean isFavorite) {
                // On this screen, any favorite toggle asks to delete the entry, whatever
                // isFavorite says. Only a confirm changes the stores and lists; a cancel leaves
                // them as they were.
                DialogUtils.showDialog(activity, null,
                        getString(R.string.delete_message_favorite),
                        getString(R.string.yes),
                        getString(R.string.no), true,
                        new DialogUtils.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                deleteFavorite(position);
                            }
                        });
            }

            @Override public void onLongPress(int position) {}

            @Override
            public void onItemClick(int position) {
                // Values are read at click time and captured, so the callback opens the entry that
                // was tapped even though it runs later, after the ad.
                String id = idList.get(position);
                String text = resultList.get(position);
                String imageData = imageDataList.get(position);
                String isStore = storeImageList.get(position);
                String colorCodes = colorList.get(position);
                String format = typeList.get(position);

                // The result screen opens only from onAdClosed, so navigation waits on AdManager
                // calling it back.
                AdManager.getInstance().showInterstitialThen(activity, new AdManager.AdClosedCallback() {
                    @Override
                    public void onAdClosed() {
                        ResultNavigator.getInstance().openResult(
                                activity, id, format, text, imageData, isStore, colorCodes);
                    }
                });
            }} );

        // Delete-all also goes through a yes/no dialog; nothing is cleared unless the user
        // confirms.
        deleteAllButton.setOnClickListener(v -> DialogUtils.showDialog(activity, null,
                getString(R.string.delete_message_all_favorite),
                getString(R.string.yes),
                getString(R.string.no), true,
                new DialogUtils.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        deleteAllFavorites();
                    }
                }));
        // The toolbar navigation icon just finishes the activity, the same as the home menu item
        // handled below.
        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }

    private void deleteFavorite(int position) {
        String id = idList.get(position);
        // The favorites record is removed by id, not by position, so the reversed display order
        // has no effect on which record goes.
        favoritesStore.removeById(id);
        // Unmark the entry in the scanned and created histories as well
        new HistoryList(context, HistoryList.HistoryType.SCANNED_HISTORY).setFavorite(id, "false");
        new HistoryList(context, HistoryList.HistoryType.CREATED_HISTORY).setFavorite(id, "false");

        // The lists are trimmed only after the stores are updated, so the idList lookup above still
        // sees this entry.
        removeAllFavoritesAt(position);
        // Refreshes the views after the removal; deleting the last entry switches to the empty
        // view and hides the delete-all button.
        updateEmptyState();
    }

    private void deleteAllFavorites() {
        // Both history stores are opened before anything is cleared; as in deleteFavorite, the
        // flag is passed as the string "false".
        HistoryList scannedStore = new HistoryList(context, HistoryList.HistoryType.SCANNED_HISTORY);
        HistoryList createdStore = new HistoryList(context, HistoryList.HistoryType.CREATED_HISTORY);

        favoritesStore.clear();
        // Uses idList to unmark every entry, so this has to run before clearAllLists empties it.
        scannedStore.setFavorites(idList, "false");
        createdStore.setFavorites(idList, "false");

        clearAllLists();
        updateEmptyState();
    }

    /**
     * Removes the same index from every list. remove(int) shifts later entries down, so deleting
     * position 1 from three entries moves the old third entry to index 1 in all nine lists at
     * once.
     */
    private void removeAllFavoritesAt(int position) {
        idList.remove(position);
        typeList.remove(position);
        resultList.remove(position);
        titleList.remove(position);
        dateList.remove(position);
        colorList.remove(position);
        storeImageList.remove(position);
        favoriteList.remove(position);
        imageDataList.remove(position);
    }

    private void initHistory() {
        // activity is the screen itself, used for dialogs, ads and navigation; context is the
        // application context, used for stores, theme checks and the adapter.
        activity=FavoritesActivity.this;
        context = getApplicationContext();
        favoritesStore = new HistoryList(context, HistoryList.HistoryType.FAVORITES_HISTORY);
    }

    private void initViews() {
        if (BarcodeUtils.isDarkMode(context)) {
            // setTheme has to come before setContentView, or the inflated layout keeps the default
            // theme.
            setTheme(R.style.DarkTheme);
        }

        setContentView(R.layout.activity_favorites);
        toolbar = findViewById(R.id.toolbar_favorite);
        recyclerView = findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.noResultView);
        deleteAllButton = findViewById(R.id.deleteAll_favorite_btn);
        exportButton = findViewById(R.id.export_favorite_btn);
        blackForeground = findViewById(R.id.blackForeground);
        // The export button stays hidden here and in both branches of updateEmptyState.
        exportButton.setVisibility(View.GONE);

        // Runs after toolbar is found, since applyThemeColor colors it.
        applyThemeColor();


        AdManager.getInstance().loadInterstitial(this);
        FrameLayout adContainer = findViewById(R.id.adViewFavorites);
        AdManager.getInstance().loadBanner(adContainer, this);
    }

    private void onBackClicked(View view) {
        finish();
    }

    @SuppressLint("RestrictedApi")
    private void updateEmptyState() {
        // Emptiness is judged by resultList alone, which relies on all lists having the same length.
        if (resultList.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            deleteAllButton.setVisibility(View.GONE);
            exportButton.setVisibility(View.GONE);
            blackForeground.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            deleteAllButton.setVisibility(View.VISIBLE);
            exportButton.setVisibility(View.GONE);
            // With entries present the selection index resets to 0; blackForeground is changed
            // only in the empty branch.
            selectedPosition = 0;

        }
        // Called in both branches, so the list redraws after loads, single deletions and
        // delete-all alike.
        adapter.notifyDataSetChanged();

    }

    private void applyThemeColor() {
        if (!BarcodeUtils.isDarkMode(context)) {
            // Uses the color saved under "theme_color", falling back to colorAccent when none is
            // stored; in dark mode the theme colors are left alone.
            int color = HistoryStore.getInstance(context)
                    .getInt("theme_color", getResources().getColor(R.color.colorAccent));

            // setStatusBarColor exists only from Lollipop on, so on older devices only the toolbar
            // is tinted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(color);
            }
            toolbar.setBackgroundColor(color);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up/home action; it closes the screen, and other items go to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }
}
