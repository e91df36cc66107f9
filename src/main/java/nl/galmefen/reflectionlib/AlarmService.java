package nl.galmefen.reflectionlib;

import android.app.IntentService;
import android.content.Intent;

/**
 * Started by the alarms that AlarmManagerHelper sets; hands the alarm back to AlarmManagerHelper.
 */
public class AlarmService extends IntentService {

	public AlarmService() {
		super(AlarmService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AlarmManagerHelper.handleAlarm(this, intent.getExtras());
	}
}
