/*
 * Serializable section toggle holding a whitespace-trimmed name and an enabled flag; errors are
 * dropped silently, so enabled can be null and unboxing isEnabled() would throw.
 */
package app.galdatro.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Section implements Serializable {
    String sectionName;
    Boolean enabled;

    public Section(JSONObject jsonSection) {
        try {
            sectionName = jsonSection.getString("sectionName").trim();
            enabled = jsonSection.getBoolean("isEnabled");
        } catch(Exception e) {}
    }

    public Boolean isEnabled() {
        return enabled;
    }

    public String getSectionName() {
        return sectionName;
    }
}
