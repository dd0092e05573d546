/*
 * Screen without a title bar that shows the battery's status, voltage, temperature and technology
 * from the current battery broadcast, with click handlers to open Themes or close itself.
 */
package raldeto.soft.BATTERY;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class BonusInfo extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  requestWindowFeature(Window.FEATURE_NO_TITLE);
	  setContentView(R.layout.bonus_info);

	  // With a null receiver nothing is registered; the call only returns the last sticky battery
	  // intent, or null, which leaves the texts as the layout set them.
	  Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	  if(battery != null) {
			((TextView) findViewById(R.id.status)).setText("Status: " + statusName(battery.getIntExtra(BatteryManager.EXTRA_STATUS, 0)));
			((TextView) findViewById(R.id.voltage)).setText("Voltage: " + battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) + " mV");
			((TextView) findViewById(R.id.temperature)).setText("Temperature: " + battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0 + " \u00B0C");
			((TextView) findViewById(R.id.technology)).setText("Technology: " + battery.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
	  }
	}

	private static String statusName(int status) {
		switch(status) {
			case BatteryManager.BATTERY_STATUS_CHARGING: return "charging";
			case BatteryManager.BATTERY_STATUS_DISCHARGING: return "discharging";
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING: return "not charging";
			case BatteryManager.BATTERY_STATUS_FULL: return "full";
			// Also covers a missing status extra, which reads as 0.
			default: return "unknown";
		}
	}

	public void themes(View view) {
		startActivity(new Intent(this, Themes.class));
	}

	public void back(View view) {
		finish();
	}
}
