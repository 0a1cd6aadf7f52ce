/*
 * Fetches the current weather for the device's location and writes it into the widget. Each start
 * registers a network location listener. The first fix is saved under the "coordinates" preference
 * and triggers init, which reverse-geocodes it to a city and woeid, fetches the forecast feed for
 * that woeid, reads temperature and condition code, and pushes city, temperature and icon as
 * partial widget updates. Once init returns normally the listener is removed and the service stops
 * itself. HTTP replies come back as strings, parse turns them into JDOM root elements, and the get
 * methods walk fixed element paths in them.
 */
package com.dorlevan.weatherwidget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class MeteoService extends Service{
	/**
	 * Shared by init and getMeteo: init creates it, getMeteo hides its spinner, and init pushes
	 * it, so getMeteo must run after init has set it.
	 */
	private RemoteViews remoteViews;	
	private String coordinates;
	public final static String PERSISTENT="persistent";
	private LocationManager locationManager;
	private Context context;
	private LocationListener locationListener;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override 
	public void onCreate() { 
		Log.i("INFO","created");
	}
	
	@Override
	public void onDestroy() { 
		
		Log.i("INFO","destroied");
		
	}

	@Override
	public void onStart(Intent intent, int startid) { 
		
		Log.i("INFO","started");

		settings = getSharedPreferences(PERSISTENT, Context.MODE_PRIVATE);
		editor = settings.edit();
		context = getApplicationContext(); 
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// A start before the last one's fix replaces its listener.
		if(locationListener!=null)
			locationManager.removeUpdates(locationListener);
		locationListener = new LocationListener() {

			
			public void onLocationChanged(Location location) {
				try{
					// Updating coordinates
					coordinates = location.getLatitude() + "," + location.getLongitude();
					Log.i("LOCATION",coordinates);
					editor.putString("coordinates", coordinates);
					editor.commit();
					init();
					// Runs only if init returns normally. An exception in init leaves the listener
					// registered and the service running, so the next fix tries again.
					locationManager.removeUpdates(locationListener);
					stopSelf();
				}catch(Exception e){
					Log.i("INFO","location failed");
				}
			}

			
			public void onProviderDisabled(String provider) {
			}

			
			public void onProviderEnabled(String provider) {
			}

			
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};
		try{
			// Zero time and distance ask for every fix, and the first one that gets through init
			// unregisters; if registration throws, the service stays started with no listener and
			// no update happens.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		}catch(Exception e){
			Log.i("Location","Cannot retrieve your location");
		}

	}
	
	private void init(){
		String temp, code, woeid,city;
		String xmlResponse;
		remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);

		ComponentName thisWidget = new ComponentName(this, MeteoProvider.class); 
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this); 
		// The spinner is pushed before the network calls so it shows while they block this thread.
		remoteViews.setViewVisibility(R.id.spinner, View.VISIBLE);
		appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
		Log.i("INFO","visible");
		// The HTTP requests below run on this thread, so StrictMode is set to permit them.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		Element xml=null;
		int resID;
		// The fallback applies only when the key was never written; the listener writes it just
		// before calling init.
		String coordinates= settings.getString("coordinates", "37.318840,-122.029244");
		xmlResponse=woeidRequestWithCoordinates(coordinates);
		// If the geocoding reply is empty or invalid, parse returns null and getWoeid throws,
		// ending init before any further push, so the spinner stays shown.
		xml=parse(xmlResponse);
		woeid=getWoeid(xml);
		city=getCity(xml);
		remoteViews.setTextViewText(R.id.city, city);
		xmlResponse=getMeteo(woeid);
		xml=parse(xmlResponse);
		temp=getTemperature(xml);
		remoteViews.setTextViewText(R.id.meteo, temp);
		code=getCodeWeather(xml); 
		// Codes 0 to 47 match drawables img_0 to img_47, e.g. "32" resolves drawable/img_32 and
		// "3200" resolves def_img; the drawable/ prefix in the name sets the resource type, and a
		// non-numeric code throws NumberFormatException out of init.
		if((Integer.parseInt(code)>=0)&&(Integer.parseInt(code)<=47))
			resID = getResources().getIdentifier("drawable/img_"+code, "id", getPackageName());
		else 
			resID = getResources().getIdentifier("drawable/def_img", "id", getPackageName());
		remoteViews.setImageViewResource(R.id.weather, resID);
		// This one push carries city, temperature, icon and, when the forecast reply was 200, the
		// hidden spinner.
		appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
		Log.d("UPDATE","widget updated");
	}
	
	public String woeidRequestWithCoordinates(String coord){
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		// Returns the concatenated lines of a 200 reply, or an empty string on any other status or
		// on an exception; the client is shut down on both paths.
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
		client.getConnectionManager().shutdown();
		return builder.toString();
	}
	
	public String woeidRequestWithLocation(String loc){
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		// Same flow as woeidRequestWithCoordinates, but with a free-text query appended to the URL
		// unencoded.
		HttpGet httpGet = new HttpGet("http://where.yahooapis.com/geocode?q="+loc);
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
		client.getConnectionManager().shutdown();
		return builder.toString();
	}
	
	@SuppressWarnings("finally")
	private Element parse(String file){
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
			// Returning from finally discards any exception, so callers get null for an empty or
			// malformed reply.
			return xml;
		}
	}
	
	@SuppressWarnings("unchecked")
	private String getWoeid(Element xml){
		// Both lookups expect root/Result; a missing element throws NullPointerException out of
		// init.
		Element child=xml.getChild("Result");
		Element woeid= child.getChild("woeid");
		return woeid.getText();
	}
	
	@SuppressWarnings("unchecked")
	private String getCity(Element xml){
		Element child=xml.getChild("Result");
		Element city= child.getChild("city");
		return city.getText();
	}
	
	public String getMeteo(String woeid){
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet("http://weather.yahooapis.com/forecastrss?w="+woeid+"&u=c");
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
				// Hidden only on a 200 reply; otherwise the empty result makes the later parse
				// return null and getTemperature throw.
				remoteViews.setViewVisibility(R.id.spinner, View.INVISIBLE);
				Log.i("INFO","INVISIBLE");
			} 
			else {
				Log.e(MeteoService.class.toString(),
						"Failed to download file");
			}
		} 
		catch (Exception e) {
			Log.e("ERROR", "Exception");
		}
		client.getConnectionManager().shutdown();
		return builder.toString();
	}

	@SuppressWarnings("unchecked")
	private String getTemperature(Element xml){
		Element child=xml.getChild("channel");
		List children= child.getChild("item").getChildren();
		// Takes the sixth child element of channel/item and reads its temp attribute, adding a
		// degree sign, e.g. "21" becomes "21°"; fewer than six children throws
		// IndexOutOfBoundsException.
		Attribute attribute=((Element)children.get(5)).getAttribute("temp");
		return attribute.getValue()+"\u00B0";
	}
	
	@SuppressWarnings("unchecked")
	private String getCodeWeather(Element xml){
		Element child=xml.getChild("channel");
		List children= child.getChild("item").getChildren();
		// Reads the same element as getTemperature and returns its code attribute as text for init
		// to range-check.
		Attribute attribute=((Element)children.get(5)).getAttribute("code");
		return attribute.getValue();
	}
	
	
	
}
