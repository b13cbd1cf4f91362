// Stand-in for the calendar reader me.everything.providers (not served): reads calendars
// and their events from CalendarContract through the ContentResolver.
package me.everything.providers.android.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.List;

import me.everything.providers.core.Data;

/**
 * Needs the READ_CALENDAR permission; without it the provider throws a SecurityException.
 */
public class CalendarProvider {

    private final ContentResolver contentResolver;

    public CalendarProvider(Context context) {
        contentResolver = context.getContentResolver();
    }

    /** All calendars. */
    public Data<Calendar> getCalendars() {
        List<Calendar> calendars = new ArrayList<>();
        try (Cursor cursor = contentResolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[] {CalendarContract.Calendars._ID}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                Calendar calendar = new Calendar();
                calendar.id = cursor.getLong(0);
                calendars.add(calendar);
            }
        }
        return new Data<>(calendars);
    }

    /**
     * The events of one calendar. An event with no end, such as a repeating one, ends at its
     * start.
     */
    public Data<Event> getEvents(long calendarId) {
        List<Event> events = new ArrayList<>();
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
                Event event = new Event();
                event.title = cursor.getString(0);
                event.eventLocation = cursor.getString(1);
                event.description = cursor.getString(2);
                event.dTStart = cursor.getLong(3);
                event.dTend = cursor.isNull(4) ? event.dTStart : cursor.getLong(4);
                events.add(event);
            }
        }
        return new Data<>(events);
    }
}
