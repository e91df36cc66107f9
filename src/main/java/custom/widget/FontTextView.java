/*
 * TextView that, outside edit mode, reads the FontWidget font attribute from its XML attributes
 * and applies the asset typeface font/<name>.ttf through setTypeface.
 */
package custom.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import nl.galmefen.reflectionlib.R;

public class FontTextView extends TextView {

    public FontTextView(final Context context) {
        super(context);
    }

    public FontTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // isInEditMode is true in the layout editor; the whole attribute lookup is skipped there,
        // so previews keep the default typeface.
        if (!isInEditMode()) {

            final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    R.styleable.FontWidget);

            final int N = typedArray.length();
            for (int i = 0; i < N; i++) {
                final int attr = typedArray.getIndex(i);
                if (attr == R.styleable.FontWidget_font) {

                    final String fontName = typedArray.getString(attr);

                    if (!TextUtils.isEmpty(fontName)) {

                        // The path is built from the attribute value, so a value of light needs
                        // the asset file font/light.ttf.
                        Typeface myTypeface = Typeface
                                .createFromAsset(context.getAssets(), "font/" + fontName + ".ttf");

                        setTypeface(myTypeface);
                    }

                    break;
                }
            }

            typedArray.recycle();
        }
    }
}
