/*
 * Exercises FavoritesActivity against real HistoryList storage. Entries are seeded in the scanned
 * or created history plus the favourites list, then the activity is launched. The tests check its
 * rows, empty state, tap-through to ResultActivity, row stars and delete-all. Row views are read
 * only after the test measures and lays out the RecyclerView itself, and every dialog answer is
 * followed by idling the main looper.
 */
package com.syderix.qrcode.scanner.reader.free.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syderix.qrcode.scanner.reader.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.history.HistoryList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private HistoryList list(HistoryList.HistoryType type) {
        return new HistoryList(app, type);
    }

    /** Stores an entry and favourites it as HistoryActivity's popup star does. */
    private void favourite(HistoryList.HistoryType type, String id, String format, String text, String title, String date, String color) {
        // The history entry is stored unflagged, then flagged. A separate copy with favourite
        // "true" is added to the favourites list, which is the list the activity is expected to
        // show.
        list(type).addOrUpdate(id, format, text, title, date, color, "true", "false", "empty");
        list(type).setFavorite(id, "true");
        list(HistoryList.HistoryType.FAVORITES_HISTORY).addItem(id, format, text, title, date, color, "true", "true", "empty");
    }

    private void seedTwo() {
        favourite(HistoryList.HistoryType.SCANNED_HISTORY, "s1", "QR CODE", "hello world", "empty", "01.02.2024 10:00", "-16777216");
        // The created entry has a title and two colours joined by ";", so the list and intent
        // checks also cover titled entries and two-colour values.
        favourite(HistoryList.HistoryType.CREATED_HISTORY, "c1", "EAN 13", "barcode:4006381333931", "Pens", "02.02.2024 10:00", "-65536;-16776961");
    }

    private FavoritesActivity launch() {
        FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        // Idling lets work posted during start-up finish before views are read.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private View row(FavoritesActivity activity, int index) {
        RecyclerView rv = activity.findViewById(R.id.recycler_view);
        // An explicit 480 x 2000 px measure and layout makes sure both rows are bound before
        // findViewHolderForAdapterPosition is asked for them.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        // Past the adapter's last item null is returned, which ends the loop in shown.
        return index < rv.getAdapter().getItemCount() ? rv.findViewHolderForAdapterPosition(index).itemView : null;
    }

    private List<String> shown(FavoritesActivity activity) {
        List<String> texts = new ArrayList<>();
        // Reads rows from index 0 up to the first null, giving each row's result and date in
        // adapter order.
        for (int i = 0; row(activity, i) != null; i++) {
            texts.add(((TextView) row(activity, i).findViewById(R.id.result)).getText() + " | "
                    + ((TextView) row(activity, i).findViewById(R.id.date)).getText());
        }
        return texts;
    }

    private void answer(boolean yes) {
        // Answers the most recent dialog, which is the confirmation opened by the click just
        // before.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void listsFavouritesNewestFirstWithRowStarsOrTheEmptyState() {
        // With no favourites stored, the empty view shows and delete-all is hidden.
        FavoritesActivity empty = launch();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.noResultView).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.deleteAll_favorite_btn).getVisibility());

        seedTwo();
        FavoritesActivity activity = launch();
        assertEquals(View.GONE, activity.findViewById(R.id.noResultView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.export_favorite_btn).getVisibility());
        // "c1", added last and dated later, is listed first. A row shows the title "Pens" where
        // one is set, and the stored text where the title is "empty".
        assertEquals(Arrays.asList("Pens | 02.02.2024 10:00", "hello world | 01.02.2024 10:00"), shown(activity));
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.favStarButton).getVisibility());
        // Rows in this list show the star and hide chooseButton.
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.chooseButton).getVisibility());
    }

    @Test
    public void tappingAFavouriteOpensItInTheResultScreen() {
        seedTwo();
        FavoritesActivity activity = launch();

        // Each row must hand its id, type, text and colour string to ResultActivity; the
        // two-colour value passes through unchanged.
        String[][] expected = {{"c1", "EAN 13", "barcode:4006381333931", "-65536;-16776961"},
                {"s1", "QR CODE", "hello world", "-16777216"}};
        for (int i = 0; i < 2; i++) {
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // start caused by its own row.
            row(activity, i).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(ResultActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(Arrays.asList(expected[i]), Arrays.asList(started.getStringExtra("currentID_"),
                    started.getStringExtra("currentType_"), started.getStringExtra("resultStr_"),
                    started.getStringExtra("currentColor_")));
            // The image extras carry the stored "empty" path and "true" store flag of the seeded
            // entries.
            assertEquals("empty", started.getStringExtra("imageFile_"));
            assertEquals("true", started.getStringExtra("isStoreImage_"));
        }
    }

    @Test
    public void rowStarUnfavouritesAfterConfirmingInEveryList() {
        seedTwo();
        FavoritesActivity activity = launch();

        // Row 0 is "c1" from the created history; declining the confirmation must leave both
        // favourites stored.
        row(activity, 0).findViewById(R.id.favStarButton).performClick();
        answer(false);
        assertEquals(2, list(HistoryList.HistoryType.FAVORITES_HISTORY).getIds().size());

        row(activity, 0).findViewById(R.id.favStarButton).performClick();
        // Confirming removes "c1" from favourites and clears its flag in the created history only;
        // "s1" in the scanned history keeps "true".
        answer(true);
        assertEquals(Arrays.asList("s1"), list(HistoryList.HistoryType.FAVORITES_HISTORY).getIds());
        assertEquals(Arrays.asList("false"), list(HistoryList.HistoryType.CREATED_HISTORY).getFavorites());
        assertEquals(Arrays.asList("true"), list(HistoryList.HistoryType.SCANNED_HISTORY).getFavorites());
        assertEquals(Arrays.asList("hello world | 01.02.2024 10:00"), shown(activity));

        // Row 0 is now "s1"; removing the last favourite brings the empty view back.
        row(activity, 0).findViewById(R.id.favStarButton).performClick();
        answer(true);
        assertEquals(Arrays.asList("false"), list(HistoryList.HistoryType.SCANNED_HISTORY).getFavorites());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noResultView).getVisibility());
    }

    @Test
    public void deleteAllRemovesEveryFavouriteAfterConfirming() {
        seedTwo();
        FavoritesActivity activity = launch();

        // Declining delete-all leaves both rows listed.
        activity.findViewById(R.id.deleteAll_favorite_btn).performClick();
        answer(false);
        assertEquals(2, shown(activity).size());

        activity.findViewById(R.id.deleteAll_favorite_btn).performClick();
        answer(true);
        // A confirmed delete-all empties the favourites list and clears the flag in each history,
        // while the history entries themselves stay.
        assertTrue(list(HistoryList.HistoryType.FAVORITES_HISTORY).getIds().isEmpty());
        assertEquals(Arrays.asList("false"), list(HistoryList.HistoryType.SCANNED_HISTORY).getFavorites());
        assertEquals(Arrays.asList("false"), list(HistoryList.HistoryType.CREATED_HISTORY).getFavorites());
        assertEquals(Arrays.asList("hello world"), list(HistoryList.HistoryType.SCANNED_HISTORY).getResults());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noResultView).getVisibility());
    }
}
