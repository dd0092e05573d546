/*
 * Cancels an alarm that starts the given service. It rebuilds a PendingIntent from the same
 * context, request code 0 and an intent naming that class, so it matches the repeating alarm
 * UpdateService sets on 4.4.2 devices. Extras are not part of that match.
 */
package raldeto.soft.BATTERY;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

public class Tools {	
		
	public static void cancelAlarmService(Class<? extends Service> alarmClass, Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
		Intent intent = new Intent(context, alarmClass);
		PendingIntent alarmIntent = PendingIntent.getService(context, 0, intent, 0);
		am.cancel(alarmIntent);    	
    }
}
