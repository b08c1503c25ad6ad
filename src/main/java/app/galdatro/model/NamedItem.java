/*
 * Id/name pair read from "id" and "name"; errors are dropped silently, so a missing "name" leaves
 * itemName null while itemId is kept.
 */
package app.galdatro.model;

import org.json.JSONObject;

public class NamedItem {
    String itemId, itemName;

    public NamedItem(JSONObject displayItem) {
        try {
            this.itemId = displayItem.getString("id");
            this.itemName = displayItem.getString("name");
        } catch(Exception e) {}
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }
}
