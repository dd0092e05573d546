/*
 * Handles a broadcast whose data string contains this app's package_name resource. It then wipes
 * the widget's stored settings and starts UpdateService with the new-widget flag, which forces a
 * full redraw with fresh state.
 */
package raldeto.soft.BATTERY;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Upgrade extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	// This is a substring match on the data string, such as a package URI, so any data
    	// containing the package name passes.
    	if(intent.getDataString().contains(context.getResources().getString(R.string.package_name))) {
    		Widget.clearSettings(context);
    		Intent forceUpIntent = new Intent(context, Widget.UpdateService.class);
    		forceUpIntent.putExtra(Widget.EXTRA_NEW_WIDGET, true);
    		context.startService(forceUpIntent);
    	}
    }
}
