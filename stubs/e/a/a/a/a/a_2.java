// Stand-in for the calendar reader the first commit calls as e.a.a.a.a.* (not served): one
// calendar of CalendarContract.Calendars.
package e.a.a.a.a;

public class a_2 {

    /** Calendar id. */
    public long b;
}
