/*
 * Installed through @Config by every widget test, so the provider's partial updates change the
 * views each widget keeps and rebuilds show them.
 */
package com.dorlevan.weatherwidget;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric lacks: a partial update merges into the views that the system
 * keeps for each widget, and the widget is drawn from the result.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {

	@Implementation
	protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
		// Reads ShadowAppWidgetManager's own fields by name. An id with no created widget gives
		// null from the map, and the field read then fails.
		Map<Integer, Object> widgets = ReflectionHelpers.getField(this, "widgetInfos");
		for (int id : appWidgetIds) {
			RemoteViews kept = ReflectionHelpers.getField(widgets.get(id), "lastRemoteViews");
			// Merges in place, then redraws the whole widget from the merged views, so clock and
			// weather parts show together.
			kept.mergeRemoteViews(views);
			updateAppWidget(id, kept);
		}
	}
}
