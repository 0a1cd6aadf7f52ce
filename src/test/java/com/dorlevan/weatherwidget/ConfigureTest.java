/*
 * Exercises the configure screen, MeteoActivity, against a WeatherServer started from
 * stubs/places.csv before each test and stopped after it. A location fix sent through the shadow
 * LocationManager drives the screen. The tests expect the fix to be stored as "lat,lon" under
 * "coordinates" in the "persistent" preferences and the geocoded city to be shown. A screen opened
 * for configuration closes only on the button, returning RESULT_OK with the widget id. The tests
 * also cover a failing geocode and a start from the widget's city tap, after which a destroyed
 * screen must ignore fixes.
 */
package com.dorlevan.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.WeatherServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetHost.class)
public class ConfigureTest {
	private HttpServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		server = WeatherServer.start("stubs/places.csv");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** A network fix at lat,lon, delivered as the system would. */
	static void fix(double lat, double lon) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// The shadow hands the location to the listeners registered with the LocationManager.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
		// Listener work posted to the main looper runs here, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newWidgetShowsTheCityThenConfirmsWithItsId() {
		int id = ClockTest.placeWidget();
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// setup() takes the screen through create, start and resume, so it is already listening
		// when the fix arrives.
		Activity activity = Robolectric.buildActivity(MeteoActivity.class, configure).setup().get();
		// The server answers with the places row nearest this point; the test expects that row to
		// be Paris.
		fix(48.85, 2.35);

		assertEquals("Paris", ClockTest.text(activity.findViewById(android.R.id.content), R.id.txt_city));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ok).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
		assertEquals("48.85,2.35", app.getSharedPreferences("persistent", 0).getString("coordinates", null));
		// Started for configuration, the screen stays open after a fix and waits for the button.
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.btn_update).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The default of -1 makes a missing extra fail instead of matching.
		assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(activity.isFinishing());
		assertEquals("updated widget", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fixThatTheGeocodeCannotAnswerKeepsWaiting() {
		// With the server stopped, the geocode request gets no answer. The screen must show no
		// city, keep the OK view hidden and stay open for a later fix.
		server.stop(0);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5);
		Activity activity = Robolectric.buildActivity(MeteoActivity.class, configure).setup().get();
		fix(48.85, 2.35);

		assertEquals("", ClockTest.text(activity.findViewById(android.R.id.content), R.id.txt_city));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.ok).getVisibility());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void cityTapChangesThePlaceAndCloses() throws Exception {
		int id = ClockTest.placeWidget();
		// A clock tick draws the widget so that its city view carries its click intent before the
		// tap.
		app.sendBroadcast(new Intent(MeteoProvider.UPDATE_CLOCK));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.city).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MeteoActivity.class.getName(), started.getComponent().getClassName());
		// The tap starts the screen without the configure id, so no extras are expected.
		assertNull(started.getExtras());

		ActivityController<MeteoActivity> activity = Robolectric.buildActivity(MeteoActivity.class, started).setup();
		// Without a configure id, the fix alone must store the place and close the screen.
		fix(41.9, 12.5);
		assertEquals("41.9,12.5", app.getSharedPreferences("persistent", 0).getString("coordinates", null));
		assertTrue(activity.get().isFinishing());

		// A closed screen listens no more.
		activity.pause().stop().destroy();
		fix(48.85, 2.35);
		// The coordinates still hold the Rome fix, which shows the Paris fix reached no listener
		// after destroy.
		assertEquals("41.9,12.5", app.getSharedPreferences("persistent", 0).getString("coordinates", null));
	}
}
