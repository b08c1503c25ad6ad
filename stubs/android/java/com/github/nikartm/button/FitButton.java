// Stand-in for the fit button library, which no registry serves: only what the app calls.
package com.github.nikartm.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A clickable picture button. Its picture is its background (android:background in the layout);
 * android:onClick works as on any view.
 */
public class FitButton extends View {

    public FitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    /**
     * 0 gives the button its normal look; a colour resource id greys the picture with that colour.
     */
    public void a(int colorRes) {
        if (colorRes == 0)
            setBackgroundTintList(null);
        else
            setBackgroundTintList(ColorStateList.valueOf(getContext().getColor(colorRes)));
    }

    /**
     * Replaces the picture.
     */
    public void a(Drawable drawable) {
        setBackground(drawable);
    }
}
