// Stand-in for the colour-wheel picker library the first commit calls as c.b.a.* (not served):
// told the colour the user lifts the finger on.
package c.b.a;

public interface e_2 {
    void a(int color);
}
