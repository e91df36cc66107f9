/*
 * Schedules recurring reminders through AlarmManager and posts a notification when the notify type
 * fires. Each AlarmType's next due time is stored in the default SharedPreferences under the
 * type's name. The alarm is set with a PendingIntent to AlarmService, whose request code and extra
 * are both the type's ordinal. createAlarm(boolean) derives the due time from the user's chosen
 * period, or cancels the alarm when no time results. handleAlarm takes a bundle holding the
 * ordinal, acts on that type, then reschedules it after clearing the stored time.
 */
package nl.galmefen.reflectionlib;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.Calendar;
import java.util.TimeZone;

public class AlarmManagerHelper extends BroadcastReceiver	{

	/**
	 * The stored preference values are enum constant names, read back with valueOf. Renaming a
	 * constant therefore makes an already saved value throw on read.
	 */
	public static final String PREF_NOTIFICATION_PERIOD = "NOTIFICATION_PERIOD";
	public static final String PARAM_TYPE_ID = "ID";
	public static final String PREF_SYNCHRONISATION_TYPE = "SYNCHRONISATION_TYPE";
	public static final String PREF_REMOVE_DATA_PERIOD = "REMOVE_DATA_PERIOD";


	public static enum AlarmType {
		NOTIFY_USER(14), REMOVE_DATA(14), SYNCHRONISE_DATA(14);
 
	    private int mDaysInterval;
 
	    AlarmType(int i) {
	    	mDaysInterval = i;
	    }
	    
	    public int getDefaultDaysInterval(){
	    	return this.mDaysInterval;
	    }
	}
	
	public static enum NotificationPeriod {
		NEVER, EVERY_WEEK, EVERY_TWO_WEEKS
	}
	
	public static enum SynchronisationType {
		WIFI_ONLY, synchronizationType, WIFI_AND_MOBILE
	}
	
	public static enum RemoveDataPeriod {
		EVERY_TWO_WEEKS, EVERY_MONTH, EVERY_THREE_MONTHS, ON_SYNCHRONISATION
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Passing false keeps a stored due time that is still in the future, so repeated
		// broadcasts do not push the reminder further back.
		createAlarm(context, AlarmType.NOTIFY_USER, false);
	}
	
	@SuppressLint("NewApi")
	private static void setAlarm(Context context, Calendar calendar,PendingIntent pIntent) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		
		// From API 19, set() may be batched and delayed, so setExact is used to fire at the stored
		// time.
		if (Build.VERSION.SDK_INT >= 19) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis(), pIntent);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis(), pIntent);
		}
	}

	private static void deleteAlarm(Context context, PendingIntent pIntent) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pIntent);
	}
	
	public static void handleAlarm(Context context, Bundle bundle) {
		// Maps back the ordinal written by createPendingIntent. A missing extra reads as 0, which
		// is NOTIFY_USER.
		AlarmType typeId = AlarmType.values()[bundle.getInt(PARAM_TYPE_ID)];
		handleAlarmInteral(context, typeId);
		// Passing true drops the stored time that just fired, so the next due time is computed
		// fresh from the current period.
		createAlarm(context, typeId, true);

	}	

	private static void handleAlarmInteral(Context context, AlarmType typeId ) {
		switch (typeId) {
			case NOTIFY_USER:
				showNotification(context);
				break;
			case SYNCHRONISE_DATA:
				break;
			case REMOVE_DATA:
				break;
		}
	}
	
	private static void showNotification(Context context){
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.notification_title))
				.setContentText(context.getString(R.string.notification_text));

		Intent resultIntent = new Intent("nl.galmefen.reflection");
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = mBuilder.build();  
		// Auto-cancel removes the notification when the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		// The fixed id 103 makes each new notification replace the previous one instead of
		// stacking up.
		mNotificationManager.notify(103, notification);
	}
	
	private static PendingIntent createPendingIntent(Context context, AlarmType type) {
		Intent alarmIntent = new Intent(context, AlarmService.class);
		alarmIntent.putExtra(PARAM_TYPE_ID, type.ordinal());
		// Using the ordinal as the request code gives each type its own PendingIntent.
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing one, and deleteAlarm can cancel
		// it by rebuilding an equal intent.
		return PendingIntent.getService(context, type.ordinal(), alarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static void createAlarm(Context context, AlarmType type, Calendar calendar) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// save the alarm
		SharedPreferences.Editor editor = preferences.edit();
		// Storing the time before setting the alarm lets later createAlarm(boolean) calls keep
		// this time instead of computing a new one.
		editor.putLong(type.name(), calendar.getTimeInMillis());
		editor.apply();

		setAlarm(context, calendar, createPendingIntent(context, type));
	}
	
	public static void createAlarm(Context context, AlarmType type, boolean deleteExistingDate) {
		
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		if(deleteExistingDate){
			SharedPreferences.Editor edit = preferences.edit();
			edit.remove(type.name());
			edit.commit();
		}
	
		Calendar now = Calendar.getInstance(); 
		Calendar runtime = getAlarmTypeDays(context, type);
		// A null runtime, as with the NEVER period, cancels any pending alarm of this type. The
		// stored time stays unless it was cleared above.
		if(null == runtime){
			deleteAlarm(context, createPendingIntent(context, type));
		}else{
			long defaultValue = runtime.getTimeInMillis();
			long runningTime = preferences.getLong(type.name(), defaultValue);
			
			// If nothing is stored, getLong returns the freshly computed time, which lies in the
			// future and is used as is. Example: on EVERY_WEEK with a saved time two days ahead,
			// the alarm stays at that saved time. If the saved time was yesterday, it is replaced
			// by one week from now.
			if(System.currentTimeMillis() >= runningTime){
				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong(type.name(), defaultValue);
				editor.apply();
				now.setTimeInMillis(defaultValue);
			}else{
				now.setTimeInMillis(runningTime);
			}
			
			createAlarm(context, type, now);
		}
	}
	
	private static Calendar getAlarmTypeDays(Context context, AlarmType alarmType){
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		Calendar cal = Calendar.getInstance();
		// Adding weeks in UTC advances the time by exactly 7×24 hours, unaffected by local
		// daylight-saving shifts.
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(System.currentTimeMillis());
		
		String value;
		
		switch(alarmType){
			case NOTIFY_USER:
				// With no preference saved, the default is NEVER, so no notification alarm is set
				// until the user picks a period.
				value = preferences.getString(PREF_NOTIFICATION_PERIOD, NotificationPeriod.NEVER.name());
				NotificationPeriod period = NotificationPeriod.valueOf(value);
				
				switch(period){
					case NEVER:
						return null;
					case EVERY_WEEK:
						cal.add(Calendar.WEEK_OF_YEAR, 1);
						return cal;
					case EVERY_TWO_WEEKS:
						cal.add(Calendar.WEEK_OF_YEAR, 2);
						return cal;
					default:
						return null;
				
				}				
			case SYNCHRONISE_DATA:
				break;
			case REMOVE_DATA:
				value = preferences.getString(PREF_REMOVE_DATA_PERIOD, RemoveDataPeriod.EVERY_TWO_WEEKS.name());
				RemoveDataPeriod removeDataPeriod =  RemoveDataPeriod.valueOf(value);
				
				switch(removeDataPeriod){
					case EVERY_TWO_WEEKS:
						break;
					case EVERY_MONTH:
						break;
					case EVERY_THREE_MONTHS:
						break;
					case ON_SYNCHRONISATION:
					default:
						break;
				}
				
				break;
		}
		
		return null;
	}
}
