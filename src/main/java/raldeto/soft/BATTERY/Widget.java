/*
 * Provides a battery-level home-screen widget and a nested service that redraws it. onUpdate
 * registers widget ids and starts UpdateService. The service registers a battery-change receiver
 * on its first start, and on later starts builds RemoteViews from the level and scale in the
 * shared preferences file. It picks a drawable named by theme plus threshold and can draw the
 * percentage as a text bitmap. Drawing metrics live in static fields that calculateMetrics fills
 * from resources, and createText depends on them. The KEY_AUTH flag decides whether a destroyed
 * service restarts itself or unregisters and clears its settings.
 */
package raldeto.soft.BATTERY;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.RemoteViews;

public class Widget extends AppWidgetProvider {
	/**
	 * This preferences file is shared by the provider, the service and the Themes screen.
	 */
	public static final String PREF_FILE = "battery";
	public static final String KEY_PREV_LEVEL = "prevLevel";
	public static final String KEY_LEVEL = "curLevel";
	public static final String KEY_SCALE = "scale";
	public static final String KEY_ACTIVE_IDS = "KEY_ACTIVE_IDS";
	public static final String KEY_SETUP_COMPLETE = "setupComplete";
	public static final String KEY_CUR_THEME = "KEY_CUR_THEME";
	/**
	 * KEY_AUTH is set true only in onDisabled. While it is absent or false,
	 * UpdateService.onDestroy restarts the service instead of shutting down.
	 */
	public static final String KEY_AUTH = "KEY_AUTH"; 
	/**
	 * This is the action of the click broadcast built in buildUpdate, and onReceive handles it by
	 * opening BonusInfo.
	 */
	public static final String MY_ACTION = "bonusInfo";
	public static final String EXTRA_NEW_WIDGET = "EXTRA_NEW_WIDGET";

	/**
	 * These static metrics stay zero until calculateMetrics runs. pxTextOffsetX and pxTextOffsetY
	 * are rewritten by createText on each draw.
	 */
	private static float dpi;
	private static int pxWidth, pxHeight;
	private static int pxTextX, pxTextY, pxTextSize, pxTextOffsetX, pxTextOffsetY;
	private static int dpWidth, dpHeight;
	private static int dpTextX, dpTextY, dpTextSize;
	private static int shadow, shadowColor, textColor;
	private static boolean alignTextHoriz, alignTextVert, DEBUG_PREV, drawText;

	/**
	 * Converts dp resource values to pixels using the display density, truncating with the int
	 * cast. For example, dpWidth 72 at density 1.5 gives pxWidth 108. This must run before
	 * createText, or the bitmap size would be zero.
	 */
	private static void calculateMetrics(Context context) {
		Resources res = context.getResources();
		dpWidth = res.getInteger(R.integer.dpWidth);
		dpHeight = res.getInteger(R.integer.dpHeight);
		dpTextX = res.getInteger(R.integer.dpTextX);
		dpTextY = res.getInteger(R.integer.dpTextY);
		dpTextSize = res.getInteger(R.integer.dpTextSize);
		shadow = res.getInteger(R.integer.shadow);
		shadowColor = res.getColor(R.color.shadowColor);
		textColor = res.getColor(R.color.textColor);
		alignTextHoriz = res.getBoolean(R.bool.textAlignHoriz);
		alignTextVert = res.getBoolean(R.bool.textAlignVert);
		DEBUG_PREV = res.getBoolean(R.bool.DEBUG_PREV);
		drawText = res.getBoolean(R.bool.drawText);
		
		dpi = context.getResources().getDisplayMetrics().density;
		pxWidth = (int) (dpWidth * dpi);
		pxHeight = (int) (dpHeight * dpi);
		
		pxTextX = (int) (dpTextX * dpi);
		pxTextY = (int) (dpTextY * dpi);

		pxTextSize = (int) (dpTextSize * dpi);
	}
	
