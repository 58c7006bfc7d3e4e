/*
 * TextView in the regular asset font, and home of the typeface cache that the bold and extra bold
 * views also use. font keys the cache by asset path and synchronizes on the map, so views created
 * on different threads share one entry per path.
 */
package com.quadazo.brambleton.ui.CustomFonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * A TextView in the regular app font (assets/fonts/raleway-regular.ttf).
 */
public class TextViewRegular extends TextView {

    private static final Map<String, Typeface> typefaces = new HashMap<>();

    public TextViewRegular(Context context) {
        super(context);
        setTypeface(font(context, "fonts/raleway-regular.ttf"));
    }

    public TextViewRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(font(context, "fonts/raleway-regular.ttf"));
    }

    public TextViewRegular(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(font(context, "fonts/raleway-regular.ttf"));
    }

    /**
     * Loads each asset font once; a missing font leaves the default one.
     */
    static Typeface font(Context context, String path) {
        synchronized (typefaces) {
            // containsKey is used instead of a null check, so a path that failed to load is cached
            // as null and not retried for every new view.
            if (!typefaces.containsKey(path)) {
                Typeface typeface = null;
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), path);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                typefaces.put(path, typeface);
            }
            return typefaces.get(path);
        }
    }
}
