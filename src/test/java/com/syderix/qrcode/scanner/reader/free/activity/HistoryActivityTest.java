/*
 * Tests HistoryActivity under Robolectric against the real HistoryList store. Each test seeds the
 * scanned, created or favourites lists directly and launches the activity. It then acts through
 * views, popups, dialogs and result intents, and checks both the rows on screen and what the store
 * holds afterwards. Helpers share one pattern: click, then idle the main looper so posted work
 * runs before any assertion. Export and import are finished by answering the started picker
 * intents with URIs registered on the shadow content resolver.
 */
package com.syderix.qrcode.scanner.reader.free.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.syderix.qrcode.scanner.reader.free.FileProviderRoots;
import com.syderix.qrcode.scanner.reader.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.history.HistoryList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric gives each test a fresh application, so every list starts empty unless the test
 * seeds it before or after launch.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    /**
     * Every HistoryList built with one of these three types reads and writes only that list.
     */
    private static final HistoryList.HistoryType SCANNED = HistoryList.HistoryType.SCANNED_HISTORY;
    private static final HistoryList.HistoryType CREATED = HistoryList.HistoryType.CREATED_HISTORY;
    private static final HistoryList.HistoryType FAVORITES = HistoryList.HistoryType.FAVORITES_HISTORY;

    /**
     * Helpers, HistoryList instances and shadows all resolve against this application, so a list
     * built here sees what the activity stored.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A new instance is built on each call, and tests call this again after each action instead of
     * reusing one.
     */
    private HistoryList list(HistoryList.HistoryType type) {
        return new HistoryList(app, type);
    }

    /** Stores an entry the way MainActivity.saveToHistory and GenerateActivity do. */
    private void seed(HistoryList.HistoryType type, String id, String format, String text, String title, String date, String color) {
        // The fixed tail comes back as the isStoreImage_ extra "true", an unset favourite flag and
        // the imageFile_ extra "empty", as the tests below check.
        list(type).addOrUpdate(id, format, text, title, date, color, "true", "false", "empty");
    }

    /**
     * Kept so lifecycle tests can pause, stop, restart and resume the same activity after launch.
     */
    private ActivityController<HistoryActivity> controller;

    private HistoryActivity launch() {
        // setup() creates, starts, resumes and shows the activity; idling then runs what it posted
        // while loading, so the first list is bound before any read.
        controller = Robolectric.buildActivity(HistoryActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    private RecyclerView recycler(Activity activity) {
        RecyclerView rv = activity.findViewById(R.id.recycler_view);
        // Rows exist only after a measure and layout pass; a fixed 480 by 2000 size lays out every
        // row these tests use, at most three.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        return rv;
    }

    private View row(Activity activity, int index) {
        // The index must be a bound position; for any other index the holder is null and this
        // throws NullPointerException.
        return recycler(activity).findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * Each entry reads "label | date" exactly as drawn, so tests compare what the user sees rather
     * than the stored fields.
     */
    private List<String> shown(Activity activity) {
        RecyclerView rv = recycler(activity);
        List<String> texts = new ArrayList<>();
        // A hidden recycler counts as no rows, even if its adapter still holds items, which lets
        // empty-state tests compare against an empty list.
        if (rv.getVisibility() != View.VISIBLE) return texts;
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View item = rv.findViewHolderForAdapterPosition(i).itemView;
            // The result view shows the title when one is set, so a titled row reads "My item" and
            // not its barcode text.
            texts.add(((TextView) item.findViewById(R.id.result)).getText() + " | "
                    + ((TextView) item.findViewById(R.id.date)).getText());
        }
        return texts;
    }

    @Test
    public void listsNewestFirstAndSwitchesTabs() {
        seed(SCANNED, "s1", "QR CODE", "hello world", "empty", "01.02.2024 10:00", "-16777216");
        seed(SCANNED, "s2", "EAN 13", "barcode:4006381333931", "My item", "03.02.2024 11:00", "-16777216");
        HistoryActivity activity = launch();

        // The store keeps seed order but the list shows it reversed: s2, seeded second, is row 0
        // and shows its title in place of its text.
        assertEquals(Arrays.asList("My item | 03.02.2024 11:00", "hello world | 01.02.2024 10:00"), shown(activity));
        // The icon follows the entry: the EAN 13 row with barcode: text gets the barcode icon, the
        // plain greeting the plain-text icon.
        assertEquals(R.drawable.ic_barcode, icon(activity, 0));
        assertEquals(R.drawable.ic_plain_text, icon(activity, 1));

        activity.findViewById(R.id.created_res_btn).performClick();
        // With an empty created list, the no-result view shows and delete-all is hidden, so there
        // is nothing to clear.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noResultView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.deleteAll_btn).getVisibility());

        // Seeded after launch; switching to scanned and back makes the created tab read the store
        // again, so the entry appears with the web icon.
        seed(CREATED, "c1", "QR CODE", "https://example.org", "empty", "04.02.2024 12:00", "-16777216");
        activity.findViewById(R.id.scanned_res_btn).performClick();
        activity.findViewById(R.id.created_res_btn).performClick();
        assertEquals(Arrays.asList("https://example.org | 04.02.2024 12:00"), shown(activity));
        assertEquals(R.drawable.ic_web, icon(activity, 0));
    }

    private int icon(HistoryActivity activity, int index) {
        ImageView icon = row(activity, index).findViewById(R.id.actionIcon);
        // getCreatedFromResId returns the resource the drawable was loaded from, so icons compare
        // as resource ids.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private void popup(HistoryActivity activity, int index, int button) {
        row(activity, index).findViewById(R.id.chooseButton).performClick();
        // The row's choose button opens a PopupWindow; the shadow application records the last one
        // shown, which holds the star, edit and delete buttons.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(button).performClick();
        // Idling lets the action's store writes and list reload finish before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    /** Answers the latest DialogUtils confirmation. */
    private void answer(boolean yes) {
        // Confirmations are platform AlertDialogs, while the rename and export dialogs are
        // AppCompat ones; the wrong cast would throw ClassCastException.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void search(HistoryActivity activity, String query, boolean submit) {
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery(query, submit);
        // With submit true, the query is submitted as well as typed; either way, idling lets the
        // filter apply before rows are read.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void tappingARowOpensThatEntryInTheResultScreen() {
        seed(SCANNED, "s1", "QR CODE", "hello world", "empty", "01.02.2024 10:00", "-16777216");
        seed(SCANNED, "s2", "CODE 128", "barcode:ABC-1", "empty", "02.02.2024 10:00", "-65536;-16776961");
        HistoryActivity activity = launch();

        // Row 0 is s2, the later seed, so the expected extras flip with i; the two-part colour
        // string is passed through unchanged.
        for (int i = 0; i < 2; i++) {
            row(activity, i).performClick();
            shadowOf(getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(ResultActivity.class.getName(), started.getComponent().getClassName());
            String[] expected = i == 0
                    ? new String[]{"s2", "CODE 128", "barcode:ABC-1", "-65536;-16776961"}
                    : new String[]{"s1", "QR CODE", "hello world", "-16777216"};
            assertEquals(Arrays.asList(expected), Arrays.asList(started.getStringExtra("currentID_"),
                    started.getStringExtra("currentType_"), started.getStringExtra("resultStr_"),
                    started.getStringExtra("currentColor_")));
            // Image extras come straight from the seeded tail values.
            assertEquals("empty", started.getStringExtra("imageFile_"));
            assertEquals("true", started.getStringExtra("isStoreImage_"));
        }

        // A long press is not also taken as a tap when the finger lifts.
        View item = row(activity, 0);
        // A down event, then idling past twice the long-press timeout so the long press fires,
        // then an up at the same point, models a finger held still.
        long down = SystemClock.uptimeMillis();
        item.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2L * ViewConfiguration.getLongPressTimeout()));
        item.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(getMainLooper()).idle();
        // No ResultActivity start is recorded, so the lift after a long press does not count as a
        // tap.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void searchMatchesTitleLabelOrDateAndABlankQueryRestoresTheList() {
        seed(SCANNED, "s1", "QR CODE", "hello world", "empty", "01.02.2024 10:00", "-16777216");
        // s2 is found by its title "Office" and s3 by its title only; s1, untitled, is found by
        // its text.
        seed(SCANNED, "s2", "QR CODE", "tel:+123456", "Office", "02.03.2024 10:00", "-16777216");
        seed(SCANNED, "s3", "QR CODE", "secret text", "Shopping", "05.03.2024 09:30", "-16777216");
        HistoryActivity activity = launch();

        // An upper-case query finds the mixed-case title, so matching ignores case.
        search(activity, "OFFICE", true);
        assertEquals(Arrays.asList("Office | 02.03.2024 10:00"), shown(activity));
        search(activity, "world", true);
        assertEquals(Arrays.asList("hello world | 01.02.2024 10:00"), shown(activity));
        // The date fragment matches both s2 and s3, which share a month.
        search(activity, ".03.2024", true);
        assertEquals(2, shown(activity).size());
        // A titled entry is not found by its hidden content.
        search(activity, "secret", true);
        // With no match, the no-result view shows while the search bar stays visible, so the query
        // can still be changed.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noResultView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchLayout).getVisibility());

        // An unsubmitted blank query brings back all three rows and leaves the search bar open.
        search(activity, "", false);
        assertEquals(3, shown(activity).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchLayout).getVisibility());
    }

    private void favourite(String id, String format, String text, String title, String date) {
        // This gives the same state the popup star leaves: the flag in the scanned list and a
        // copy, flagged "true", in favourites.
        list(SCANNED).setFavorite(id, "true");
        list(FAVORITES).addItem(id, format, text, title, date, "-16777216", "true", "true", "empty");
    }

    private void rename(HistoryActivity activity, int index, String title) {
        popup(activity, index, R.id.editButton);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // AppCompat dialogs hold a view set with setView inside their custom frame; the EditText
        // is its first child.
        ViewGroup custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(title);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void renameStoresTheTitleAlsoInFavouritesAndABlankTitleAsASpace() {
        seed(SCANNED, "s1", "QR CODE", "hello world", "empty", "01.02.2024 10:00", "-16777216");
        seed(SCANNED, "s2", "QR CODE", "https://example.org", "empty", "02.02.2024 10:00", "-16777216");
        favourite("s2", "QR CODE", "https://example.org", "empty", "02.02.2024 10:00");
        HistoryActivity activity = launch();

        // Row 0 is s2 and row 1 is s1, so in store order the titles read Greeting then Example
        // site.
        rename(activity, 0, "Example site");
        rename(activity, 1, "Greeting");
        assertEquals(Arrays.asList("Greeting", "Example site"), list(SCANNED).getTitles());
        // Only s2 is a favourite, so only its copy gets the new title; s1 leaves favourites
        // untouched.
        assertEquals(Arrays.asList("Example site"), list(FAVORITES).getTitles());
        assertEquals("Example site | 02.02.2024 10:00", shown(activity).get(0));

        // Clearing the title stores a single space rather than an empty string, seen at store
        // index 0, which is s1.
        rename(activity, 1, "");
        assertEquals(" ", list(SCANNED).getTitles().get(0));
    }

    @Test
    public void popupStarFavouritesAndUnfavourites() {
        seed(SCANNED, "s1", "QR CODE", "hello world", "empty", "01.02.2024 10:00", "-16777216");
        seed(SCANNED, "s2", "EAN 8", "barcode:96385074", "Gum", "02.02.2024 10:00", "-16777216");
        HistoryActivity activity = launch();

        // Row 1 (s1) is starred before row 0 (s2), so favourites holds them in starring order,
        // while the scanned flags stay in store order.
        popup(activity, 1, R.id.starButton);
        popup(activity, 0, R.id.starButton);
        assertEquals(Arrays.asList("true", "true"), list(SCANNED).getFavorites());
        assertEquals(Arrays.asList("s1", "s2"), list(FAVORITES).getIds());
        assertEquals(Arrays.asList("hello world", "barcode:96385074"), list(FAVORITES).getResults());
        // The favourites copy keeps each title as it was, including the "empty" marker for s1.
        assertEquals(Arrays.asList("empty", "Gum"), list(FAVORITES).getTitles());

        // Starring an existing favourite clears its flag and removes its copy, leaving s2 alone in
        // favourites.
        popup(activity, 1, R.id.starButton);
        assertEquals(Arrays.asList("false", "true"), list(SCANNED).getFavorites());
        assertEquals(Arrays.asList("s2"), list(FAVORITES).getIds());

        // A tap while the list is reloaded, before its rows are laid out again, changes nothing.
        row(activity, 0).findViewById(R.id.chooseButton).performClick();
        // The adapter is told its data changed between the popup opening and the star click, with
        // no layout between them; the click then leaves every flag unchanged.
        recycler(activity).getAdapter().notifyDataSetChanged();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.starButton).performClick();
        assertEquals(Arrays.asList("false", "true"), list(SCANNED).getFavorites());
    }

    @Test
    public void deleteOneEntryAfterConfirming() {
        seed(SCANNED, "s1", "QR CODE", "hello world", "empty", "01.02.2024 10:00", "-16777216");
        seed(SCANNED, "s2", "QR CODE", "https://example.org", "empty", "02.02.2024 10:00", "-16777216");
        favourite("s2", "QR CODE", "https://example.org", "empty", "02.02.2024 10:00");
        HistoryActivity activity = launch();

        popup(activity, 0, R.id.deleteButton);
        // Answering no keeps both entries.
        answer(false);
        assertEquals(2, list(SCANNED).getIds().size());

        popup(activity, 0, R.id.deleteButton);
        answer(true);
        assertEquals(Arrays.asList("s1"), list(SCANNED).getIds());
        // Deleting s2, row 0, also removes its favourites copy.
        assertTrue(list(FAVORITES).getIds().isEmpty());
        assertEquals(Arrays.asList("hello world | 01.02.2024 10:00"), shown(activity));

        popup(activity, 0, R.id.deleteButton);
        answer(true);
        assertTrue(list(SCANNED).getIds().isEmpty());
        // Removing the last entry leaves the no-result view showing.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noResultView).getVisibility());
    }

    @Test
    public void deleteAllClearsOnlyTheActiveListAfterConfirming() {
        seed(SCANNED, "s1", "QR CODE", "hello world", "empty", "01.02.2024 10:00", "-16777216");
        seed(CREATED, "c1", "QR CODE", "made here", "empty", "02.02.2024 10:00", "-16777216");
        seed(CREATED, "c2", "QR CODE", "made too", "empty", "03.02.2024 10:00", "-16777216");
        favourite("s1", "QR CODE", "hello world", "empty", "01.02.2024 10:00");
        // c2 is favourited by hand the way favourite() does it for scanned entries, so both lists
        // have a starred entry.
        list(CREATED).setFavorite("c2", "true");
        list(FAVORITES).addItem("c2", "QR CODE", "made too", "empty", "03.02.2024 10:00", "-16777216", "true", "true", "empty");
        HistoryActivity activity = launch();
        activity.findViewById(R.id.created_res_btn).performClick();

        activity.findViewById(R.id.deleteAll_btn).performClick();
        // Cancelling delete-all keeps both created entries.
        answer(false);
        assertEquals(2, list(CREATED).getIds().size());

        activity.findViewById(R.id.deleteAll_btn).performClick();
        answer(true);
        assertTrue(list(CREATED).getIds().isEmpty());
        assertTrue(list(CREATED).getResults().isEmpty());
        // Only the created list is emptied; s1 stays in scanned, and favourites loses c2's copy
        // but keeps s1's.
        assertEquals(Arrays.asList("s1"), list(SCANNED).getIds());
        assertEquals(Arrays.asList("s1"), list(FAVORITES).getIds());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noResultView).getVisibility());
    }

    private void exportItem(HistoryActivity activity, int item) {
        activity.findViewById(R.id.export_btn).performClick();
        // Export opens an AppCompat list dialog; item 0 saves to a document and item 1 shares, as
        // the tests below use them.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(item), item, item);
        shadowOf(getMainLooper()).idle();
    }

    /** Saves the CSV through the document picker, answered with a stream this test serves. */
    private String saveCsv(HistoryActivity activity, String expectedName) {
        // Storage permission must already be granted, or the first started request is the
        // permission request and not the document picker.
        exportItem(activity, 0);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(234, request.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals("text/csv", request.intent.getType());
        assertEquals(expectedName, request.intent.getStringExtra(Intent.EXTRA_TITLE));
        // The URI is only a key: the shadow resolver gives the activity this in-memory stream for
        // it, so the written text can be read back.
        Uri uri = Uri.parse("content://documents/" + expectedName);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(uri, out);
        // Answering RESULT_OK with the URI as data makes the activity write the CSV; idling lets
        // the write and its toast finish.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(getMainLooper()).idle();
        return out.toString();
    }

    /** Imports the text as the file the user picks. */
    private void importCsv(HistoryActivity activity, String csv) {
        activity.findViewById(R.id.import_btn).performClick();
        // Import first asks for confirmation; answering yes leads to the picker.
        answer(true);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(345, request.requestCode);
        Intent picker = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("text/*", picker.getType());
        // Building the URI from the text's hash gives each distinct CSV its own key on the shadow
        // resolver.
        Uri uri = Uri.parse("content://documents/import" + csv.hashCode() + ".csv");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(csv.getBytes()));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void exportSavesTheShownRowsToTheChosenDocumentOnceStorageIsGranted() {
        seed(SCANNED, "s1", "QR CODE", "say \"hi\"", "empty", "01.02.2024 10:00", "-16777216");
        seed(SCANNED, "s2", "EAN 13", "barcode:4006381333931", "Pens, blue", "02.02.2024 10:00", "-65536;-16776961");
        seed(CREATED, "c1", "QR CODE", "made here", "empty", "03.02.2024 10:00", "-16777216");
        HistoryActivity activity = launch();

        exportItem(activity, 0);
        // Without the storage permission, choosing save asks for it first.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The permission request is made with request code 234 and is removed from the queue here,
        // so the picker taken below is the only one left.
        assertEquals(234, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Denial ends the export with a toast and no picker.
        activity.onRequestPermissionsResult(234, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission not granted", ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only once the permission is granted does the same callback open the document picker.
        activity.onRequestPermissionsResult(234, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        // Cancelling the picker writes nothing.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // Clears toasts so the "Done" asserted below can only come from the following save.
        ShadowToast.reset();

        // Fields are quoted, inner double quotes become single quotes (say "hi" turns into say
        // 'hi'), and a comma stays inside its quotes. Rows follow store order, s1 before s2, and
        // there is no trailing newline.
        assertEquals("id,date,title,result,type,color\n"
                + "\"s1\",\"01.02.2024 10:00\",\"empty\",\"say 'hi'\",\"QR CODE\",\"-16777216\"\n"
                + "\"s2\",\"02.02.2024 10:00\",\"Pens, blue\",\"barcode:4006381333931\",\"EAN 13\",\"-65536;-16776961\"",
                saveCsv(activity, "scanned_history.csv"));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());

        search(activity, "pens", true);
        // With the "pens" search active, the saved file ends with the matching s2 row.
        assertTrue(saveCsv(activity, "scanned_history.csv").endsWith("\n\"s2\",\"02.02.2024 10:00\",\"Pens, blue\","
                + "\"barcode:4006381333931\",\"EAN 13\",\"-65536;-16776961\""));
        activity.findViewById(R.id.created_res_btn).performClick();
        // On the created tab, the file is named created_history.csv and holds only c1.
        assertEquals("id,date,title,result,type,color\n\"c1\",\"03.02.2024 10:00\",\"empty\",\"made here\",\"QR CODE\",\"-16777216\"",
                saveCsv(activity, "created_history.csv"));
    }

    @Test
    public void shareSendsTheCsvThroughTheFileProvider() throws Exception {
        FileProviderRoots.forget();
        seed(SCANNED, "s1", "QR CODE", "hello world", "empty", "01.02.2024 10:00", "-16777216");
        seed(CREATED, "c1", "QR CODE", "made here", "Mine", "03.02.2024 10:00", "-16777216");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HistoryActivity activity = launch();

        String[] names = {"scanned_history.csv", "created_history.csv"};
        String[] rows = {"\"s1\",\"01.02.2024 10:00\",\"empty\",\"hello world\",\"QR CODE\",\"-16777216\"",
                "\"c1\",\"03.02.2024 10:00\",\"Mine\",\"made here\",\"QR CODE\",\"-16777216\""};
        // The first pass shares the scanned list; the click at the end of the loop switches to
        // created for the second pass.
        for (int i = 0; i < 2; i++) {
            exportItem(activity, 1);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/csv", send.getType());
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content", uri.getScheme());
            // The stream URI uses the package name plus ".fileprovider" as authority and ends with
            // the tab's file name.
            assertEquals(app.getPackageName() + ".fileprovider", uri.getAuthority());
            assertTrue(uri.getPath().endsWith(names[i]));
            // The shared file is written under the cache's images folder, so its content can be
            // read straight from disk.
            String text = new String(Files.readAllBytes(
                    new File(new File(app.getCacheDir(), "images"), names[i]).toPath()));
            assertEquals("id,date,title,result,type,color\n" + rows[i], text);
            activity.findViewById(R.id.created_res_btn).performClick();
        }
    }

    @Test
    public void importTakesColumnsInAnyOrderAndNeedsOnlyResult() {
        HistoryActivity activity = launch();

        // Columns come in a different order from the export header, with no id, date or colour
        // column.
        importCsv(activity, "type,result,title\n\"EAN 8\",\"barcode:96385074\",\"Gum\"\n\"QR CODE\",\"WIFI:S:home;T:WPA;P:pw;;\",\"Home\"\n");
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        HistoryList scanned = list(SCANNED);
        assertEquals(Arrays.asList("barcode:96385074", "WIFI:S:home;T:WPA;P:pw;;"), scanned.getResults());
        assertEquals(Arrays.asList("EAN 8", "QR CODE"), scanned.getTypes());
        assertEquals(Arrays.asList("Gum", "Home"), scanned.getTitles());
        // Without a colour column, each row takes the same fixed default colour.
        assertEquals(Arrays.asList("-16777216", "-16777216"), scanned.getColors());
        // As with seeds, imported rows keep file order in the store and are shown reversed.
        assertEquals(Arrays.asList("Home", "Gum"), titlesShown(activity));

        activity.findViewById(R.id.created_res_btn).performClick();
        // The import goes into the list whose tab is active, here created, and only the result
        // column is given.
        importCsv(activity, "result\n\"first\"\n\"second\"");
        HistoryList created = list(CREATED);
        assertEquals(Arrays.asList("first", "second"), created.getResults());
        // Missing fields are filled with defaults: type "QR CODE", title "empty", store-image
        // "true" and favourite "false".
        assertEquals(Arrays.asList("QR CODE", "QR CODE"), created.getTypes());
        assertEquals(Arrays.asList("empty", "empty"), created.getTitles());
        assertEquals(Arrays.asList("true", "true"), created.getStoreImages());
        assertEquals(Arrays.asList("false", "false"), created.getFavorites());
        // A generated date follows the two-digit day and month, four-digit year and hour:minute
        // pattern used in seeds, and a generated id is 36 characters long.
        assertTrue(created.getDates().get(0).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
        assertEquals(36, created.getIds().get(0).length());

        ShadowToast.reset();
        importCsv(activity, "id,title\n\"x1\",\"No result here\"");
        // A file without a result column fails with a toast and adds nothing, so the created list
        // keeps its two rows.
        assertEquals("Unknown error", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list(CREATED).getIds().size());
    }

    private List<String> titlesShown(HistoryActivity activity) {
        List<String> titles = new ArrayList<>();
        // Cuts off the " | date" suffix, leaving the title or text shown for each row.
        for (String row : shown(activity)) titles.add(row.substring(0, row.indexOf(" | ")));
        return titles;
    }

    @Test
    public void anExportedCsvImportsBackIntoAnEmptyHistoryWithTheSameRows() {
        // Values hold newlines, commas in titles and query-string characters, so the round trip
        // checks quoting on all of them.
        seed(SCANNED, "s1", "QR CODE", "BEGIN:VCARD\nVERSION:3.0\nN:Doe;John\nTEL:+123\nEND:VCARD", "John, work", "01.02.2024 10:00", "-16777216");
        seed(SCANNED, "s2", "EAN 13", "isbn:9780306406157", "empty", "02.02.2024 11:00", "-65536;-16776961");
        seed(SCANNED, "s3", "QR CODE", "https://example.org/?a=1&b=2", "Site", "03.02.2024 12:00", "-16711936");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HistoryActivity activity = launch();
        // Read before the delete, as the reference the re-imported list is compared with.
        HistoryList before = list(SCANNED);

        String csv = saveCsv(activity, "scanned_history.csv");
        activity.findViewById(R.id.deleteAll_btn).performClick();
        answer(true);
        assertTrue(list(SCANNED).getIds().isEmpty());
        importCsv(activity, csv);

        HistoryList after = list(SCANNED);
        // Ids and dates come back from the file instead of being generated again, and the order is
        // the same.
        assertEquals(before.getIds(), after.getIds());
        assertEquals(before.getDates(), after.getDates());
        assertEquals(before.getTitles(), after.getTitles());
        assertEquals(before.getResults(), after.getResults());
        assertEquals(before.getTypes(), after.getTypes());
        assertEquals(before.getColors(), after.getColors());
        assertEquals(3, shown(activity).size());
    }

    @Test
    public void returningKeepsASearchAndReloadsWhatTheStoreChanged() {
        seed(SCANNED, "s1", "QR CODE", "hello world", "empty", "01.02.2024 10:00", "-16777216");
        seed(SCANNED, "s2", "QR CODE", "goodbye", "empty", "02.02.2024 10:00", "-65536");
        HistoryActivity activity = launch();
        // A plain pause and resume keeps both rows.
        controller.pause().resume();
        assertEquals(2, shown(activity).size());
        search(activity, "hello", true);

        // A full stop and restart keeps the "hello" query applied to the list.
        controller.pause().stop().restart().start().resume();
        assertEquals(Arrays.asList("hello world | 01.02.2024 10:00"), shown(activity));

        // Recoloured on the result screen and a new scan stored: both are shown on return.
        list(SCANNED).setColor("s1", "-16776961");
        seed(SCANNED, "s3", "QR CODE", "hello again", "empty", "03.02.2024 10:00", "-16777216");
        controller.pause().resume();
        // s3, the newest match, is row 0, and s1 moves to row 1.
        assertEquals(Arrays.asList("hello again | 03.02.2024 10:00", "hello world | 01.02.2024 10:00"), shown(activity));
        row(activity, 1).performClick();
        // The tap on s1 sends the colour set while away, so resume reloaded the stored fields and
        // not just the row list.
        assertEquals("-16776961", shadowOf(activity).getNextStartedActivity().getStringExtra("currentColor_"));
        // The query text itself survives the pause and resume.
        assertEquals("hello", ((SearchView) activity.findViewById(R.id.searchView)).getQuery().toString());
    }
}
