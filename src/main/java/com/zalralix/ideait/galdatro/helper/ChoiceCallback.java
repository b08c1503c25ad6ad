package com.zalralix.ideait.galdatro.helper;

/**
 * callback passed to alert dialog to choose buttons click and manage it
 */
public interface ChoiceCallback {

    /**
     * Gets null or a one-element array with the clicked label.
     */
    void onChoices(String[] choice);
    void onChoice(String choice);
}
