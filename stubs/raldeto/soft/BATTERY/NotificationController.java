/* Stand-in for the ad push-notification controller (its settings: lb, lbNotification, senddroid,
 * sdID, apID, push_icon in BATTERY_NOPLAY/R.java). Ad services are not rebuilt: it stops itself. */
package raldeto.soft.BATTERY;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NotificationController extends Service {
	@Override
	public void onStart(Intent intent, int startId) {
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
