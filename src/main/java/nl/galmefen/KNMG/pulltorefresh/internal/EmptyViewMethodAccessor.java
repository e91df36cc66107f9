package nl.galmefen.KNMG.pulltorefresh.internal;

import android.view.View;

/**
 * Allows PullToRefresh's to easily call setEmptyView on it's Subclasses
 * 
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Calls upto the setEmptyView() method on the actual implementation instance.
	 */
	public void setEmptyViewInternal(View view);

	public void setEmptyView(View view);
}
