package nl.galmefen.KNMG.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Define an interface to change the text labels on a LoadingLayout
 * 
 */
public interface ILoadingLayout {

	/**
	 * Set the label shown when user has pulled and intermediate state.
	 * 
	 * @param pullLabel - Label to display
	 */
	void setPullLabel(CharSequence pullLabel);

	/**
	 * Set the label shown during when refreshing.
	 * 
	 * @param refreshingLabel - Label to display
	 */
	void setRefreshingLabel(CharSequence refreshingLabel);

	/**
	 * Set the label shown when user has pulled enough for a refresh.
	 * 
	 * @param releaseLabel - Label to display
	 */
	void setReleaseLabel(CharSequence releaseLabel);
	
	void setLastUpdatedLabel(CharSequence lastUpdatedLabel);

	/**
	 * Set the Typeface for the Header Loading Layout. Useful if you want to
	 * change the font.
	 * 
	 * @param tf - Typeface to use.
	 */
	public void setTextTypeface(Typeface tf);

	/**
	 * <p>
	 * Set the Drawable to be used for the loading drawable.
	 * </p>
	 * 
	 * @param drawable - Drawable to use
	 */
	public void setLoadingDrawable(Drawable drawable);
}
