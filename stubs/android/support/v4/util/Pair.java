// Stand-in for the support library's Pair: a holder of two final values; not the real library.
package android.support.v4.util;

/**
 * Unlike the library's Pair, no equals or hashCode.
 */
public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
