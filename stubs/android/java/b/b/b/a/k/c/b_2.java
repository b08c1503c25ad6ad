// Stand-in for the text recognizer's text block, from a library no registry serves: only what the app calls.
package b.b.b.a.k.c;

import android.graphics.Rect;

/**
 * A block of text found in a frame: its bounds in the image and its lines, joined by "\n".
 */
public class b_2 {

    private final Rect boundingBox;
    private final String text;

    public b_2(Rect boundingBox, String text) {
        this.boundingBox = boundingBox;
        this.text = text;
    }

    public Rect b() {
        return boundingBox;
    }

    public String c() {
        return text;
    }
}
