/*
 * Full-screen loading dialog that cannot be cancelled by back or an outside touch. show inflates
 * the loading_dialog layout and can apply a white background and a custom message, both configured
 * beforehand.
 */
package nl.galmefen.reflectionlib.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;
import android.widget.TextView;

import nl.galmefen.reflectionlib.R;

public class ProgressDialog extends AlertDialog {

    /**
     * -1 means no custom text; show sets the text only for positive ids.
     */
    private int mTextResourceId = -1;
    private boolean mHideBackground = false;

    public ProgressDialog(Context context) {
        super(context);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public ProgressDialog(Context context, int textResourceId) {
        this(context);
        mTextResourceId = textResourceId;
    }

    /**
     * Takes effect only if called before show, which is where the background is applied.
     */
    public void hideBackground() {
        mHideBackground = true;
    }

    @Override
    public void show() {
        super.show();
        // Content and window size are set after super.show, so the layout is applied on every
        // show.
        setContentView(R.layout.loading_dialog);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        if (mHideBackground) {
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.WHITE));
        }

        if (mTextResourceId > 0) {
            TextView textView = (TextView) findViewById(R.id.loading_dialog_text);
            textView.setText(mTextResourceId);
        }
    }
}
