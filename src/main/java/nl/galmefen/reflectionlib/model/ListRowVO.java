/*
 * Holds one row of a list, built either from a media item or from a date string; the constructor
 * used leaves the other field null, and a separate flag marks the row for deletion.
 */
package nl.galmefen.reflectionlib.model;

public class ListRowVO {
	private String mDate;
	private MediaVO mMediaVO;
	private boolean mForDelete;

	public ListRowVO(MediaVO mediaVO) {
		this.mMediaVO = mediaVO;
	}

	public ListRowVO(String date) {
		this.mDate = date;
	}

	public String getDate() {
		return mDate;
	}

	public void setDate(String date) {
		this.mDate = date;
	}

	public MediaVO getMediaVO() {
		return mMediaVO;
	}

	public void setMediaVO(MediaVO mediaVO) {
		this.mMediaVO = mediaVO;
	}

	public boolean isForDelete() {
		return mForDelete;
	}

	public void setForDelete(boolean forDelete) {
		this.mForDelete = forDelete;
	}
}
