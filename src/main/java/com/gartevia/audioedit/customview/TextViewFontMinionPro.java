/*
 * TextView that can be inflated from XML and switched on request to the font file fonts/myfont.ttf
 * from assets; the font is not applied until setType is called, and each call loads it again.
 */
package com.gartevia.audioedit.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewFontMinionPro extends TextView {

    public TextViewFontMinionPro(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Applies the app's font from assets with the given Typeface style.
     */
    public void setType(Context context, int style) {
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/myfont.ttf"), style);
    }
}
