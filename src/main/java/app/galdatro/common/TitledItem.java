package app.galdatro.common;

/**
 * An item that a list dialog shows by its title.
 */
public interface TitledItem {

    String getTitle();
}
