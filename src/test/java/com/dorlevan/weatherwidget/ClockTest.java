/*
 * Checks the widget clock under Robolectric. A widget is placed and the enable broadcast is sent
 * to MeteoProvider, which should schedule a repeating alarm. The test fires that alarm's pending
 * intent and reads the hour, minute and date back from the view Robolectric keeps for the widget.
 * The disable broadcast must then leave no alarm. After every broadcast the main looper is idled,
 * because nothing is handled until it runs. The static helpers placeWidget and text are shared
 * with ConfigureTest and WeatherTest.
 */
package com.dorlevan.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetHost.class)
public class ClockTest {

	@Test
	public void enabledWidgetTicksEverySecondAndDisablingStopsTheAlarm() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int id = placeWidget();
		ComponentName provider = new ComponentName(app, MeteoProvider.class);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
		shadowOf(Looper.getMainLooper()).idle();

		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The test expects a wall-clock alarm that does not wake the device, repeating every 1000
		// ms.
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertEquals(1000, alarm.getIntervalMs());

		// Taken before the tick so that a minute rollover during the test still passes: the drawn
		// text may then equal either this string or the one taken after.
		String before = now();
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
		String drawn = text(widget, R.id.hour) + ":" + text(widget, R.id.minute) + " " + text(widget, R.id.date);
		assertTrue(drawn, Arrays.asList(before, now()).contains(drawn));

		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(alarms.getNextScheduledAlarm());
	}

	/** Places a widget in what stands for a new process, whose first clock tick always redraws. */
	static int placeWidget() {
		// The static field is set through reflection. "-1" differs from the minute the field last
		// held, so the next tick counts as a new minute.
		ReflectionHelpers.setStaticField(MeteoProvider.class, "oldM", "-1");
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
				.createWidget(MeteoProvider.class, R.layout.widget_layout);
	}

	private static String now() {
		// Locale.ENGLISH keeps day and month names the same on any default locale. The pattern
		// must match how the test joins the views: hour, colon, minute, a space, then the date.
		return new SimpleDateFormat("HH:mm EEEE d MMMM", Locale.ENGLISH).format(new Date());
	}

	static String text(View root, int id) {
		// Fails with a ClassCastException if the view is not a TextView, and with a
		// NullPointerException if the id is missing from the tree.
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
