/*
 * Holds a user's driver license: id, type, an end date as "yyyy-MM-dd" text and an enabled flag.
 * The JSON constructor either fills a placeholder when the license id is the text "null" or
 * converts the real end date from UTC to local; setters let callers edit id, type and date
 * afterwards.
 */
package app.galdatro.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import com.zalralix.ideait.galdatro.helper.DateZoneConverter;

public class DriverLicense {
    String endDate, licenseId,licenseType;
    Boolean enabled;

    /**
     * Leaves every field null, including enabled, so unboxing isEnabled() on such an instance
     * throws.
     */
    public DriverLicense() {}
    public DriverLicense(JSONObject json) {
        try {
            if(json.getString("licenseId").equals("null")) {
                // Placeholder values: id "--", empty type, today's date in the same yyyy-MM-dd
                // form as real licenses, and disabled.
                this.licenseId="--";
                this.licenseType="";
                this.endDate=(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                this.enabled = false;
            } else {
                endDate = (DateZoneConverter.utcToLocal(json.getString("endDate"), "yyyy-MM-dd'T'HH:mm"));
                // Keeps the first 10 characters, the yyyy-MM-dd part, so real and placeholder end
                // dates share one format.
                endDate = endDate.substring(0, 10);
                licenseId = json.getString("licenseId");
                licenseType = json.getString("licenseType");
                this.enabled = json.getBoolean("isEnabled");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public Boolean isEnabled() {
        return enabled;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public String getLicenseType() {
        return licenseType;
    }
}
