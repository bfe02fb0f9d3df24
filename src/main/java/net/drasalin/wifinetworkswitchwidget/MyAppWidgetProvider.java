/*
 * Draws each home-screen widget Android asks to update from its settings in the private "Data"
 * preferences: a network name, a background colour and a text colour. It also makes a tap on the
 * widget open SettingsPage with the connect action and that widget's id.
 */
package net.drasalin.wifinetworkswitchwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

public class MyAppWidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		SharedPreferences myPrefs = context.getSharedPreferences("Data",
				Context.MODE_PRIVATE);
		for (int widgetId : appWidgetIds) {
			String network = myPrefs.getString("Widget" + widgetId, null);
			// A widget with no saved network is left as it is, with no text, colours or tap
			// action, until it is configured.
			if (network == null) {
				continue; // not configured yet
			}
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.widget_main);
			views.setTextViewText(R.id.textView1, network);
			// Colours are stored as ARGB ints, and a widget saved without them falls back to grey
			// on blue.
			views.setInt(R.id.widget_root, "setBackgroundColor",
					myPrefs.getInt("Widget_bg_" + widgetId, 0xFF444444));
			views.setInt(R.id.textView1, "setTextColor",
					myPrefs.getInt("Widget_txt_" + widgetId, 0xFF1684CA));

			Intent launchIntent = new Intent(context, SettingsPage.class);
			launchIntent.setAction(SettingsPage.ACTION_WIDGET_WIFI_CONNECT);
			launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			// The request code is the widget id because PendingIntents whose intents differ only
			// in extras count as the same one. Without it, every widget could open the page with
			// another widget's id.
			PendingIntent pIntent = PendingIntent.getActivity(context, widgetId,
					launchIntent, 0);
			views.setOnClickPendingIntent(R.id.widget_root, pIntent);
			appWidgetManager.updateAppWidget(widgetId, views);
		}
	}
}
