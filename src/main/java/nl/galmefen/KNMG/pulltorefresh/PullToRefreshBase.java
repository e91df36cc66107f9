package nl.galmefen.KNMG.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Wraps a scrollable view (the refreshable view) and lets the user pull it past its start or its
 * end. While pulling the listener hears PULL_TO_REFRESH or, beyond the threshold,
 * RELEASE_TO_REFRESH; letting go beyond the threshold calls onRefresh, with getCurrentMode telling
 * which end was pulled. Only the ends that the mode permits respond.
 */
public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean permitsPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsPullFromEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public enum State {
		RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnPullEventListener<V extends View> {
		void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction);
	}

	/** Touch distance is divided by this, so the view moves slower than the finger. */
	private static final float FRICTION = 2.0f;
	private static final int THRESHOLD_DP = 60;

	protected final T mRefreshableView;
	private Mode mMode = Mode.PULL_FROM_START;
	private Mode mCurrentMode = Mode.PULL_FROM_START;
	private State mState = State.RESET;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnPullEventListener<T> mOnPullEventListener;
	private final int mTouchSlop;
	private final int mThreshold;
	private float mInitialY;
	private boolean mIsBeingDragged = false;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mThreshold = Math.round(THRESHOLD_DP * context.getResources().getDisplayMetrics().density);
		mRefreshableView = createRefreshableView(context);
		super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context);

	/**
	 * Called when the pull state changes, before the listener hears it.
	 */
	protected void onStateChanged(State state) {
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	public final Mode getCurrentMode() {
		return mCurrentMode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public final void setOnPullEventListener(OnPullEventListener<T> listener) {
		mOnPullEventListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mMode == Mode.DISABLED)
			return false;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mInitialY = event.getY();
				mIsBeingDragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mIsBeingDragged)
					startPullIfReady(event.getY());
				break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mMode == Mode.DISABLED)
			return false;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mInitialY = event.getY();
				mIsBeingDragged = false;
				return true;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				if (!mIsBeingDragged)
					startPullIfReady(event.getY());
				if (mIsBeingDragged) {
					pullTo(event.getY());
					if (event.getAction() == MotionEvent.ACTION_UP)
						release();
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (mIsBeingDragged) {
					scrollTo(0, 0);
					mIsBeingDragged = false;
					setState(State.RESET);
				}
				return true;
		}
		return false;
	}

	/**
	 * Starts a pull when the finger moved past the touch slop towards a permitted end that the
	 * refreshable view has reached.
	 */
	private void startPullIfReady(float y) {
		float dy = y - mInitialY;
		if (dy > mTouchSlop && mMode.permitsPullFromStart() && !mRefreshableView.canScrollVertically(-1)) {
			mCurrentMode = Mode.PULL_FROM_START;
			mIsBeingDragged = true;
		} else if (dy < -mTouchSlop && mMode.permitsPullFromEnd() && !mRefreshableView.canScrollVertically(1)) {
			mCurrentMode = Mode.PULL_FROM_END;
			mIsBeingDragged = true;
		}
	}

	private void pullTo(float y) {
		float dy = mCurrentMode == Mode.PULL_FROM_START ? y - mInitialY : mInitialY - y;
		int distance = Math.max(0, Math.round(dy / FRICTION));
		scrollTo(0, mCurrentMode == Mode.PULL_FROM_START ? -distance : distance);
		setState(distance >= mThreshold ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
	}

	private void release() {
		boolean refresh = mState == State.RELEASE_TO_REFRESH;
		scrollTo(0, 0);
		mIsBeingDragged = false;
		setState(State.RESET);
		if (refresh && mOnRefreshListener != null)
			mOnRefreshListener.onRefresh(this);
	}

	private void setState(State state) {
		if (state == mState)
			return;
		mState = state;
		onStateChanged(state);
		if (mOnPullEventListener != null)
			mOnPullEventListener.onPullEvent(this, state, mCurrentMode);
	}
}
