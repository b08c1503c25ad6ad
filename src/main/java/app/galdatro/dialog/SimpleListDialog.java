package app.galdatro.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.galdatro.common.TitledItem;

import d.a.a.e.b_2;
import d.a.a.e.e_2;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A dialog with a title, a search field and the titles of the items, one row each. Typing keeps
 * the rows whose title contains the text (any case). A tap on a row calls the listener with this
 * dialog, the item and the item's position in the given list; the listener closes the dialog.
 */
public class SimpleListDialog<T extends TitledItem> extends b_2 {

    private String title;
    private String hint;
    private ArrayList<T> items;
    private e_2<T> listener;
    private ArrayList<T> shownItems = new ArrayList<>();

    /**
     * The filter is not used: the callers pass null, and rows are filtered by title.
     */
    public SimpleListDialog(Context context, String title, String hint, Filter filter, ArrayList<T> items, e_2<T> listener) {
        super(context);
        this.title = title;
        this.hint = hint;
        this.items = items;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(title);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText searchField = new EditText(getContext());
        searchField.setHint(hint);
        searchField.setSingleLine(true);
        ListView listView = new ListView(getContext());
        layout.addView(searchField, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        showRows(adapter, "");

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                showRows(adapter, s.toString());
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                T item = shownItems.get(position);
                listener.a(SimpleListDialog.this, item, items.indexOf(item));
            }
        });
    }

    /**
     * Puts the items whose title contains the text in shownItems and their titles in the adapter.
     */
    private void showRows(ArrayAdapter<String> adapter, String text) {
        String searched = text.toLowerCase(Locale.getDefault());
        shownItems.clear();
        adapter.clear();
        for (T item : items) {
            String itemTitle = item.getTitle();
            if (itemTitle.toLowerCase(Locale.getDefault()).contains(searched)) {
                shownItems.add(item);
                adapter.add(itemTitle);
            }
        }
    }
}
