/*
 * Robolectric tests that drive the widget end to end: a sticky battery broadcast is sent, the
 * widget is placed through a shadowed AppWidgetManager, and every queued UpdateService start is
 * then run by hand so the drawn views can be inspected. The shadow, one reused service controller
 * and the placed widget id sit in fields shared by the helpers. Other tests call
 * UpdateService.buildUpdate directly, replay a package upgrade through the manifest receivers, and
 * check that ActiveAppWidgetIdsManager reports new ids.
 */
package raldeto.soft.BATTERY;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.ShadowWidgets.class)
public class WidgetTest {
	/** Robolectric leaves updateAppWidget(ComponentName, RemoteViews) unshadowed: hand it to the shadow's id form. */
	@Implements(AppWidgetManager.class)
	public static class ShadowWidgets extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Sends the views to every id placed for that provider, so a provider-wide update
			// shows up in getViewFor.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences pref = app.getSharedPreferences(Widget.PREF_FILE, 0);
	private ShadowWidgets widgets;
	/**
	 * One controller is kept across starts, like a running service; widgetLifeCycle sets it to
	 * null to force a fresh service.
	 */
	private ServiceController<Widget.UpdateService> service;
	private int widgetId;

	@Before
	public void setUp() {
		// registerIdsTellsNewWidgets shows that after this call an id seen before counts as new
		// again.
		Widget.clearSettings(app);
		widgets = (ShadowWidgets) shadowOf(AppWidgetManager.getInstance(app));
	}

