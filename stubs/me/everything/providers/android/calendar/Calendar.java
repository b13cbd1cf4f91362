// Stand-in for the calendar reader me.everything.providers (not served): one calendar of
// CalendarContract.Calendars.
package me.everything.providers.android.calendar;

public class Calendar {

    /** Calendar id. */
    public long id;
}
