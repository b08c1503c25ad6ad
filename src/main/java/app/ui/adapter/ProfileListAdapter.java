/*
 * Shows asset bookings as rows with a type icon, a description line with site and zone, and start
 * and end times. Unlike the booking list, it picks the icon from each booking's own type and
 * covers more types. The list can be replaced through a setter, after which the caller must notify
 * the list view.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.galdatro.model.AssetBooking;

import com.zalralix.ideait.galdatro.R;

import java.util.List;

public class ProfileListAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    private List<AssetBooking> reservations;

    public ProfileListAdapter(Context context, List<AssetBooking> reservationList) {
        this.context = context;
        this.reservations=reservationList;
        inflater = LayoutInflater.from(this.context);

    }
    /**
     * Swaps the backing list without redrawing. The caller must call notifyDataSetChanged
     * afterward.
     */
    public void setReservations(List<AssetBooking> select){
        this.reservations=select;
    }

    @Override
    public int getCount() {
        return reservations.size();
    }

    @Override
    public AssetBooking getItem(int position) {
        return reservations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A fresh row caches its four child views as tags keyed by their ids. Recycled rows then
        // read them back without searching the layout.
        if(convertView == null) {
            vi = inflater.inflate(R.layout.profile_list_row, parent, false);
            vi.setTag(R.id.text, vi.findViewById(R.id.text));
            vi.setTag(R.id.imageView, vi.findViewById(R.id.imageView));
            vi.setTag(R.id.data_in_text, vi.findViewById(R.id.data_in_text));
            vi.setTag(R.id.data_out_text, vi.findViewById(R.id.data_out_text));
        }
        ImageView pictureIcon= (ImageView) vi.getTag(R.id.imageView);
        AssetBooking as=reservations.get(position);
        // There are nine exact, case-sensitive type keys, each with its own icon. An unmatched
        // type sets no image.
        if(as.getAssetType().equals("car")) pictureIcon.setImageResource(R.drawable.route);
        else if(as.getAssetType().equals("parking")) pictureIcon.setImageResource(R.drawable.parkingi);
        else if(as.getAssetType().equals("room")) pictureIcon.setImageResource(R.drawable.meetingicon);
        else if(as.getAssetType().equals("desk")) pictureIcon.setImageResource(R.drawable.deskicon);
        else if(as.getAssetType().equals("locker")) pictureIcon.setImageResource(R.drawable.lockericon);
        else if(as.getAssetType().equals("mensa")) pictureIcon.setImageResource(R.drawable.phoneicon);
        else if(as.getAssetType().equals("site")) pictureIcon.setImageResource(R.drawable.visitoricon);
        else if(as.getAssetType().equals("specialArea")) pictureIcon.setImageResource(R.drawable.lab);
        else if(as.getAssetType().equals("guestReservation")) pictureIcon.setImageResource(R.drawable.guest_meeting_icon);
        TextView text = (TextView) vi.getTag(R.id.text);
        TextView data_in = (TextView) vi.getTag(R.id.data_in_text);
        TextView data_out = (TextView) vi.getTag(R.id.data_out_text);
        // The layout is two lines: the gate description, then "site - zone". For example, site S
        // and zone Z give "S - Z" on the second line.
        text.setText(as.getGateDescription()+"\n"+as.getSite()+" - "+as.getZone());
        // Every "T" in the date string becomes a space. A date and time joined by "T" therefore
        // reads with a space between them.
        data_in.setText(as.getStartDate().replace("T", " "));
        data_out.setText(as.getEndDate().replace("T", " "));
        return vi;
    }


}
