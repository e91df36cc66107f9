/*
 * TextView subclass whose constructors all end in init, which sets the Oswald Light Typeface
 * loaded from the app assets.
 */
package nl.galmefen.KNMG.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Class for the {@link android.widget.TextView} that will take the Oswald font.
 */
public class OswaldText extends TextView {
    public OswaldText(Context context) {
        super(context);
        init(context);
    }

    public OswaldText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public OswaldText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * All three constructors share this, so views built in code and views inflated from XML get
     * the same font. Each instance creates its own Typeface from the asset file.
     */
    private void init(Context context) {
        Typeface font = Typeface.createFromAsset(context.getAssets(), "font/Oswald-Light.otf");
        this.setTypeface(font);
    }
}
