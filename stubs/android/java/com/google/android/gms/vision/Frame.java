// Stand-in for Google Play services' vision frame, whose text recognizer needs Play services on the phone: only
// what the app calls.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

/**
 * An image handed to the text recognizer.
 */
public class Frame {

    private final Bitmap bitmap;

    private Frame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Builds a frame from a bitmap.
     */
    public static class Builder {

        private Bitmap bitmap;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Frame build() {
            return new Frame(bitmap);
        }
    }
}
