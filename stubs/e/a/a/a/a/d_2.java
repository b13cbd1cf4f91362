// Stand-in for the calendar reader the first commit calls as e.a.a.a.a.* (not served): the rows
// one query gives.
package e.a.a.a.a;

import java.util.List;

public class d_2<T> {

    private final List<T> rows;

    d_2(List<T> rows) {
        this.rows = rows;
    }

    /** The rows, in the order the provider gave them. */
    public List<T> a() {
        return rows;
    }
}
