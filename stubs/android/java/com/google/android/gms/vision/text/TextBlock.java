// Stand-in for Google Play services' vision text block, whose text recognizer needs Play services on the phone:
// only what the app calls.
package com.google.android.gms.vision.text;

import android.graphics.Rect;

/**
 * A block of text found in a frame: its bounds in the image and its lines, joined by "\n".
 */
public class TextBlock {

    private final Rect boundingBox;
    private final String text;

    public TextBlock(Rect boundingBox, String text) {
        this.boundingBox = boundingBox;
        this.text = text;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public String getValue() {
        return text;
    }
}
