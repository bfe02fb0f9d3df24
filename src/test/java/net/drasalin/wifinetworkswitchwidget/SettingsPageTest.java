/*
 * Robolectric tests that drive SettingsPage through the intents Android sends it, then check what
 * it leaves behind: "Data" entries, the activity result, toasts, dialogs, Wi-Fi state, registered
 * receivers and the widgets MyAppWidgetProvider draws. The fields hold the test application, its
 * shadowed Wi-Fi and widget managers and both preference stores. Helpers add saved networks, start
 * the page, pick colours, send fake network-state broadcasts and write widget settings directly.
 * SettingsPage keeps its receiver in a static field, so the field is cleared before every test.
 */
package net.drasalin.wifinetworkswitchwidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {
	Application app = RuntimeEnvironment.getApplication();
	WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	/**
	 * This is the store MyAppWidgetProvider reads: "Widget"+id holds the network, "Widget_bg_"+id
	 * and "Widget_txt_"+id the colours, and "WidgetCount" the number of configured widgets.
	 */
	SharedPreferences data = app.getSharedPreferences("Data", Context.MODE_PRIVATE);
	/**
	 * The default preferences hold the use counter "usedNum" and the "userRated" flag that decide
	 * the rate prompt.
	 */
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	@Before
	public void newProcess() {
		SettingsPage.wifiRecevier = null; // each test has a new Application, with nothing registered on it
	}

	// Wi-Fi refuses to come on; after 20 s it gives in, so a page that waits for it ends with Wi-Fi on
	void refuseWifi() {
		wifi.setWifiEnabled(false);
		shadowOf(wifi).setWifiModifiable(false);
		// The timer runs on a daemon thread, so a task still pending when a test ends does not
		// keep the JVM alive.
		new Timer(true).schedule(new TimerTask() {
			public void run() {
				shadowOf(wifi).setWifiModifiable(true);
			}
		}, 20000);
	}

	int addNetwork(String ssid) {
		WifiConfiguration config = new WifiConfiguration();
		// Saved SSIDs carry surrounding quotes, and the page stores and compares names with the
		// quotes kept, e.g. "\"Office\"".
		config.SSID = "\"" + ssid + "\"";
		return wifi.addNetwork(config);
	}

	// starts SettingsPage with the intent Android sends
	SettingsPage start(String action, int widgetId) {
		Intent intent = new Intent(app, SettingsPage.class).setAction(action)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// setup() runs create, start, post-create and resume, so everything the page does on
		// launch, including finishing, has happened when this returns.
		return Robolectric.buildActivity(SettingsPage.class, intent).setup().get();
	}

	// touches the colour dialog's saturation/brightness square at fractions of its size, then OK
	void pick(SettingsPage page, int buttonId, float x, float y) {
		page.findViewById(buttonId).performClick();
		ShadowLooper.idleMainLooper(); // lays the dialog out
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		View square = dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
		// x and y are fractions, so (1, 0) is the top-right corner and (0, 0) the top-left corner
		// of the square.
		square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
				x * square.getMeasuredWidth(), y * square.getMeasuredHeight(), 0));
		clickAndIdle(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	void clickAndIdle(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the work the click posted, such as the dialog's dismissal and the page's
		// reaction to it.
		ShadowLooper.idleMainLooper();
	}

	TextView shownText(int widgetId) {
		return widgets.getViewFor(widgetId).findViewById(R.id.textView1);
	}

	void assertTapStarts(int widgetId) {
		widgets.getViewFor(widgetId).performClick();
		// getNextStartedActivity removes the intent it returns, so each check sees only launches
		// not yet consumed.
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(SettingsPage.class.getName(), tap.getComponent().getClassName());
		assertEquals(SettingsPage.ACTION_WIDGET_WIFI_CONNECT, tap.getAction());
		// The -1 default makes a missing extra fail instead of matching a real widget id.
		assertEquals(widgetId, tap.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	@Test
	public void configureSavesChosenNetworkAndColoursAndDrawsWidget() {
		addNetwork("Home");
		addNetwork("Office");
		wifi.setWifiEnabled(false);
		// Creating the widget through the shadow manager lets getViewFor return what the provider
		// draws for this id.
		int widgetId = widgets.createWidget(MyAppWidgetProvider.class, R.layout.widget_main);
		SettingsPage page = start(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, widgetId);
		// Configuring turns Wi-Fi on when Wi-Fi allows it.
		assertTrue(wifi.isWifiEnabled());
		Spinner spinner = page.findViewById(R.id.spinner_ssid);
		// Both saved networks are listed, in the order they were added, so index 1 is "Office".
		assertEquals(2, spinner.getCount());
		spinner.setSelection(1);

		pick(page, R.id.pickbgcolor, 1, 0);  // grey's hue at full saturation and brightness: red
		pick(page, R.id.picktxtcolor, 0, 0); // no saturation, full brightness: white
		Button example = page.findViewById(R.id.widgetexample);
		assertEquals(0xFFFF0000, ((ColorDrawable) example.getBackground()).getColor());
		assertEquals(0xFFFFFFFF, example.getCurrentTextColor());

		page.findViewById(R.id.button1).performClick();
		assertEquals("\"Office\"", data.getString("Widget" + widgetId, null));
		assertEquals(0xFFFF0000, data.getInt("Widget_bg_" + widgetId, 0));
		assertEquals(0xFFFFFFFF, data.getInt("Widget_txt_" + widgetId, 0));
		// The count goes from 0 to 1 only when a new widget is saved.
		assertEquals(1, data.getInt("WidgetCount", 0));
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertTrue(page.isFinishing());

		assertEquals("\"Office\"", shownText(widgetId).getText().toString());
		assertEquals(0xFFFFFFFF, shownText(widgetId).getCurrentTextColor());
		assertEquals(0xFFFF0000, ((ColorDrawable) widgets.getViewFor(widgetId).getBackground()).getColor());
		assertTapStarts(widgetId);
	}

	@Test
	public void configureReadsUpdateWhenConfiguredAndCancelsWithoutNetwork() {
		addNetwork("Home");
		addNetwork("Office");
		// Widget 5 already has a network, so the page must treat it as an update.
		data.edit().putString("Widget5", "\"Home\"").commit();
		refuseWifi();
		Button save = start(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, 5).findViewById(R.id.button1);
		assertEquals("Update", save.getText().toString());
		// Wi-Fi is still off, so configuring returned without waiting the 20 s for it.
		assertFalse(wifi.isWifiEnabled());

		for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
			wifi.removeNetwork(config.networkId);
		}
		int widgetId = widgets.createWidget(MyAppWidgetProvider.class, R.layout.widget_main);
		SettingsPage page = start(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, widgetId);
		// With no saved networks left the spinner is empty, and saving cancels without writing any
		// key or raising the count.
		page.findViewById(R.id.button1).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
		assertFalse(data.contains("Widget" + widgetId));
		assertFalse(data.contains("Widget_bg_" + widgetId));
		assertEquals(0, data.getInt("WidgetCount", 0));
	}

	@Test
	public void freeUserLimitRefusesThirdWidget() {
		addNetwork("Home");
		addNetwork("Office");
		// A count of 2 is the limit here, so configuring a third widget only shows a toast and
		// finishes.
		data.edit().putInt("WidgetCount", 2).commit();
		SettingsPage page = start(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, 3);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("maximum widget number"));
		assertTrue(page.isFinishing());
		// No layout was set, so the save button does not exist.
		assertNull(page.findViewById(R.id.button1));
	}

	@Test
	public void tapConnectsToTheWidgetsOwnNetwork() {
		addNetwork("Home");
		int office = addNetwork("Office");
		addNetwork("Cafe");
		// Widget 8's network is not among the saved ones.
		data.edit().putString("Widget4", "\"Office\"").putString("Widget8", "\"Gone\"").commit();

		refuseWifi();
		start(SettingsPage.ACTION_WIDGET_WIFI_CONNECT, 8); // its network is no longer saved
		assertNull(shadowOf(wifi).getLastEnabledNetwork());
		// With an unknown network, nothing is enabled and the page does not wait for Wi-Fi.
		assertFalse(wifi.isWifiEnabled());
		// Wi-Fi may now come on at once for the next tap.
		shadowOf(wifi).setWifiModifiable(true);

		SettingsPage page = start(SettingsPage.ACTION_WIDGET_WIFI_CONNECT, 4);
		assertTrue(wifi.isWifiEnabled());
		// addNetwork's returned id is the one the page enabled.
		assertEquals(Integer.valueOf(office), shadowOf(wifi).getLastEnabledNetwork().first);
		assertEquals("connecting to \"Office\"", ShadowToast.getTextOfLatestToast());
		// Exactly one network-state receiver stays registered after the page finishes; it redraws
		// widgets later.
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)).size());
		assertTrue(page.isFinishing());
	}

	SettingsPage tapOnUse(int use) {
		// usedNum is set one below the wanted use, because each tap adds one before the prompt
		// check.
		prefs.edit().putInt("usedNum", use - 1).remove("userRated").commit();
		return start(SettingsPage.ACTION_WIDGET_WIFI_CONNECT, 2);
	}

	@Test
	public void ratePromptOnThirtiethUseAndItsButtons() {
		addNetwork("Home");
		addNetwork("Office");
		data.edit().putString("Widget2", "\"Home\"").commit();
		assertTrue(tapOnUse(29).isFinishing());
		assertNull(ShadowAlertDialog.getLatestDialog());

		int[] buttons = { DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE };
		// Neutral leaves the flag unset so the prompt can return, while negative and positive mark
		// the user as rated.
		boolean[] ratedAfter = { false, true, true };
		for (int i = 0; i < buttons.length; i++) {
			// Uses 30, 60 and 90 are multiples of 30, and each shows the prompt because tapOnUse
			// clears "userRated".
			SettingsPage page = tapOnUse(30 * (i + 1));
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals("Rate this App", shadowOf(dialog).getTitle().toString());
			assertFalse(page.isFinishing());
			clickAndIdle(dialog, buttons[i]);
			assertEquals(ratedAfter[i], prefs.getBoolean("userRated", false));
			assertTrue(page.isFinishing());
		}
		// The positive button first tries the store app's own address built from the package name.
		assertEquals("samsungapps://ProductDetail/" + app.getPackageName(),
				shadowOf(app).getNextStartedActivity().getDataString());
		prefs.edit().putInt("usedNum", 119).commit();
		// Use 120 is a multiple of 30, but the flag is still set from the positive button, so the
		// page finishes at once.
		assertTrue(start(SettingsPage.ACTION_WIDGET_WIFI_CONNECT, 2).isFinishing()); // rated: no prompt

		// nothing takes the samsungapps:// address: the web address opens
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(
				"http://www.samsungapps.com/appquery/appDetail.as?appId=" + app.getPackageName()));
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
		// With activity checks on, starting an intent no activity resolves throws. Only the web
		// address is registered, so the page falls back to it.
		shadowOf(app).checkActivities(true);
		tapOnUse(150);
		clickAndIdle((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
	}

	void wifiState(DetailedState state) {
		Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(state,
				ConnectivityManager.TYPE_WIFI, 0, true, state == DetailedState.CONNECTED));
		app.sendBroadcast(intent);
		// Idling delivers the broadcast to the registered receiver on the main thread.
		ShadowLooper.idleMainLooper();
	}

	void save(int widgetId, String network, int bg, int txt) {
		data.edit().putString("Widget" + widgetId, network).putInt("Widget_bg_" + widgetId, bg)
				.putInt("Widget_txt_" + widgetId, txt).commit();
	}

	@Test
	public void connectionRedrawsEachConfiguredWidgetFromWhatIsSavedNow() {
		addNetwork("Home");
		int[] ids = widgets.createWidgets(MyAppWidgetProvider.class, R.layout.widget_main, 3);
		save(ids[0], "\"Home\"", 0xFF444444, 0xFF1684CA);
		// Starting the connect page registers the receiver the broadcasts below reach.
		start(SettingsPage.ACTION_WIDGET_WIFI_CONNECT, ids[0]);

		// These settings are written after the page finished, so the redraw must read the store
		// when the broadcast arrives.
		save(ids[0], "\"Office\"", 0xFF00FF00, 0xFF000000);
		save(ids[1], "\"Cafe\"", 0xFFFFFF00, 0xFF0000FF);
		wifiState(DetailedState.DISCONNECTED);
		// DISCONNECTED causes no redraw: the text is still the empty value from the layout.
		assertEquals("", shownText(ids[0]).getText().toString());

		wifiState(DetailedState.CONNECTED);
		assertEquals("\"Office\"", shownText(ids[0]).getText().toString());
		assertEquals("\"Cafe\"", shownText(ids[1]).getText().toString());
		assertEquals("", shownText(ids[2]).getText().toString()); // nothing saved: left alone
		assertEquals(0xFFFFFF00, ((ColorDrawable) widgets.getViewFor(ids[1]).getBackground()).getColor());
		assertEquals(0xFF0000FF, shownText(ids[1]).getCurrentTextColor());
		// The redrawn widget also gets its tap action, with its own id.
		assertTapStarts(ids[1]);
	}
}
