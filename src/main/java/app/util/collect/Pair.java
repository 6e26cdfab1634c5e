/*
 * Immutable two-value holder whose equality and hash use both elements, with null elements
 * allowed.
 */
package app.util.collect;

import androidx.core.util.ObjectsCompat;

public class Pair<F, S> {
    public final F first;
    public final S second;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair<?, ?>))
            return false;
        Pair<?, ?> other = (Pair<?, ?>) o;
        return ObjectsCompat.equals(other.first, this.first) && ObjectsCompat.equals(other.second, this.second);
    }

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public int hashCode() {
        // XOR makes swapped pairs of equal values hash the same, and a pair of two equal values
        // hashes to 0, for example Pair("a","a").
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "Pair{" + first + ' ' + second + '}';
    }
}
