/*
 * Shows a list of plain strings, one text row each, in a list view. The list can be swapped for
 * another one through a setter.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralix.ideait.galdatro.R;

import java.util.List;

public class ContactListAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    private List<String> contacts;

    public ContactListAdapter(Context context, List<String> contacts) {
        this.context = context;
        this.contacts = contacts;
        inflater = LayoutInflater.from(this.context);
    }
     /**
      * This only replaces the reference to the list. The caller must then call
      * notifyDataSetChanged for the list view to redraw with the new contents.
      */
     public void setContacts(List<String> s){
        this.contacts=s;
     }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public String getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the position is the only key for a row.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A new row is inflated only when the list view has no view to recycle. The text and image
        // children are cached as tags keyed by their ids, so recycled rows skip the lookup.
        if(convertView == null) {
            vi = inflater.inflate(R.layout.contact_list_row, parent, false);
            vi.setTag(R.id.text, vi.findViewById(R.id.text));
            vi.setTag(R.id.imageView, vi.findViewById(R.id.imageView));

        }
        ImageView pictureIcon= (ImageView) vi.getTag(R.id.imageView);
        TextView text = (TextView) vi.getTag(R.id.text);
        // The row text is the string at this position, exactly as stored.
        text.setText(getItem(position));
        return vi;
    }


}
