/*
 * Seeds storage with only the result, date, favourite and title lists, then starts MainActivity
 * and checks that every other per-entry list is filled in. Types are expected to follow each
 * result's prefix. Favourites get ids of matching history entries, and a second start must leave
 * the ids alone.
 */
package app.history;

import android.app.Application;

import com.syderix.qrcode.scanner.reader.free.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import app.storage.HistoryStore;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HistoryMigrationTest {

    /**
     * A mutable ArrayList, the type HistoryStore.putList takes.
     */
    private static ArrayList<String> list(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    @Test
    public void startFillsTheListsOlderVersionsDidNotStore() {
        Application app = RuntimeEnvironment.getApplication();
        HistoryStore store = HistoryStore.getInstance(app);
        store.putList("result_list_of_scanned", list("http://a.example", "barcode:123", "isbn:9780306406157"));
        store.putList("date_list_of_scanned", list("01.01.2020 10:00", "02.01.2020 10:00", "03.01.2020 10:00"));
        store.putList("is_favorite_of_scanned", list("true"));
        store.putList("result_list_of_created", list("hello"));
        store.putList("date_list_of_created", list("04.01.2020 10:00"));
        store.putList("title_list_of_created", list("kept"));
        store.putList("result_list_of_favorites", list("barcode:123", "hello", "gone"));
        store.putList("date_list_of_favorites", list("02.01.2020 10:00", "04.01.2020 10:00", "05.01.2020 10:00"));

        // The migration is expected to run while MainActivity starts, before any list is read
        // below.
        Robolectric.buildActivity(MainActivity.class).setup();

        HistoryList scanned = new HistoryList(app, HistoryList.HistoryType.SCANNED_HISTORY);
        HistoryList created = new HistoryList(app, HistoryList.HistoryType.CREATED_HISTORY);
        HistoryList favorites = new HistoryList(app, HistoryList.HistoryType.FAVORITES_HISTORY);
        assertEquals(list("QR CODE", "CODE 128", "EAN 13"), scanned.getTypes());
        assertEquals(list("empty", "empty", "empty"), scanned.getTitles());
        assertEquals(list("empty", "empty", "empty"), scanned.getImageData());
        assertEquals(list("true", "true", "true"), scanned.getStoreImages());
        assertEquals(list("false", "false", "false"), scanned.getFavorites());
        // A title the stored data already had is kept, not replaced with "empty".
        assertEquals(list("kept"), created.getTitles());
        assertEquals(list("CODE 128", "QR CODE", "QR CODE"), favorites.getTypes());
        assertEquals(3, scanned.getIds().size());
        assertNotEquals(scanned.getIds().get(0), scanned.getIds().get(1));
        // Here each favourite takes the id of the history entry with the same text and date.
        // "barcode:123" on 02.01 is scanned entry 1 and "hello" on 04.01 is created entry 0.
        // "gone" matches nothing, so its id is "empty".
        assertEquals(list(scanned.getIds().get(1), created.getIds().get(0), "empty"), favorites.getIds());

        // A second start must leave the assigned ids unchanged.
        ArrayList<String> ids = scanned.getIds();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(ids, scanned.getIds());
    }
}
