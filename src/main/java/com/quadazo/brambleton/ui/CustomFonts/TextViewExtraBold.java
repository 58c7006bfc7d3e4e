/*
 * TextView that sets the extra bold asset font in each of its three constructors, so the font
 * applies whether the view is built in code or inflated from XML. The typeface comes from
 * TextViewRegular's shared cache, so the asset is loaded once for all instances.
 */
package com.quadazo.brambleton.ui.CustomFonts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the extra bold app font (assets/fonts/raleway-extrabold.ttf).
 */
public class TextViewExtraBold extends TextView {

    public TextViewExtraBold(Context context) {
        super(context);
        setTypeface(TextViewRegular.font(context, "fonts/raleway-extrabold.ttf"));
    }

    public TextViewExtraBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(TextViewRegular.font(context, "fonts/raleway-extrabold.ttf"));
    }

    public TextViewExtraBold(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(TextViewRegular.font(context, "fonts/raleway-extrabold.ttf"));
    }
}
