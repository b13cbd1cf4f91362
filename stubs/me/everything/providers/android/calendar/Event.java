// Stand-in for the calendar reader me.everything.providers (not served): one event of
// CalendarContract.Events.
package me.everything.providers.android.calendar;

public class Event {

    /** Title. */
    public String title;
    /** Location. */
    public String eventLocation;
    /** Description. */
    public String description;
    /** Start, in milliseconds since the epoch. */
    public long dTStart;
    /** End, in milliseconds since the epoch. */
    public long dTend;
}
