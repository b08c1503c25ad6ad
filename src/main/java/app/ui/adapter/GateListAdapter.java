/*
 * Shows sites by name and narrows the list in place as the user types. The constructor copies the
 * first contents into a backup list. filter rebuilds the shown list from that backup and then
 * notifies the list view.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.galdatro.model.Site;

import com.zalralix.ideait.galdatro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GateListAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    /**
     * This is the caller's own list. filter clears and refills it, so the caller sees the narrowed
     * contents too.
     */
    private List<Site> gates = null;
    /**
     * A snapshot of the sites as they were at construction. filter always searches this full set,
     * so a narrower query can be widened again.
     */
    private ArrayList<Site> array;

    public GateListAdapter(Context context, List<Site> gates) {
        this.context = context;
        this.gates = gates;
        inflater = LayoutInflater.from(this.context);
        this.array = new ArrayList<Site>();
        this.array.addAll(gates);
    }

    @Override
    public int getCount() {
        return gates.size();
    }

    @Override
    public Site getItem(int position) {
        return gates.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id. It changes when filtering moves items.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        // This is the holder pattern. The TextView is looked up once per inflated row and then
        // reached through the view's tag when the row is recycled.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.gate_listview_item, null);
            // Locate the TextView in gate_listview_item.xml
            holder.label = (TextView) view.findViewById(R.id.name);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Set the results into TextViews
        holder.label.setText(gates.get(position).getName());



        return view;
    }

    // Filters the list by name
    public void filter(String charText) {
        // Both the query and each name are lowercased with the default locale, so matching ignores
        // case. For example, "nor" matches "North Gate".
        charText = charText.toLowerCase(Locale.getDefault());
        gates.clear();
        // An empty query puts back every site from the snapshot in its first order.
        if (charText.length() == 0) {
            gates.addAll(array);
        }
        else
        {
            for (Site site : array)
            {
                if (site.getName().toLowerCase(Locale.getDefault()).contains(charText))
                {
                    gates.add(site);
                }
            }
        }
        // The list view redraws only after this notification, because the list was changed in
        // place.
        notifyDataSetChanged();
    }

    public class ViewHolder {
        TextView label;

    }
}
