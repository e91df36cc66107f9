package nl.galmefen.reflectionlib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The OAuth tokens of a login. Parcelable so ReflectionFragmentManager can keep it in its saved
 * state; writeToParcel and the Parcel constructor use the same field order.
 */
public class LoginInfo implements Parcelable {

	private String mAccessToken;
	private String mRefreshToken;
	private String mUserName;
	/**
	 * Moment the access token expires, in ms since the epoch.
	 */
	private long mExpiryTime;

	public LoginInfo() {
	}

	private LoginInfo(Parcel in) {
		mAccessToken = in.readString();
		mRefreshToken = in.readString();
		mUserName = in.readString();
		mExpiryTime = in.readLong();
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String accessToken) {
		this.mAccessToken = accessToken;
	}

	public String getRefreshToken() {
		return mRefreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.mRefreshToken = refreshToken;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		this.mUserName = userName;
	}

	public long getExpiryTime() {
		return mExpiryTime;
	}

	public void setExpiryTime(long expiryTime) {
		this.mExpiryTime = expiryTime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mAccessToken);
		dest.writeString(mRefreshToken);
		dest.writeString(mUserName);
		dest.writeLong(mExpiryTime);
	}

	public static final Parcelable.Creator<LoginInfo> CREATOR = new Creator<LoginInfo>() {

		@Override
		public LoginInfo[] newArray(int size) {
			return new LoginInfo[size];
		}

		@Override
		public LoginInfo createFromParcel(Parcel source) {
			return new LoginInfo(source);
		}
	};
}