    @Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		calculateMetrics(context);
		// The result of registerIds becomes the service's new-widget flag, which decides whether
		// buildUpdate may skip an unchanged level.
		boolean isNewWidget = ActiveAppWidgetIdsManager.registerIds(context, appWidgetIds);
		Intent intent = new Intent(context, UpdateService.class);
		intent.putExtra(Widget.EXTRA_NEW_WIDGET, isNewWidget);		
		context.startService(intent);
	}
	
	/**
	 * Removes every stored key except KEY_CUR_THEME, so the chosen theme survives a reset. With a
	 * null context, only the in-memory id list is cleared.
	 */
	public static void clearSettings(Context context) {
		ActiveAppWidgetIdsManager.clearActiveAppWidgetIds();

		if(context != null) {
			SharedPreferences pref = context.getSharedPreferences(PREF_FILE, 0);
		    SharedPreferences.Editor editor = pref.edit();
		    editor.remove(KEY_PREV_LEVEL);
		    editor.remove(KEY_LEVEL);
		    editor.remove(KEY_SCALE);
		    editor.remove(KEY_ACTIVE_IDS);
		    editor.remove(KEY_SETUP_COMPLETE);
		    editor.remove(KEY_AUTH);
		    editor.commit();
		}
	}

	@Override
	public void onEnabled(Context context) {
		// Starts from a clean state and then marks setup complete. The check below reads the key
		// that clearSettings has just removed.
		clearSettings(context);
		
		super.onEnabled(context);
		calculateMetrics(context);
		
		SharedPreferences pref = context.getSharedPreferences(PREF_FILE, 0);					
		if(pref.getBoolean(KEY_SETUP_COMPLETE, false) == false) {
			SharedPreferences.Editor editor = pref.edit();
		    editor.putBoolean(KEY_SETUP_COMPLETE, true);
		    editor.commit();
		}			
	}
	
	@Override
	public void onDisabled(Context context) {
        super.onDisabled(context);
        
        // KEY_AUTH is written after clearSettings, because clearSettings removes that key.
        // Reversing the order would leave the service restarting itself forever.
        clearSettings(context);
        
		SharedPreferences pref = context.getSharedPreferences(PREF_FILE, 0);					
		SharedPreferences.Editor editor = pref.edit();
	    editor.putBoolean(KEY_AUTH, true);
	    editor.commit();
	    
        try {
        	// Any exception from stopping the service is ignored. The service's onDestroy then
        	// sees KEY_AUTH and shuts down.
        	context.stopService(new Intent(context, UpdateService.class));
        } catch(Exception ex) {
        }
    }
	
	@Override
    public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// super dispatches the standard widget broadcasts to onUpdate and the related callbacks.
		// Only MY_ACTION, sent by a widget tap, opens BonusInfo, and FLAG_ACTIVITY_NEW_TASK is
		// required because the context is not an Activity.
		if (intent.getAction().equals(MY_ACTION)) {
			Intent bonusInfoActivity = new Intent(context, BonusInfo.class);
			bonusInfoActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(bonusInfoActivity);
		}		
	}

	/**
	 * Draws the percentage text into a transparent bitmap sized pxWidth by pxHeight. A shadow copy
	 * is drawn first, shifted by shadow pixels, then the text in textColor on top. Centering
	 * example: pxWidth 108 and text 40 wide give an offset of 34, added to pxTextX. When only one
	 * axis is aligned, the other axis keeps its offset from the previous call, which starts at 0.
	 */
	private static Bitmap createText(Context context, String batteryState) {
		Bitmap myBitmap = Bitmap.createBitmap(pxWidth, pxHeight, Bitmap.Config.ARGB_4444);
		Canvas myCanvas = new Canvas(myBitmap);
		if(DEBUG_PREV) myCanvas.drawColor(0xFFFFFFFF);

		Paint paint = new Paint();
		// The font asset is loaded again on every call.
		Typeface font = Typeface.createFromAsset(context.getAssets(), "font.ttf");
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setTypeface(font);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(pxTextSize);
				
		if(alignTextHoriz || alignTextVert) {
			Rect bounds = new Rect();
			paint.getTextBounds(batteryState, 0, batteryState.length(), bounds);
			
			if(alignTextHoriz) {
				int pxTextWidth = bounds.right - bounds.left;
				pxTextOffsetX = (pxWidth - pxTextWidth) / 2;
			}
			
			if(alignTextVert) {
				int pxTextHeight = bounds.bottom - bounds.top;
				pxTextOffsetY = (pxHeight - pxTextHeight) / 2;	
			}
			
		} else {
			pxTextOffsetX = pxTextOffsetY = 0;
		}
							
		paint.setColor(shadowColor);
		myCanvas.drawText(batteryState, pxTextX + pxTextOffsetX + shadow, pxTextY + pxTextOffsetY + shadow, paint);

		paint.setColor(textColor);
		paint.setTextSize(pxTextSize);
		myCanvas.drawText(batteryState, pxTextX + pxTextOffsetX, pxTextY + pxTextOffsetY, paint);
		
		return myBitmap;
	}
	
	public static class UpdateService extends Service {
		/**
		 * 15 × 60 × 1000 = 900000 ms, which is 15 minutes.
		 */
		private static final long BUG_FIX_ALARM_INTERVAL = 15*60*1000;
		private static final String BUG_FIX_RESTART_INTENT = "BUG_FIX_RESTART_INTENT";
		/**
		 * This cached result stays null until the first onStart computes it.
		 */
		private static Boolean IS_ON_KITKAT_4_4_2 = null;

		/**
		 * While this is null, the battery receiver is not registered. The first onStart only
		 * registers it and does no drawing.
		 */
		BatteryInfo batteryInfo = null;
		
	    @Override
	    public void onCreate() {
	    	super.onCreate();
	    	System.out.println("---SERVICE onCreate---");
	    	batteryInfo = null;
	    	calculateMetrics(this);
	    	Intent intent = new Intent(this, UpdateService.class);
	    	// Queues one more start of this same service, and that start goes through onStart.
	    	startService(intent);
	    	Intent notificationIntent = new Intent(this, NotificationController.class);
			startService(notificationIntent);
	    }
	    
	    @Override
	    public void onStart(Intent intent, int startId) {
	    	System.out.println("---onStart---");
	    	if(IS_ON_KITKAT_4_4_2 == null) {
	    		IS_ON_KITKAT_4_4_2 = isOnKitkat4_4_2();
	    	}
	    	// On 4.4.2 only, schedules an inexact repeating alarm that restarts this service
	    	// roughly every 15 minutes. Request code 0 and this intent class let
	    	// Tools.cancelAlarmService cancel it later.
	    	if(IS_ON_KITKAT_4_4_2) {
	        	Intent restartServiceIntent = new Intent(this, UpdateService.class);
	        	restartServiceIntent.putExtra(BUG_FIX_RESTART_INTENT, true);        
	        	PendingIntent restartServicePendingIntent = PendingIntent.getService(this, 0, restartServiceIntent, 0);
	        	AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	        	am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + BUG_FIX_ALARM_INTERVAL, BUG_FIX_ALARM_INTERVAL, restartServicePendingIntent);	    		
	    	}
	    	if(batteryInfo == null) {
				batteryInfo = new BatteryInfo();
		        IntentFilter intentFilter = new IntentFilter();
		        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering the receiver also
		        // delivers the current battery state to it.
		        registerReceiver(batteryInfo, intentFilter);				
			} else {
	            boolean isNewWidget = intent.getBooleanExtra(EXTRA_NEW_WIDGET, false);
	            
				// A null result means the level is unchanged and this is not a new widget, so no
				// update is pushed.
				RemoteViews updateViews = buildUpdate(this, isNewWidget);
	            if(updateViews != null) {
		            try {
			            ComponentName thisWidget = new ComponentName(this, Widget.class);
			            if(thisWidget != null) {
			                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			                if(appWidgetManager != null && updateViews != null) {
			                	// Using a ComponentName updates every placed instance of this
			                	// widget at once. Exceptions are swallowed.
			                	appWidgetManager.updateAppWidget(thisWidget, updateViews);
			                }
			            }
		            } catch(Exception ex) {
		            }
	            }
			}
	    }
	    
	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	        
	    	SharedPreferences pref = getSharedPreferences(PREF_FILE, 0);
			// The service restarts itself unless onDisabled has set KEY_AUTH. Otherwise it
			// unregisters the receiver, cancels the 4.4.2 alarm and clears settings, which also
			// removes KEY_AUTH.
			if(pref.getBoolean(KEY_AUTH, false) == false) {
				Intent i = new Intent(this, UpdateService.class);
				startService(i);
			} else {
				try {
					if(batteryInfo != null) {
						unregisterReceiver(batteryInfo);
					}	
				} catch(Exception ex) {}
				
		    	if(IS_ON_KITKAT_4_4_2) {
		    		try {
		    			Tools.cancelAlarmService(UpdateService.class, this);
		    		} catch (Exception e) {}
		    	}
		    	
				clearSettings(this);
						
			}																						
	    }
	    
		@Override
		public void onTaskRemoved(Intent rootIntent) {
	    	// Schedules a one-shot wakeup alarm that restarts the service one second after its
	    	// task is removed. Request code 1 keeps this PendingIntent separate from the repeating
	    	// one that uses code 0.
	    	Intent restartService = new Intent(getApplicationContext(), getClass());
	    	restartService.setPackage(getPackageName());
	    	PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT);
	    	AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
	    	am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
		}
		
	    private boolean isOnKitkat4_4_2() {
	    	// SDK 19 covers every 4.4.x release, so the release string narrows the match to 4.4.2.
	    	if(Build.VERSION.SDK_INT == 19) {
	    		return Build.VERSION.RELEASE.contains("4.4.2");
	    	}
	    	return false;
	    }
	    
	    /**
	     * Returns null when isNewWidget is false and the stored previous level equals the current
	     * level. Otherwise it saves the current level as the previous one and builds the views.
	     * Example: previous 57 and current 57 return null, while an absent previous level (-1)
	     * always draws.
	     */
	    public RemoteViews buildUpdate(Context context, boolean isNewWidget)
	    {
	    	RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);
	        try {
		        int level = 0, scale = 0, curLevel = 0, prevLevel = -1;
		        SharedPreferences pref = context.getSharedPreferences(PREF_FILE, 0);
		        if (pref != null) {
		        	prevLevel = pref.getInt(KEY_PREV_LEVEL, -1);
		        	curLevel = pref.getInt(KEY_LEVEL, 0);
		        	if(isNewWidget || !(prevLevel > -1 && prevLevel == curLevel)) {
		        		SharedPreferences.Editor editor = pref.edit();
		        		editor.putInt(KEY_PREV_LEVEL, curLevel);
		        		editor.commit();
		        		level = pref.getInt(KEY_LEVEL, 0);
		        	} else return null;
		        }
		        // A missing scale counts as 100. Other scales rescale the level: level 150 with
		        // scale 200 gives 75. A scale of zero or below is replaced by 100.
		        scale = pref.getInt(KEY_SCALE, 100);

		        if(scale != 100) {
		        	if(scale <= 0) scale = 100;
		        	level = (level * 100) / scale;
		        }
		        
		        String resName = "";
		        // When no theme was chosen, the first entry of the themes array is used.
		        String themeName = pref.getString(KEY_CUR_THEME, context.getResources().getStringArray(R.array.themes)[0]);
		        int[] states = context.getResources().getIntArray(R.array.states);
		        
		        // The states act as descending thresholds. With {100,75,50,25,0}, level 100 gives
		        // theme+"100", level 60 matches 60<75 and 60>=50 and gives theme+"50", and level
		        // 10 gives theme+"0". A level matching no rule leaves resName empty. A
		        // single-entry array uses the bare theme name.
		        if(states.length > 1) {
		        	for(int i=0; i<states.length; i++) {
			        	if(i == 0) {
			        		if(level == states[0]) {
		        				resName = themeName + "100";
		        				break;
		        			}
			        	}
		        		else if(i>=0 && i<states.length-1) {
		        			if(level < states[i-1] && level>=states[i]) {
		        				resName = themeName + Integer.toString(states[i]);
		        				break;
		        			}
		        		}
		        		
		        		else if(i == states.length-1) {
		        			if(level < states[i-1]) {
		        				resName = themeName + Integer.toString(states[i]);
		        				break;
		        			}
	        			}	        		
		        	}
		        } else resName = themeName;
		        
				
				Bitmap image = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(resName, "drawable", context.getPackageName()));
				// If no drawable matches resName, the previous image stays in place.
				if(image != null) {
					updateViews.setImageViewBitmap(R.id.result, image);
				}

				if(drawText) {
					// This produces text such as "57%", drawn as a bitmap rather than a TextView
					// so the asset font and the shadow can be applied.
					String batteryState = Integer.toString(level) + "%";
					
					Bitmap myBitmap = createText(context, batteryState);
					updateViews.setImageViewBitmap(R.id.text, myBitmap);				
				}
				Intent intent = new Intent(context, Widget.class);
				intent.setAction(MY_ACTION);
				// Request code 0 with flags 0 gives the same PendingIntent for every update.
				// Tapping the image sends MY_ACTION back to Widget.onReceive.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
				updateViews.setOnClickPendingIntent(R.id.result, pendingIntent);				
	        }
	        catch(Exception ex) {
	        }
	        return updateViews;
	    }
	    
	    @Override
		public IBinder onBind(Intent intent) {
	        // The service is started only, never bound.
	        return null;
	    }
	}
}
