/*
 * Shows a route's stop names, one per row, with a flag icon on a terminal stop. Names drive the
 * row count and text. A separate list of stops, matched by position, decides where the flag
 * appears. Names can be replaced through a setter, after which the caller must notify the list
 * view.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.galdatro.model.Stop;

import com.zalralix.ideait.galdatro.R;

import java.util.List;

public class StopListAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    private List<String> names;
    private List<Stop> stops;
    /**
     * The names and stops are read at the same positions, and the row count comes only from names.
     */
    public StopListAdapter(Context context, List<String> namesList, List<Stop> stops) {
        this.context = context;
        this.names=namesList;
        inflater = LayoutInflater.from(this.context);
        this.stops = stops;
    }
     /**
      * This replaces only the names. The stops list is kept, so both lists must still line up by
      * position.
      */
     public void setNames(List<String> s){
        this.names=s;
     }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public String getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if(convertView == null) {
            vi = inflater.inflate(R.layout.stop_row, parent, false);
            vi.setTag(R.id.text, vi.findViewById(R.id.text));
            vi.setTag(R.id.imageView, vi.findViewById(R.id.imageView));
            vi.setTag(R.id.race_flag, vi.findViewById(R.id.race_flag));

        }
        // The flag shown or hidden below is the race_flag view, not the cached imageView.
        ImageView pictureIcon= (ImageView) vi.getTag(R.id.race_flag);
        TextView text = (TextView) vi.getTag(R.id.text);
        text.setText(getItem(position));

        // The flag marks a first stop at km 0.0, or a last stop at km 0.0 when the first one is not
        if(this.stops!=null && (position == 0
                ? this.stops.get(position).getStopKm().equals("0.0")
                : position == this.stops.size()-1
                    && !this.stops.get(0).getStopKm().equals("0.0")
                    && this.stops.get(position).getStopKm().equals("0.0"))){
            pictureIcon.setVisibility(View.VISIBLE);
        }else{
            // A row that is not flagged hides its icon while keeping its space, so the text stays
            // aligned with flagged rows.
            pictureIcon.setVisibility(View.INVISIBLE);
        }
        return vi;
    }


}
