// Stand-in for the search dialog library's row listener, which no registry serves: only what the app calls.
package ir.mirrajabi.searchdialog.core;

/**
 * Told which item of a list dialog was tapped.
 */
public interface SearchResultListener<T> {

    void onSelected(BaseSearchDialogCompat dialog, T item, int position);
}
