/*
 * Runs the weather path end to end. A system update or a refresh tap should make MeteoProvider
 * start MeteoService. runStartedService creates that service, starts it and feeds it a fix. The
 * service then queries WeatherServer and draws the widget. Each test gets a fresh server and a
 * placed widget, and services started during placing are cleared, so getNextStartedService sees
 * only the test's own. rebuilt() shows only what the kept views hold, so a clock redraw that wipes
 * the weather, or the reverse, fails the test. Network state is set through the shadow
 * ConnectivityManager.
 */
package com.dorlevan.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.WeatherServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetHost.class)
public class WeatherTest {
	private HttpServer server;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set per test by placeWidget; every helper reads and asserts on this one widget.
	 */
	private int id;

	@Before
	public void placeWidget() throws Exception {
		server = WeatherServer.start("stubs/places.csv");
		id = ClockTest.placeWidget();
		// Only what each test does counts.
		shadowOf(app).clearStartedServices();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private View widget() {
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
	}

	private int picture() {
		// Gives the drawable resource the ImageView was set from, so tests compare it with
		// R.drawable ids.
		return shadowOf(((ImageView) widget().findViewById(R.id.weather)).getDrawable()).getCreatedFromResId();
	}

	/** What a host draws when it builds the widget anew, as after a rotation: the views the system keeps. */
	private View rebuilt() {
		// Inflates the widget again from the kept views; anything drawn outside them is lost here.
		shadowOf(AppWidgetManager.getInstance(app)).reconstructWidgetViewAsIfPhoneWasRotated(id);
		return widget();
	}

	/** A clock tick in a new minute. */
	private void minuteTick() {
		// Same reset as ClockTest.placeWidget, so this tick redraws the clock.
		ReflectionHelpers.setStaticField(MeteoProvider.class, "oldM", "-1");
		app.sendBroadcast(new Intent(MeteoProvider.UPDATE_CLOCK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The system's widget update, as the host broadcasts it. */
	private void systemUpdate() {
		// The explicit class name sends the broadcast to MeteoProvider alone, and the ids extra
		// names only the placed widget.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setClassName(app, MeteoProvider.class.getName())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the service that the provider started, as the host would, and gives it a fix. */
	private void runStartedService(double lat, double lon) {
		Intent started = shadowOf(app).getNextStartedService();
		// Checked first, so a start of some other component fails here rather than later.
		assertEquals(MeteoService.class.getName(), started.getComponent().getClassName());
		// Flags 0 and start id 1. The service must exist and be started before the fix, or nothing
		// listens for it.
		Robolectric.buildService(MeteoService.class, started).create().startCommand(0, 1);
		ConfigureTest.fix(lat, lon);
	}

	@Test
	public void systemUpdateDrawsCityTemperatureAndPicture() {
		systemUpdate();
		runStartedService(41.9, 12.5);
		assertEquals("41.9,12.5", app.getSharedPreferences("persistent", 0).getString("coordinates", null));
		assertEquals("Rome", ClockTest.text(widget(), R.id.city));
		assertEquals("21\u00B0", ClockTest.text(widget(), R.id.meteo));
		// The picture is chosen from the condition code the server sends for the nearest place.
		assertEquals(R.drawable.img_32, picture());
		// A hidden spinner marks a finished fetch.
		assertEquals(View.INVISIBLE, widget().findViewById(R.id.spinner).getVisibility());
	}

	@Test
	public void clockAndWeatherRedrawsKeepWhatTheOtherDrew() {
		minuteTick();
		systemUpdate();
		runStartedService(41.9, 12.5);
		View widget = rebuilt();
		// Two characters of hour in the rebuilt views show the weather update kept the clock.
		assertEquals(2, ClockTest.text(widget, R.id.hour).length());
		widget.findViewById(R.id.refresh).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The refresh view in the rebuilt widget must still start the service.
		assertNotNull(shadowOf(app).getNextStartedService());

		minuteTick();
		// The later clock tick must keep the city the weather update drew.
		assertEquals("Rome", ClockTest.text(rebuilt(), R.id.city));
	}

	@Test
	public void serviceStartedTwiceBeforeAFixListensNoMoreAfterItAndStops() {
		systemUpdate();
		MeteoService service = Robolectric.buildService(MeteoService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1).startCommand(0, 2).get();
		ConfigureTest.fix(41.9, 12.5);
		assertTrue(shadowOf(service).isStoppedBySelf());
		ConfigureTest.fix(48.85, 2.35);
		// Coordinates stay at Rome, so the Paris fix after the stop reached no listener.
		assertEquals("41.9,12.5", app.getSharedPreferences("persistent", 0).getString("coordinates", null));
	}

	@Test
	public void refreshTapFetchesAgainAndAnUnknownCodeGetsTheDefaultPicture() {
		// A device with wifi and no mobile radio
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// No info for mobile, so the connectivity check must cope with a null entry and rely on
		// wifi alone.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		minuteTick();
		widget().findViewById(R.id.refresh).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService(30.0, 31.2);
		assertEquals("Cairo", ClockTest.text(widget(), R.id.city));
		// The condition code for this place has no picture of its own, so the default is expected.
		assertEquals(R.drawable.def_img, picture());
	}

	@Test
	public void fixThatTheGeocodeCannotAnswerIsTriedAgainOnTheNext() throws Exception {
		// The first fix finds no geocode, so the spinner stays up and the service keeps listening.
		server.stop(0);
		systemUpdate();
		runStartedService(48.85, 2.35);
		assertEquals(View.VISIBLE, widget().findViewById(R.id.spinner).getVisibility());
		// Reassigned so that stopServer stops this new server; it reuses port 80, which is free
		// after stop(0).
		server = WeatherServer.start("stubs/places.csv");
		ConfigureTest.fix(48.85, 2.35);
		assertEquals("Paris", ClockTest.text(widget(), R.id.city));
	}

	@Test
	public void offlineUpdateDrawsPlaceholdersAndStartsNoService() {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// Both radios disconnected: the update must draw "n/a" placeholders, show a toast and
		// start no service.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		minuteTick();
		systemUpdate();
		assertEquals("n/a", ClockTest.text(widget(), R.id.city));
		assertEquals("n/a", ClockTest.text(widget(), R.id.meteo));
		assertEquals(R.drawable.def_img, picture());
		assertEquals("Not connected!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
		// The offline redraw must keep the clock in the kept views.
		assertEquals(2, ClockTest.text(rebuilt(), R.id.hour).length());
	}

	@Test
	public void placeLookupByNameAnswersTheGeocodeReplyOrNothing() {
		// Created without a start intent; only the place lookup is called.
		MeteoService service = Robolectric.buildService(MeteoService.class).create().get();
		// The server matches names without regard to case, so "rome" finds Rome.
		assertTrue(service.woeidRequestWithLocation("rome").contains("<city>Rome</city><woeid>1002</woeid>"));
		// An unknown name gets a 404 from the server; the method is expected to answer an empty
		// string.
		assertEquals("", service.woeidRequestWithLocation("Atlantis"));
	}
}
