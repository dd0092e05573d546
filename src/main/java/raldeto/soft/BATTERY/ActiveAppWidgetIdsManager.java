/*
 * Keeps the seen widget ids in a static set, loaded lazily from the widget preferences and saved
 * back only when a call adds one; clearing the cache makes the next call reload them.
 */
package raldeto.soft.BATTERY;

import java.util.HashSet;
import java.util.Set;

import android.content.Context;
import android.content.SharedPreferences;

public class ActiveAppWidgetIdsManager {
	private static Set<String> activeIds = null;

	public static boolean registerIds(Context context, int[] appWidgetIds) {
		SharedPreferences pref = context.getSharedPreferences(Widget.PREF_FILE, 0);
		if(activeIds == null) {
			activeIds = new HashSet<String>(pref.getStringSet(Widget.KEY_ACTIVE_IDS, new HashSet<String>()));
		}

		boolean isNewWidget = false;
		for(int i=0; i<appWidgetIds.length; i++) {
			// add returns false for an id already held, so {7, 8} after {7} still returns true
			// because of 8.
			if(activeIds.add(Integer.toString(appWidgetIds[i]))) {
				isNewWidget = true;
			}
		}
		if(isNewWidget) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putStringSet(Widget.KEY_ACTIVE_IDS, new HashSet<String>(activeIds));
			editor.commit();
		}
		return isNewWidget;
	}

	public static void clearActiveAppWidgetIds() {
		activeIds = null;
	}
}
