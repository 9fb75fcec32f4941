package com.synetro.android.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the app's light font (assets/Roboto-Light.ttf, the face the app's dialogs and notes
 * use), keeping any bold or italic style set on the view. The font is loaded once and shared.
 */
public class TextFontView extends TextView {

    private static final String FONT_ASSET = "Roboto-Light.ttf";

    private static Typeface lightTypeface;

    public TextFontView(Context context) {
        super(context);
        applyFont(context);
    }

    public TextFontView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public TextFontView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context);
    }

    private void applyFont(Context context) {
        if (isInEditMode()) {
            return;
        }
        synchronized (TextFontView.class) {
            if (lightTypeface == null) {
                lightTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT_ASSET);
            }
        }
        Typeface current = getTypeface();
        int style = current != null ? current.getStyle() : Typeface.NORMAL;
        setTypeface(lightTypeface, style);
    }
}
