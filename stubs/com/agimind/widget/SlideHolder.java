// Stand-in for the outside sliding-menu widget com.agimind.widget.SlideHolder (no registry serves it).
// Its first child is the menu, its second the content; toggle() shows or hides the menu.
package com.agimind.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SlideHolder extends LinearLayout {

	private OnSlideListener mListener;
	private boolean mOpened = false;

	public interface OnSlideListener {
		void onSlideCompleted(boolean opened);
	}

	public SlideHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Menu and content side by side, so the open menu pushes the content aside.
		setOrientation(HORIZONTAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Starts closed.
		getChildAt(0).setVisibility(View.GONE);
	}

	public void setOnSlideListener(OnSlideListener listener) {
		mListener = listener;
	}

	public void toggle() {
		mOpened = !mOpened;
		getChildAt(0).setVisibility(mOpened ? View.VISIBLE : View.GONE);
		if (mListener != null)
			mListener.onSlideCompleted(mOpened);
	}
}
