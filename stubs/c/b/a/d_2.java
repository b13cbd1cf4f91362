// Stand-in for the colour-wheel picker library the first commit calls as c.b.a.* (not served):
// told each colour the user moves to.
package c.b.a;

public interface d_2 {
    void a(int color);
}
