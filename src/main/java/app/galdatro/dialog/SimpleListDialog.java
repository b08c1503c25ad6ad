package app.galdatro.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;

import app.galdatro.common.TitledItem;

import ir.mirrajabi.searchdialog.core.BaseSearchDialogCompat;
import ir.mirrajabi.searchdialog.core.SearchResultListener;

import java.util.ArrayList;

/**
 * A dialog with a title and the titles of the items, one row each. A tap on a row calls the
 * listener with this dialog, the item and its position; the listener closes the dialog.
 */
public class SimpleListDialog<T extends TitledItem> extends BaseSearchDialogCompat {

    private String title;
    private ArrayList<T> items;
    private SearchResultListener<T> listener;

    /**
     * The hint and the filter are not used: the caller passes neither.
     */
    public SimpleListDialog(Context context, String title, String hint, Filter filter, ArrayList<T> items, SearchResultListener<T> listener) {
        super(context);
        this.title = title;
        this.items = items;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(title);

        ArrayList<String> titles = new ArrayList<>();
        for (T item : items) {
            titles.add(item.getTitle());
        }
        ListView listView = new ListView(getContext());
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onSelected(SimpleListDialog.this, items.get(position), position);
            }
        });
        setContentView(listView);
    }
}
