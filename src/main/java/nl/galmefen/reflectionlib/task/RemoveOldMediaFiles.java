/*
 * Reads the chosen removal period, EVERY_TWO_WEEKS when none is stored, turns it into a cut-off
 * moment before now, and deletes each media item created before it: its files first, then its
 * database record. A period with no case in the switch returns before the database is read.
 */
package nl.galmefen.reflectionlib.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.Calendar;

import nl.galmefen.reflectionlib.AlarmManagerHelper;
import nl.galmefen.reflectionlib.db.DatabaseAdapter;
import nl.galmefen.reflectionlib.fragments.ReflectionBaseFragment;
import nl.galmefen.reflectionlib.model.MediaVO;
import nl.galmefen.reflectionlib.utils.FileUtils;

/**
 * Removes the media, files and records, created longer ago than the chosen removal period.
 * ON_SYNCHRONISATION removes nothing here; FileUploadTask removes those media after the upload.
 */
public class RemoveOldMediaFiles extends AsyncTask<Void, Void, Void> {

	private Context mContext;
	private ReflectionBaseFragment.DatabaseCommunication mDatabaseCommunication;

	public RemoveOldMediaFiles(Context context, ReflectionBaseFragment.DatabaseCommunication databaseCommunication) {
		mContext = context;
		mDatabaseCommunication = databaseCommunication;
	}

	@Override
	protected Void doInBackground(Void... params) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// valueOf throws IllegalArgumentException when the stored text is not the name of a
		// RemoveDataPeriod constant.
		AlarmManagerHelper.RemoveDataPeriod period = AlarmManagerHelper.RemoveDataPeriod.valueOf(prefs.getString(
				AlarmManagerHelper.PREF_REMOVE_DATA_PERIOD, AlarmManagerHelper.RemoveDataPeriod.EVERY_TWO_WEEKS.name()));

		Calendar limit = Calendar.getInstance();
		// Example: EVERY_MONTH run on any day gives a limit one calendar month earlier, at the
		// same time of day.
		switch (period) {
			case EVERY_TWO_WEEKS:
				limit.add(Calendar.WEEK_OF_YEAR, -2);
				break;
			case EVERY_MONTH:
				limit.add(Calendar.MONTH, -1);
				break;
			case EVERY_THREE_MONTHS:
				limit.add(Calendar.MONTH, -3);
				break;
			default:
				return null;
		}

		DatabaseAdapter dbAdapter = mDatabaseCommunication.getDatabase();
		for (MediaVO media : dbAdapter.getMediaFiles(null)) {
			if (media.getCreatedOn().before(limit)) {
				// Notes have no files, so for them only the record is deleted.
				if (!MediaVO.MediaType.NOTE.equals(media.getType())) {
					FileUtils.deleteFile(media.getFile());
					FileUtils.deleteFile(media.getPreviewFile());
				}
				// The record is deleted after the files, so the paths from the MediaVO are still
				// known when the files go.
				dbAdapter.deleteMedia(media.getId());
			}
		}
		return null;
	}
}
