// Stand-in for the list dialog library's row listener, which no registry serves: only what the app calls.
package d.a.a.e;

/**
 * Told which item of a list dialog was tapped.
 */
public interface e_2<T> {

    void a(b_2 dialog, T item, int position);
}
