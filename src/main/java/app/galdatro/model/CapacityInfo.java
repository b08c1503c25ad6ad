/*
 * Reads one capacity entry: capDate is converted from UTC to local "yyyy-MM-dd'T'HH:mm" text and
 * parsed into date, and two flags are read. Any failure forces date to null, and flags read after
 * the failing step stay null.
 */
package app.galdatro.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import com.zalralix.ideait.galdatro.helper.DateZoneConverter;

public class CapacityInfo {
    String capDateText;
    Boolean hasCap,rolling;

    Date date;

    public CapacityInfo(JSONObject capInfo) {
        try {
            capDateText = DateZoneConverter.utcToLocal(capInfo.getString("capDate"), "yyyy-MM-dd'T'HH:mm");

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
            hasCap = capInfo.getBoolean("hasCap");
            rolling = capInfo.getBoolean("isRolling");
            date = sdf.parse(capDateText);
            // keep only the time part
            capDateText = capDateText.substring(11);
        } catch(Exception e) {
            e.printStackTrace();
            date=null;
        }
    }

    public Date getDate() {
        return date;
    }

    public Boolean getHasCap() {
        return hasCap;
    }

    public Boolean getRolling() {
        return rolling;
    }
}
