/*
 * Drives the home screen widget: a clock redrawn from a repeating alarm, and a weather panel
 * refreshed by MeteoService. onEnabled starts a one-second RTC alarm that broadcasts UPDATE_CLOCK,
 * and onReceive routes that to updateClock. System update broadcasts and the refresh button's
 * UPDATE_WEATHER either start the service or, when offline, blank the weather fields. Static
 * fields hold the last drawn hour and minute and the day and month names, so that state lasts only
 * as long as the process.
 */
package com.dorlevan.weatherwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Calendar;

public class MeteoProvider extends AppWidgetProvider {
    
    private static RemoteViews remoteViews;	
	public final static String UPDATE_WEATHER="com.dorlevan.weatherwidget.UPDATE_WEATHER";
	public final static String UPDATE_CLOCK="com.dorlevan.weatherwidget.UPDATE_CLOCK";
	public final static String CONFIGURE_WIDGET="com.dorlevan.weatherwidget.CONFIGURE_WIDGET";
	/**
	 * Start as "-1", which never equals a padded hour or minute, so the first tick after a process
	 * start always draws.
	 */
	private static String oldH="-1";
	private static String oldM="-1";
	private static String day[]=null;
	private static String month[]=null;
	public final static String PERSISTENT="persistent";
	
	
	
	@Override
	public void onEnabled(Context context) { 
		super.onEnabled(context); 
		Log.i("INFO","enabled");
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis()); 
		// The first tick comes one second from now, then one every second; RTC alarms do not wake
		// a sleeping device, so ticks resume when it wakes.
		c.add(Calendar.SECOND, 1); 
		//every seconds
		am.setRepeating(AlarmManager.RTC, c.getTimeInMillis(), DateUtils.SECOND_IN_MILLIS, createClockTickIntent(context)); 
	}

	@Override 
	public void onDisabled(Context context) { 
		super.onDisabled(context); 
		Log.i("INFO","disabled"); 
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
		am.cancel(createClockTickIntent(context)); 
	}
	

	@Override 
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Loaded once per process from the string arrays that updateClock indexes by weekday and
		// month.
		if(day==null){
			Resources res =context.getResources();
			day=res.getStringArray(R.array.day);
			month=res.getStringArray(R.array.month);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds); 
	}

	@Override 
	public void onReceive (Context context, Intent intent) { 
		// super.onReceive dispatches the standard widget broadcasts to onEnabled, onDisabled and
		// onUpdate; the checks below handle the custom actions, and a system update also reaches
		// the weather branch after onUpdate has run.
		super.onReceive(context, intent);
		String action;
		if((context!=null)&&(intent!=null)){
			
			action = intent.getAction(); 
			if (action == null) { 
				Log.e("ERROR", "No Action");
			}
			else if (action.equals(UPDATE_CLOCK)) { 
				updateClock(context);
			}
			else if(action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)||action.equals(UPDATE_WEATHER)){
				Log.i("INFO", "update_weather");
				if(this.checkNetworkStatus(context)){
					// Started only when mobile or wifi is connected; the service itself waits for
					// a location fix before fetching.
					context.startService(new Intent(context,MeteoService.class));
				}
				else{
					CharSequence text = "Not connected!";
					int duration=Toast.LENGTH_SHORT;
					this.defaultWeather(context);
					Toast toast = Toast.makeText(context, text, duration);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
					
			}	 
		}
		else{
			Log.e("ERROR","Invalid input parameter");
		}

	}
	// Get a broadcast to update the clock every seconds
	private PendingIntent createClockTickIntent(Context context) { 
		Intent intent = new Intent(UPDATE_CLOCK); 
		// Same action, request code 0 and FLAG_UPDATE_CURRENT give back the same PendingIntent on
		// each call, which is what lets onDisabled cancel the alarm set in onEnabled.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static void updateClock(Context context) { 
		String h ="";
		String m="";
		// The names may be missing when the process was restarted by the alarm
		if(day==null){
			Resources res =context.getResources();
			day=res.getStringArray(R.array.day);
			month=res.getStringArray(R.array.month);
		}
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		Calendar c = Calendar.getInstance();
		// Zero-pads to two digits, e.g. 9:05 gives "09" and "05".
		if(c.get(Calendar.HOUR_OF_DAY)<10)
			h="0"+c.get(Calendar.HOUR_OF_DAY);
		else 
			h=""+c.get(Calendar.HOUR_OF_DAY);
		if(c.get(Calendar.MINUTE)<10)
			m="0"+c.get(Calendar.MINUTE);
		else 
			m=""+c.get(Calendar.MINUTE);
		//Update only if there is a new hour or a new minute
		if(!oldH.equals(h) || !oldM.equals(m)){
			remoteViews.setTextViewText(R.id.hour, h );
			remoteViews.setTextViewText(R.id.minute, m);
			// DAY_OF_WEEK runs 1 to 7 and MONTH 0 to 11, so the day index is shifted by one and
			// the month is used as is; e.g. Tuesday the 3rd of March gives day[2] + " 3 " +
			// month[2].
			remoteViews.setTextViewText(R.id.date, day[c.get(Calendar.DAY_OF_WEEK)-1]+ " " +c.get(Calendar.DAY_OF_MONTH)+" "+month[c.get(Calendar.MONTH)]);
			
			 // Listener to add in the button in order to refresh the weather
			Intent serviceIntent = new Intent(context,MeteoProvider.class);
			serviceIntent.setAction(UPDATE_WEATHER);
			PendingIntent service= PendingIntent.getBroadcast(context,0,serviceIntent,0);
			// The click intents are set again on every push because this RemoteViews is new, and
			// the partial update applies them over what the widget already shows.
			remoteViews.setOnClickPendingIntent(R.id.refresh, service);
			
			//Going to the Activity part called MeteoActivity
			Intent intent= new Intent(context,MeteoActivity.class);
			PendingIntent activity= PendingIntent.getActivity(context,0,intent,0);
			remoteViews.setOnClickPendingIntent(R.id.city,activity);
		
			ComponentName thisWidget = new ComponentName(context, MeteoProvider.class); 
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context); 
			// Pushes to every instance of this provider; with the alarm firing each second, this
			// happens about once a minute.
			appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
			Log.i("INFO", oldH + "-->" +h+":"+oldM+"-->"+m);
		
		}
		oldH=h;
		oldM=m;
	}
	
	private void defaultWeather(Context context){
		// A partial update, so the clock and the click intents that updateClock set stay.
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		remoteViews.setTextViewText(R.id.city, "n/a");
		remoteViews.setTextViewText(R.id.meteo, "n/a");
		remoteViews.setImageViewResource(R.id.weather, R.drawable.def_img);
		ComponentName thisWidget = new ComponentName(context, MeteoProvider.class); 
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context); 
		appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
		
	}
	
	public boolean checkNetworkStatus(Context c){
		boolean status=false;
		ConnectivityManager cm =(ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Either network being connected counts as online; a device without that radio has no info
		// for it.
		NetworkInfo mobile=cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi=cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Only these two network types are checked, so a connection of any other type counts as
		// offline.
		if(((mobile!=null)&&(mobile.getState()==NetworkInfo.State.CONNECTED)) ||
				((wifi!=null)&&(wifi.getState()==NetworkInfo.State.CONNECTED)))
			status=true;
		return status;
	}
	
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId){
		// Redraws the clock for every instance through updateClock, subject to its once-a-minute
		// check, then shows a toast.
		MeteoProvider.updateClock(context);
		Toast.makeText(context, "updated widget", Toast.LENGTH_LONG).show();
	}
}
