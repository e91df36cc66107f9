package custom.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Touch listener for a ListView: dragging a row sideways moves it along with the finger, and
 * letting go after a quarter of the list's width reports the row to the OnDismissCallback. A
 * mostly vertical drag, or any touch while the list scrolls, is left to the list.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface OnDismissCallback {
		/**
		 * Positions of the swiped rows, highest first.
		 */
		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private ListView mListView;
	private OnDismissCallback mCallback;
	private int mTouchSlop;

	private boolean mScrolling = false;
	private boolean mSwiping = false;
	private float mStartX;
	private float mStartY;
	private int mPosition = ListView.INVALID_POSITION;
	private View mRow;

	public SwipeDismissListViewTouchListener(ListView listView, OnDismissCallback callback) {
		mListView = listView;
		mCallback = callback;
		mTouchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
	}

	/**
	 * To be set as the list's scroll listener, so no swipe starts while the list scrolls.
	 */
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mScrolling = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mSwiping = false;
				mRow = null;
				mPosition = mScrolling ? ListView.INVALID_POSITION : mListView.pointToPosition((int) event.getX(), (int) event.getY());
				if (mPosition != ListView.INVALID_POSITION) {
					mRow = mListView.getChildAt(mPosition - mListView.getFirstVisiblePosition());
					mStartX = event.getX();
					mStartY = event.getY();
				}
				return false;

			case MotionEvent.ACTION_MOVE: {
				if (mRow == null) {
					return false;
				}
				float deltaX = event.getX() - mStartX;
				float deltaY = event.getY() - mStartY;
				if (!mSwiping) {
					if (mScrolling || Math.abs(deltaY) > mTouchSlop) {
						// the list scrolls: this touch is no swipe
						mRow = null;
						return false;
					}
					if (Math.abs(deltaX) > mTouchSlop) {
						mSwiping = true;
						mListView.requestDisallowInterceptTouchEvent(true);
						// the list must not treat this touch as a press or click any more
						MotionEvent cancel = MotionEvent.obtain(event);
						cancel.setAction(MotionEvent.ACTION_CANCEL);
						mListView.onTouchEvent(cancel);
						cancel.recycle();
					}
				}
				if (mSwiping) {
					mRow.setTranslationX(deltaX);
					return true;
				}
				return false;
			}

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				boolean wasSwiping = mSwiping;
				if (mSwiping) {
					mRow.setTranslationX(0);
					float deltaX = event.getX() - mStartX;
					if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(deltaX) > mListView.getWidth() / 4) {
						mCallback.onDismiss(mListView, new int[] { mPosition });
					}
				}
				mSwiping = false;
				mRow = null;
				return wasSwiping;
			}
		}
		return false;
	}
}
