/*
 * Shows people's profile entries as rows with four text fields and one icon. The icon is chosen
 * from a single type string passed to the constructor, not from each entry. Every row in one
 * adapter therefore shows the same icon. A setter can swap the list, after which the caller must
 * notify the list view.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.galdatro.model.ProfileInfo;

import com.zalralix.ideait.galdatro.R;

import java.util.List;

public class MeetingListAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    /**
     * Asset-type key given once at construction. getView compares it on every call to choose the
     * icon.
     */
    String type;
    List<ProfileInfo> meetings;

    public MeetingListAdapter(Context context, List<ProfileInfo> meetings, String type) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.meetings=meetings;
        this.type=type;

    }
     /**
      * This only replaces the list reference. It does not call notifyDataSetChanged, so the caller
      * must call it to redraw.
      */
     public void setMeetings(List<ProfileInfo> l){
        this.meetings=l;
     }

    @Override
    public int getCount() {
        return meetings.size();
    }

    @Override
    public ProfileInfo getItem(int position) {
        return meetings.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so only the position tells rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // On first inflation the five child views are cached as tags under their own ids. Recycled
        // rows then fetch them from the tags instead of searching the layout.
        if(convertView == null) {
            vi = inflater.inflate(R.layout.meeting_row, parent, false);
            vi.setTag(R.id.textRoom, vi.findViewById(R.id.textRoom));
            vi.setTag(R.id.textSiteZone, vi.findViewById(R.id.textSiteZone));
            vi.setTag(R.id.textStartEndDate, vi.findViewById(R.id.textStartEndDate));
            vi.setTag(R.id.imageView, vi.findViewById(R.id.imageView));
            vi.setTag(R.id.textUsername, vi.findViewById(R.id.textUsername));

        }
        ImageView pictureIcon= (ImageView) vi.getTag(R.id.imageView);
        Resources resources = context.getResources();
        // The type is matched exactly. "mensa" maps to the phone icon. An unknown type sets no
        // image, and the view keeps its previous one.
        if(type.equals("room")) pictureIcon.setImageDrawable(resources.getDrawable(R.drawable.meetingicon));
        else if(type.equals("parking")) pictureIcon.setImageDrawable(resources.getDrawable(R.drawable.parkingi));
        else if(type.equals("desk")) pictureIcon.setImageDrawable(resources.getDrawable(R.drawable.deskicon));
        else if(type.equals("locker")) pictureIcon.setImageDrawable(resources.getDrawable(R.drawable.lockericon));
        else if(type.equals("car")) pictureIcon.setImageDrawable(resources.getDrawable(R.drawable.route));
        else if(type.equals("mensa")) pictureIcon.setImageDrawable(resources.getDrawable(R.drawable.phoneicon));
        TextView textRoom = (TextView) vi.getTag(R.id.textRoom);
        TextView textSiteZone = (TextView) vi.getTag(R.id.textSiteZone);
        TextView textStartEndDate = (TextView) vi.getTag(R.id.textStartEndDate);
        TextView textUsername = (TextView) vi.getTag(R.id.textUsername);
        ProfileInfo meeting = getItem(position);
        // The view ids do not follow the data. The role goes into textRoom, and "phone - email"
        // goes into textSiteZone. "surname - name" goes into textStartEndDate, and the department
        // goes into textUsername. For example, surname A and name B display as "A - B".
        textRoom.setText(meeting.getRole());
        textSiteZone.setText(meeting.getPhone()+" - "+meeting.getEmail());
        textStartEndDate.setText(meeting.getSurname()+" - "+meeting.getName());
        textUsername.setText(meeting.getDepartment());
        return vi;
    }


}