	private void battery(int level) {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100);
		battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
		// Fixed extras that tapOpensBonusInfo expects back: 4120 mV and 315, shown as 31.5 °C.
		battery.putExtra(BatteryManager.EXTRA_VOLTAGE, 4120).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315);
		battery.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
		// Sticky, so BonusInfo can still read it later through registerReceiver(null, ...).
		app.sendStickyBroadcast(battery);
		// Lets registered receivers handle the broadcast before the helper returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs each UpdateService start still pending on one service, as the system would. */
	private void runStartedServices() {
		Intent started;
		while((started = shadowOf(app).getNextStartedService()) != null) {
			// Other started services are dropped from the queue without being run.
			if(!Widget.UpdateService.class.getName().equals(started.getComponent().getClassName())) continue;
			if(service == null) service = Robolectric.buildService(Widget.UpdateService.class, started).create();
			// Flags 0 and start id 1 for every start.
			service.withIntent(started).startCommand(0, 1);
		}
	}

	private void placeWidget(int level) {
		battery(level);
		// Placing the widget queues whatever starts the provider makes; runStartedServices then
		// runs them so the views get drawn.
		widgetId = widgets.createWidget(Widget.class, R.layout.widget);
		runStartedServices();
	}

	private int picture(View root, int id) {
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) root.findViewById(id)).getDrawable();
		// Resource id the bitmap was decoded from, or 0 when the view has no drawable, so it can
		// be compared with R.drawable ids.
		return drawable == null ? 0 : shadowOf(drawable.getBitmap()).getCreatedFromResId();
	}

	@Test
	public void widgetShowsBatteryLevel() {
		placeWidget(80);
		View view = widgets.getViewFor(widgetId);
		// 80 of 100 shows red75, as levelPicksItsState also checks.
		assertEquals(R.drawable.red75, picture(view, R.id.result));
		assertNotNull(((ImageView) view.findViewById(R.id.text)).getDrawable());

		battery(5);
		runStartedServices();
		// With the same service still alive, a drop to 5 redraws as red1.
		assertEquals(R.drawable.red1, picture(widgets.getViewFor(widgetId), R.id.result));
	}

	@Test
	public void tapOpensBonusInfo() {
		placeWidget(80);
		widgets.getViewFor(widgetId).findViewById(R.id.result).performClick();
		// Lets the widget's click intent run before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(BonusInfo.class.getName(), opened.getComponent().getClassName());

		// Built from the very intent the widget sent, and it reads the sticky broadcast that
		// placeWidget sent.
		Activity info = Robolectric.buildActivity(BonusInfo.class, opened).setup().get();
		assertEquals("Status: charging", ((TextView) info.findViewById(R.id.status)).getText().toString());
		assertEquals("Voltage: 4120 mV", ((TextView) info.findViewById(R.id.voltage)).getText().toString());
		assertEquals("Temperature: 31.5 \u00B0C", ((TextView) info.findViewById(R.id.temperature)).getText().toString());
		assertEquals("Technology: Li-ion", ((TextView) info.findViewById(R.id.technology)).getText().toString());
		((ViewGroup) info.findViewById(R.id.bonusInfoButtons)).getChildAt(0).performClick();
		assertEquals(Themes.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		info.findViewById(R.id.backButton).performClick();
		assertTrue(info.isFinishing());
	}

	@Test
	public void themePickRedrawsInThatTheme() {
		placeWidget(30);
		Activity themes = Robolectric.buildActivity(Themes.class).setup().get();
		ViewGroup buttons = (ViewGroup) themes.findViewById(R.id.themesButtons);
		String[] names = app.getResources().getStringArray(R.array.themes);
		// One button per entry of the themes array, with index 1 labelled Green.
		assertEquals(names.length, buttons.getChildCount());
		assertEquals("Green", ((Button) buttons.getChildAt(1)).getText());

		buttons.getChildAt(1).performClick();
		// The label is stored in lower case as the current theme.
		assertEquals("green", pref.getString(Widget.KEY_CUR_THEME, null));
		Intent started = shadowOf(app).peekNextStartedService();
		// The start carries the new-widget flag, so the redraw happens even though the level has
		// not changed.
		assertTrue(started.getBooleanExtra(Widget.EXTRA_NEW_WIDGET, false));
		runStartedServices();
		// 30 of 100 in the green theme draws green25.
		assertEquals(R.drawable.green25, picture(widgets.getViewFor(widgetId), R.id.result));

		buttons.getChildAt(1).performClick();
		// Picking the theme already chosen starts nothing.
		assertNull(shadowOf(app).getNextStartedService());
		themes.findViewById(R.id.themesBackButton).performClick();
		assertTrue(themes.isFinishing());
	}

	@Test
	public void widgetLifeCycle() {
		Widget widget = new Widget();
		// onEnabled marks setup as complete before any widget is placed.
		widget.onEnabled(app);
		assertTrue(pref.getBoolean(Widget.KEY_SETUP_COMPLETE, false));
		placeWidget(80);

		// Removing the task schedules an alarm.
		service.get().onTaskRemoved(null);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

		service.destroy();
		// Destroying the service while widgets are enabled queues a new start of it.
		assertEquals(Widget.UpdateService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());

		// Dropping the controller makes runStartedServices build a fresh service for the queued
		// start.
		service = null;
		runStartedServices();
		widget.onDisabled(app);
		assertFalse(pref.contains(Widget.KEY_SETUP_COMPLETE));
		assertTrue(pref.getBoolean(Widget.KEY_AUTH, false));
		// onDisabled clears the setup flag, sets KEY_AUTH and stops the service.
		assertEquals(Widget.UpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Kept so it can be checked after destroy, when the service is gone.
		BatteryInfo receiver = service.get().batteryInfo;
		service.destroy();
		// After onDisabled, destroy queues no restart, unregisters that receiver and removes the
		// stored level.
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).contains(receiver));
		assertFalse(pref.contains(Widget.KEY_LEVEL));
	}

	private void upgrade(String packageName) throws Exception {
		Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + packageName));
		for(ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(replaced, 0)) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, replaced);
		}
	}

	@Test
	public void upgradeForcesRedrawOfThisAppOnly() throws Exception {
		pref.edit().putInt(Widget.KEY_LEVEL, 80).commit();
		upgrade("com.example.other");
		// An upgrade of another package leaves the stored level alone and starts nothing.
		assertEquals(80, pref.getInt(Widget.KEY_LEVEL, -1));
		assertNull(shadowOf(app).getNextStartedService());

		upgrade(app.getPackageName());
		assertFalse(pref.contains(Widget.KEY_LEVEL));
		// The app's own upgrade drops the level and starts the service with the new-widget flag.
		assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra(Widget.EXTRA_NEW_WIDGET, false));
	}

	@Test
	public void levelPicksItsState() {
		Widget.UpdateService update = Robolectric.buildService(Widget.UpdateService.class).create().get();
		int[][] cases = {
			{100, 100, R.drawable.red100}, {99, 100, R.drawable.red75}, {50, 100, R.drawable.red50},
			{1, 100, R.drawable.red1}, {0, 100, R.drawable.red0}, {40, 50, R.drawable.red75}, {30, 0, R.drawable.red25}};
		for(int[] c : cases) {
			pref.edit().putInt(Widget.KEY_LEVEL, c[0]).putInt(Widget.KEY_SCALE, c[1]).commit();
			// Passing true forces views to be built even when the level is unchanged; apply
			// inflates them so the picture can be read.
			View view = update.buildUpdate(app, true).apply(app, null);
			assertEquals(c[0] + "/" + c[1], c[2], picture(view, R.id.result));
		}

		Context lastStateZero = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				Resources res = super.getResources();
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public int[] getIntArray(int id) {
						// Every int-array lookup returns {100, 50, 0}, so buildUpdate sees a list
						// whose last entry is 0; with 10 of 100 the expected result is red0.
						return new int[] {100, 50, 0};
					}
				};
			}
		};
		pref.edit().putInt(Widget.KEY_LEVEL, 10).putInt(Widget.KEY_SCALE, 100).commit();
		assertEquals(R.drawable.red0, picture(update.buildUpdate(lastStateZero, true).apply(app, null), R.id.result));
	}

	@Test
	public void unchangedLevelIsRedrawnOnlyForNewWidget() {
		Widget.UpdateService update = Robolectric.buildService(Widget.UpdateService.class).create().get();
		pref.edit().putInt(Widget.KEY_LEVEL, 60).commit();
		assertNotNull(update.buildUpdate(app, false));
		// The same level of 60 a second time, without the new-widget flag, yields no views.
		assertNull(update.buildUpdate(app, false));
		// The flag forces views again for the unchanged level.
		assertNotNull(update.buildUpdate(app, true));
	}

	@Test
	public void registerIdsTellsNewWidgets() {
		assertTrue(ActiveAppWidgetIdsManager.registerIds(app, new int[] {7}));
		assertFalse(ActiveAppWidgetIdsManager.registerIds(app, new int[] {7}));
		// True because 8 is new, even though 7 was already known.
		assertTrue(ActiveAppWidgetIdsManager.registerIds(app, new int[] {7, 8}));
		Widget.clearSettings(app);
		// After Widget.clearSettings, 7 counts as new again.
		assertTrue(ActiveAppWidgetIdsManager.registerIds(app, new int[] {7}));
	}
}
