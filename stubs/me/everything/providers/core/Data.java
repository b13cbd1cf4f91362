// Stand-in for the calendar reader me.everything.providers (not served): the rows one
// query gives.
package me.everything.providers.core;

import java.util.List;

public class Data<T> {

    private final List<T> rows;

    public Data(List<T> rows) {
        this.rows = rows;
    }

    /** The rows, in the order the provider gave them. */
    public List<T> getList() {
        return rows;
    }
}
