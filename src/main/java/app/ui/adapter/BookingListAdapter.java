/*
 * Shows a list of asset bookings as rows with an icon for the asset type and the booking's gate
 * description. It implements BaseAdapter, so the hosting list view calls getCount, getItem and
 * getView while it scrolls.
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

public class BookingListAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    /**
     * The adapter keeps the caller's list by reference. Changes made to that list appear after the
     * list view is told that the data changed.
     */
    private List<AssetBooking> reservations;

    public BookingListAdapter(Context context, List<AssetBooking> reservationList) {
        this.context = context;
        this.reservations=reservationList;
        inflater = LayoutInflater.from(this.context);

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
        // Every row reports id 0. Nothing here lets an item be told apart by its id, so callers
        // should use the position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // The row layout is inflated only when there is no recycled view. Its two child views are
        // stored as tags keyed by their own ids, so later rows skip the findViewById search.
        if(convertView == null) {
            vi = inflater.inflate(R.layout.booking_list_row, parent, false);
            vi.setTag(R.id.text, vi.findViewById(R.id.text));
            vi.setTag(R.id.imageView, vi.findViewById(R.id.imageView));

        }
        ImageView pictureIcon= (ImageView) vi.getTag(R.id.imageView);
        TextView text = (TextView) vi.getTag(R.id.text);
        AssetBooking reservation = getItem(position);
        // The asset type string chooses the icon, and the match is exact and case-sensitive. For
        // any other type no image is set, and the image view keeps whatever it already shows.
        if(reservation.getAssetType().equals("room")) pictureIcon.setImageResource(R.drawable.meetingicon);
        else if( reservation.getAssetType().equals("parking")) pictureIcon.setImageResource(R.drawable.parkingi);
        else if( reservation.getAssetType().equals("desk")) pictureIcon.setImageResource(R.drawable.deskicon);
        else if( reservation.getAssetType().equals("locker")) pictureIcon.setImageResource(R.drawable.lockericon);
        else if( reservation.getAssetType().equals("car")) pictureIcon.setImageResource(R.drawable.route);
        text.setText(reservation.getGateDescription());
        return vi;
    }


}
