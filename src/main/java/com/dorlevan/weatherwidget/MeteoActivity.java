/*
 * Shows the city for the device's network location and lets the user confirm it for a widget.
 * onCreate registers a location listener, and each fix reverse-geocodes the coordinates over HTTP
 * and parses the XML reply. It then fills the city text, saves the coordinates under the
 * "coordinates" key that MeteoService reads, and reveals the confirm button. Pressing the button
 * redraws the widget through MeteoProvider.updateAppWidget and returns the widget id as the
 * activity result. Without a widget id in the launch extras, the first successful fix saves the
 * coordinates and closes the activity.
 */
package com.dorlevan.weatherwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class MeteoActivity extends Activity {

	private String coordinates;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	public final static String PERSISTENT="persistent";
	private LocationManager locationManager;
	private Context context;
	private int mAppWidgetId;
	private LocationListener locationListener;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout);
		settings = getSharedPreferences(PERSISTENT, Context.MODE_PRIVATE);
		editor = settings.edit();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		context = getApplicationContext(); 
		locationListener = new LocationListener() {
			private Button btn_skip;
			private Button btn_update;

			@Override
			public void onLocationChanged(Location location) {
				try{
					// Updating coordinates
					coordinates = location.getLatitude() + "," + location.getLongitude();
					// The lookup runs on the main thread, as in MeteoService.init, so StrictMode must
					// permit it.
					StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
					String xmlResponse = woeidRequestWithCoordinates(coordinates);
					// parse returns null when the reply is empty or not XML, and getCity then
					// throws; the catch below logs it, and the screen keeps its progress state
					// until a later fix succeeds.
					Element xml = parse(xmlResponse);
					String city = getCity(xml);
					TextView txt_city = findViewById(R.id.txt_city);
					txt_city.setText(city);
					findViewById(R.id.ok).setVisibility(View.VISIBLE);
					findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
					btn_update = findViewById(R.id.btn_update);
					btn_update.setOnClickListener(confirmLocalization);
					// Saved only after the city lookup succeeded; commit writes synchronously
					// before the method goes on.
					editor.putString("coordinates", coordinates);
					editor.commit();
					Intent intent = getIntent();
					Bundle extras = intent.getExtras();
					if (extras != null){
						mAppWidgetId = extras.getInt(
								AppWidgetManager.EXTRA_APPWIDGET_ID, 
								AppWidgetManager.INVALID_APPWIDGET_ID);
					}
					// mAppWidgetId stays 0 when the extras are absent or lack the id, and 0 is
					// INVALID_APPWIDGET_ID, so such a launch closes right after saving the fix,
					// while a launch with a widget id stays open for confirmation.
					if (mAppWidgetId==AppWidgetManager.INVALID_APPWIDGET_ID){
						finish();
					}
				}catch(Exception e){
					Log.i("INFO","not localized");
				}
			}

			@Override
			public void onProviderDisabled(String provider) {}

			@Override
			public void onProviderEnabled(String provider) {}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}
		};
		try{
			// Minimum time and distance of 0 ask for every fix the network provider reports, so
			// each one repeats the lookup until the activity ends; if registration throws, the
			// screen just waits.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		}
		catch(Exception e){
			Log.i("Location","Cannot retrieve your location");
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this the listener would keep receiving fixes and touching the views of a
		// finished activity.
		locationManager.removeUpdates(locationListener);
	}

	private View.OnClickListener confirmLocalization = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Context context = MeteoActivity.this;
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// updateClock pushes only when the hour or minute differs from its last push, so
			// within the same minute this changes nothing on screen but still shows its toast.
			MeteoProvider.updateAppWidget(context, appWidgetManager, mAppWidgetId);
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();
			Log.i("INFO","clicked");
		}
	};

	public String woeidRequestWithCoordinates(String coord){
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet("http://where.yahooapis.com/geocode?location="+coord+"&gflags=R");
		try {
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
			} 
			else {
				Log.e(MeteoService.class.toString(),
						"Failed to download file");
			}
		} 
		catch (Exception e) {
			Log.e("ERROR", "Exception");
		}
		// Runs on success and failure alike because it sits outside the try; a non-200 reply or an
		// exception leaves the builder empty, so an empty string is returned.
		client.getConnectionManager().shutdown();
		return builder.toString();
	}

	@SuppressWarnings("finally")
	private static Element parse(String file){
		Element xml = null;
		SAXBuilder builder = new SAXBuilder();
		// External entities resolve to nothing
		builder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Reader in = new StringReader(file);
		try{ 
			Document doc = builder.build(in); 
			xml = doc.getRootElement();
		}
		catch (Exception e) 
		{ 
			Log.e("ERROR", "Exception");
		}
		finally{
			// Returning from finally discards any exception, so a parse failure yields null
			// instead of throwing.
			return xml;
		}
	}

	@SuppressWarnings("unchecked")
	private String getCity(Element xml){
		// Expects the root to hold a Result child with a city child; if either is missing this
		// throws NullPointerException to the caller.
		Element child=xml.getChild("Result");
		Element city= child.getChild("city");
		return city.getText();
	}


}
