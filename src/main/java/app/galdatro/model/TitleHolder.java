/*
 * Wraps a fixed string as a TitledItem; getTitle returns exactly the constructor argument, null
 * included.
 */
package app.galdatro.model;

import app.galdatro.common.TitledItem;

public class TitleHolder implements TitledItem {
    private String title;

    public TitleHolder(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
