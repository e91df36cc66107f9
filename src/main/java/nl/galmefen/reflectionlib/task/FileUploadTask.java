/*
 * Uploads each stored media item not yet marked uploaded, one after another on a background
 * thread. Each item first goes into a temporary file: a note's title is written as bytes, and
 * other types are decrypted with their key. The file and a JSON description are sent as a
 * multipart request, and the reply counts as success only when its fileupload array holds one
 * entry with an empty error. On success the item is marked uploaded and saved, and with the
 * on-synchronisation removal setting it is deleted along with its files. A failed item is logged
 * and does not stop the loop.
 */
package nl.galmefen.reflectionlib.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import nl.galmefen.reflectionlib.AlarmManagerHelper;
import nl.galmefen.reflectionlib.db.DatabaseAdapter;
import nl.galmefen.reflectionlib.fragments.ReflectionBaseFragment;
import nl.galmefen.reflectionlib.model.MediaVO;
import nl.galmefen.reflectionlib.utils.BackendApi;
import nl.galmefen.reflectionlib.utils.FileUtils;
import nl.galmefen.reflectionlib.utils.LoginManager;
import nl.galmefen.reflectionlib.utils.SecurityUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadTask extends AsyncTask<Void, Void, Void> {

	private static final SimpleDateFormat DATE_FORMATER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");;

	private Context mContext;
	private ReflectionBaseFragment.DatabaseCommunication mDatabaseCommunication;
	/**
	 * Counts token refreshes after an unauthorized reply; it is never reset, so at most one
	 * refresh happens per task run, across all items.
	 */
	private int mAuthenticationErrorCount;
	private final LoginManager mLoginManager;

	public FileUploadTask(Context context, ReflectionBaseFragment.DatabaseCommunication databaseCommunication) {
		this.mAuthenticationErrorCount = 0;
		this.mContext = context;
		this.mDatabaseCommunication = databaseCommunication;
		this.mLoginManager = new LoginManager(this.mContext);
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		DatabaseAdapter dbAdapter = mDatabaseCommunication.getDatabase();
		List<MediaVO> mediaFiles = dbAdapter.getMediaFiles(null);
		boolean deleteOnUpload;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.mContext);
		// A missing preference falls back to EVERY_TWO_WEEKS; only ON_SYNCHRONISATION deletes
		// items right after upload.
		AlarmManagerHelper.RemoveDataPeriod period = AlarmManagerHelper.RemoveDataPeriod.valueOf(prefs.getString("REMOVE_DATA_PERIOD", AlarmManagerHelper.RemoveDataPeriod.EVERY_TWO_WEEKS.name()));
		deleteOnUpload = AlarmManagerHelper.RemoveDataPeriod.ON_SYNCHRONISATION.equals(period); 

		for (MediaVO media : mediaFiles) {
			if (!media.isUploaded()) {
				File tempFile = null;
				try {
					tempFile = FileUtils.createTempFile(this.mContext, media.getType());
					if (MediaVO.MediaType.NOTE.equals(media.getType())) {
						saveNoteToFile(media, tempFile);
					} else {
						File inputFile = new File(media.getFile());
						// The decrypted plaintext is sent, while the stored file stays encrypted.
						SecurityUtils.decrypt(dbAdapter, inputFile, tempFile, media.getKey());
					}

					if (uploadFileData(media, tempFile)) {
						// The uploaded flag and time are saved first. With deleteOnUpload the
						// record is then removed by id, with its files.
						media.setUploaded(true);
						media.setUploadedOn(Calendar.getInstance());
						dbAdapter.saveMedia(media);
					
						if (deleteOnUpload) {
							dbAdapter.deleteMedia(media.getId());
							// Uses the paths still held by the in-memory MediaVO after its row is
							// gone.
							FileUtils.deleteFile(media.getFile());
							FileUtils.deleteFile(media.getPreviewFile());
						}
					}
				} catch (IOException e) {
					Log.e(FileUploadTask.class.getSimpleName(), e.getMessage(), e);
				} catch (Exception e) {
					Log.e(FileUploadTask.class.getSimpleName(), e.getMessage(), e);
				} finally {
					if (tempFile != null) {
						tempFile.delete();
					}
				}
			}
		}

		return null;
	}

	private void saveNoteToFile(MediaVO media, File tempFile) throws IOException {
		if (!tempFile.exists()) {
			tempFile.createNewFile();
		}
		FileOutputStream writer = new FileOutputStream(tempFile);
		// getBytes without an argument uses the platform default charset.
		writer.write(media.getTitle().getBytes());
		writer.close();
	}

	private boolean uploadFileData(MediaVO media, File tmpFile) throws IOException, JSONException {
		boolean isSuccess = false;
		String requestURL;
		DatabaseAdapter dbAdapter = mDatabaseCommunication.getDatabase();
		try {
			// The token is read again on each call, so the retry picks up the refreshed one.
			requestURL = BackendApi.getUploadFileUrl() + "?access_token=" + this.mLoginManager.getAccessToken(dbAdapter);

			MultiPartUtility multipart = new MultiPartUtility(this.mContext.getApplicationContext(), requestURL, "UTF-8");

			JSONObject mediaJSON = getMediaAsJson(media);
			multipart.addFormField(mediaJSON);

			multipart.addFilePart("fileupload", tmpFile);

			List<String> response = multipart.finish();

			StringBuilder serverText = new StringBuilder();
			for (String line : response) {
				serverText.append(line);
			}

			JSONObject jsonObject = new JSONObject(serverText.toString());
			JSONArray fileUploadArr = jsonObject.getJSONArray("fileupload");
			// Any other array length, or a non-empty error, leaves the result false; a reply of
			// {"fileupload":[{}]} succeeds, since optString gives an empty string for a missing
			// key.
			if (fileUploadArr.length() == 1) {
				isSuccess = TextUtils.isEmpty(fileUploadArr.getJSONObject(0).optString("error"));
			}

		} catch (MultiPartUtility.UnauthorizedException e) {
			Log.e(FileUploadTask.class.getSimpleName(), e.getMessage(), e);
			// retry once with a fresh access token
			if (this.mAuthenticationErrorCount <= 0) {
				this.mAuthenticationErrorCount++;
				boolean requestNewAccessToken = mLoginManager.requestNewAccessToken(dbAdapter);
				if (requestNewAccessToken) {
					// The recursive call runs with the count at 1, so a second unauthorized reply
					// returns false instead of recursing again.
					isSuccess = uploadFileData(media, tmpFile);
				}
			}
		}

		return isSuccess;
	}

	private JSONObject getMediaAsJson(MediaVO media) throws JSONException {
		JSONObject mediajson = new JSONObject();
		
		mediajson.put("relid", 1);

		mediajson.put("typeobject", getTypeObjectText(media.getType()));
		mediajson.put("created_on", DATE_FORMATER.format(media.getCreatedOn().getTime()));
		// Both timestamps use the creation time, formatted with a numeric zone offset such as
		// +0100.
		mediajson.put("last_updated_on", DATE_FORMATER.format(media.getCreatedOn().getTime()));
		mediajson.put("assetid", media.getId());
		mediajson.put("title", media.getTitle());
		return mediajson;
	}

	private String getTypeObjectText(MediaVO.MediaType type) {
		String typeObjecctText;
		switch (type) {
		case NOTE:
			typeObjecctText = "text";			
			break;
		default:
			// Other types are sent lower-cased, e.g. PHOTO becomes photo, while notes go as text.
			typeObjecctText = type.name().toLowerCase();
			break;
		}
		return typeObjecctText;
	}

}
