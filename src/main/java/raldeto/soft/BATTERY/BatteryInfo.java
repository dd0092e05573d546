/*
 * On each battery-changed broadcast, saves the level (default 0) and scale (default 100) to the
 * widget preferences and commits them before starting Widget.UpdateService, so both values are
 * already stored when that start is issued.
 */
package raldeto.soft.BATTERY;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;

public class BatteryInfo extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
			SharedPreferences pref = context.getSharedPreferences(Widget.PREF_FILE, 0);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(Widget.KEY_LEVEL, intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
			editor.putInt(Widget.KEY_SCALE, intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
			editor.commit();
			context.startService(new Intent(context, Widget.UpdateService.class));
		}
	}
}
