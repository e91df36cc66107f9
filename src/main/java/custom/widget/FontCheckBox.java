/*
 * CheckBox whose XML constructor scans the FontWidget styled attributes for font and sets a
 * typeface from the asset named font/<value>.ttf.
 */
package custom.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.CheckBox;

import nl.galmefen.reflectionlib.R;

public class FontCheckBox extends CheckBox {

	public FontCheckBox(final Context context) {
		super(context);
	}

	public FontCheckBox(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		// Skipped in the layout editor preview, so the preview shows the default typeface.
		if (!isInEditMode()) {

			final TypedArray typedArray = context.obtainStyledAttributes(attrs,
					R.styleable.FontWidget);

			final int N = typedArray.length();
			for (int i = 0; i < N; i++) {
				final int attr = typedArray.getIndex(i);
				if (attr == R.styleable.FontWidget_font) {

					final String fontName = typedArray.getString(attr);


					if (!TextUtils.isEmpty(fontName)) {

						Typeface myTypeface = Typeface
								.createFromAsset(context.getAssets(), "font/" + fontName + ".ttf");

						setTypeface(myTypeface);
					}

					// Only the first font entry is used; the TypedArray is then released by
					// recycle, which must come after the last read from it.
					break;
				}
			}

			typedArray.recycle();
		}
	}
}
