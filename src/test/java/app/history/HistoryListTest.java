/*
 * Checks HistoryList.addOrUpdate against stored history. A text already in the scanned history is
 * moved to the end instead of being added twice. An id that the scanned history already holds is
 * refused by the scanned and created histories alike.
 */
package app.history;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HistoryListTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void addOrUpdateMovesARepeatedTextToTheEndKeepingItsIdAndFavouriteAndSkipsKnownIds() {
        HistoryList scanned = new HistoryList(app, HistoryList.HistoryType.SCANNED_HISTORY);
        HistoryList favorites = new HistoryList(app, HistoryList.HistoryType.FAVORITES_HISTORY);
        scanned.addOrUpdate("a", "QR CODE", "one", "Mine", "d1", "-16777216", "true", "false", "empty");
        scanned.addOrUpdate("b", "QR CODE", "two", "empty", "d2", "-16777216", "true", "false", "empty");
        // The two steps that mark an entry as favourite: flag it in its history and add a copy to
        // the favourites list, so the rescan below can be seen in both.
        scanned.setFavorite("a", "true");
        favorites.addItem("a", "QR CODE", "one", "Mine", "d1", "-16777216", "true", "true", "empty");

        // The same text scanned again under a new id, with a photo.
        scanned.addOrUpdate("c", "QR CODE", "one", "empty", "d3", "-16777216", "true", "false", "/files/c.jpg");
        // Entry "a" moved behind "b" and kept its id, although "c" was passed. It took the new
        // date d3 and the new photo path but kept its favourite flag "true".
        assertEquals(Arrays.asList("b", "a"), scanned.getIds());
        assertEquals(Arrays.asList("d2", "d3"), scanned.getDates());
        assertEquals(Arrays.asList("false", "true"), scanned.getFavorites());
        assertEquals(Arrays.asList("empty", "/files/c.jpg"), scanned.getImageData());
        // The favourites copy of "a" is not duplicated; only its date follows the rescan.
        assertEquals(Arrays.asList("a"), favorites.getIds());
        assertEquals(Arrays.asList("d3"), favorites.getDates());

        // An id either history already holds is not stored again, in neither list.
        HistoryList created = new HistoryList(app, HistoryList.HistoryType.CREATED_HISTORY);
        // Id "b" is already in the scanned history. The created history therefore stays empty, and
        // the scanned history keeps the text "two" rather than "three".
        created.addOrUpdate("b", "QR CODE", "three", "empty", "d4", "-16777216", "true", "false", "empty");
        scanned.addOrUpdate("b", "QR CODE", "three", "empty", "d4", "-16777216", "true", "false", "empty");
        assertTrue(created.getIds().isEmpty());
        assertEquals(Arrays.asList("two", "one"), scanned.getResults());
    }
}
