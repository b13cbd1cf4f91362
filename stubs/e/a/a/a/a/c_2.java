// Stand-in for the calendar reader the first commit calls as e.a.a.a.a.* (not served): one event
// of CalendarContract.Events.
package e.a.a.a.a;

public class c_2 {

    /** Title. */
    public String f;
    /** Location. */
    public String e;
    /** Description. */
    public String b;
    /** Start, in milliseconds since the epoch. */
    public long d;
    /** End, in milliseconds since the epoch. */
    public long c;
}
