// Stand-in for the calendar reader the first commit calls as e.a.a.a.a.* (not served): reads
// calendars and their events from CalendarContract through the ContentResolver.
package e.a.a.a.a;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Needs the READ_CALENDAR permission; without it the provider throws a SecurityException.
 */
public class b_2 {

    private final ContentResolver contentResolver;

    public b_2(Context context) {
        contentResolver = context.getContentResolver();
    }

    /** All calendars. */
    public d_2<a_2> c() {
        List<a_2> calendars = new ArrayList<>();
        try (Cursor cursor = contentResolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[] {CalendarContract.Calendars._ID}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                a_2 calendar = new a_2();
                calendar.b = cursor.getLong(0);
                calendars.add(calendar);
            }
        }
        return new d_2<>(calendars);
    }

    /**
     * The events of one calendar. An event with no end, such as a repeating one, ends at its
     * start.
     */
    public d_2<c_2> d(long calendarId) {
        List<c_2> events = new ArrayList<>();
        String[] projection = {
                CalendarContract.Events.TITLE,
                CalendarContract.Events.EVENT_LOCATION,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND
        };
        try (Cursor cursor = contentResolver.query(CalendarContract.Events.CONTENT_URI, projection,
                CalendarContract.Events.CALENDAR_ID + " = ?",
                new String[] {String.valueOf(calendarId)}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                c_2 event = new c_2();
                event.f = cursor.getString(0);
                event.e = cursor.getString(1);
                event.b = cursor.getString(2);
                event.d = cursor.getLong(3);
                event.c = cursor.isNull(4) ? event.d : cursor.getLong(4);
                events.add(event);
            }
        }
        return new d_2<>(events);
    }
}
