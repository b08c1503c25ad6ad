// Stand-in for the text recognizer's frame, from a library no registry serves: only what the app calls.
package b.b.b.a.k;

import android.graphics.Bitmap;

/**
 * An image handed to the text recognizer.
 */
public class b_2 {

    private final Bitmap bitmap;

    private b_2(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Builds a frame: a(Bitmap) gives the image, a() the frame.
     */
    public static class a_2 {

        private Bitmap bitmap;

        public a_2 a(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public b_2 a() {
            return new b_2(bitmap);
        }
    }
}
