/*
 * Configures a home-screen widget for one saved Wi-Fi network and also serves as the widget's tap
 * target. When launched with the WIDGET_WIFI action, checkUpdateWifi turns Wi-Fi on and reconnects
 * to the configured network whose SSID is stored under "Widget" plus the widget id in the "Data"
 * preferences; askRateApp may then show a rating dialog. Otherwise onCreate builds a screen with a
 * spinner of configured SSIDs, two color pickers and a save button. Saving redraws the widget
 * through updateWidget, stores the SSID and colors per widget id, increments WidgetCount and
 * returns the widget id to the host. Free users are limited by comparing WidgetCount with
 * mMaxWidgetCount unless loadData finds the premium flag.
 */
package net.drasalin.wifinetworkswitchwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.Toast;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import yuku.ambilwarna.AmbilWarnaDialog;

public class SettingsPage extends Activity {
	/**
	 * checkUpdateWifi compares the launch action with this case-insensitively to choose between
	 * tap mode and configure mode; updateWidget puts it on the widget's click intent.
	 */
	public static String ACTION_WIDGET_CONFIGURE = "WIDGET_CONFIGURED";
	public static String ACTION_WIDGET_WIFI_CONNECT = "WIDGET_WIFI";
	SharedPreferences customSharedPreference;
	/**
	 * Filled from EXTRA_APPWIDGET_ID and used as the suffix of the keys Widget, Widget_txt_ and
	 * Widget_bg_, and as the PendingIntent request code.
	 */
	int thisWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	Spinner mSpinner = null;
	Button save = null;
	String mSelectedNetwork = "";
	/**
	 * Free users may configure a widget only while the stored WidgetCount is below this; with 2, a
	 * third configuration is refused.
	 */
	int mMaxWidgetCount = 2;
	Button btnBgColor = null;
	Button btnTxtColor = null;
	Button btnExample = null;
	/**
	 * ARGB values, given to the color dialogs as their initial colors and saved unchanged if the
	 * user never picks a color.
	 */
	int widgetBgColor = 0xFF444444;
	int widgetTxtColor = 0xFF1684CA;

	AmbilWarnaDialog mBgDialog = null;
	AmbilWarnaDialog mTxtDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("ray", "settingpage onCreate");
		// In tap mode the reconnect has already happened; the activity finishes at once unless the
		// rate dialog is open, in which case its buttons finish it.
		if (checkUpdateWifi(savedInstanceState)) {
			if(!askRateApp()){
				// The receiver field is static, so it is registered only once per process; the
				// application context keeps it alive after this activity finishes.
				if(wifiRecevier==null){
					wifiRecevier = new WifiRecevier();
					IntentFilter filter = new IntentFilter();
					filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
					filter.addAction(Intent.ACTION_BOOT_COMPLETED);
					getApplicationContext().registerReceiver(wifiRecevier,filter);
				}
				finish();
			}
		} else {
			boolean mIsPremium = loadData();
			SharedPreferences myPrefs = getSharedPreferences("Data",
					Context.MODE_PRIVATE);
			int currentWidgetCnt = myPrefs.getInt("WidgetCount", 0);
			Log.d("bug", "currentWidgetCnt:" + currentWidgetCnt);
			// Example: with WidgetCount 2 and no premium flag, 2 >= 2, so the toast shows and
			// nothing is configured.
			if(currentWidgetCnt >= mMaxWidgetCount && !mIsPremium)
			{
				Toast.makeText(getApplicationContext(), "Sorry, you reached the maximum widget number for free user, please upgrade, many thanks.", Toast.LENGTH_LONG).show();
				finish();
			}
			else
			{
				setContentView(R.layout.settings);
	
				mSpinner = (Spinner) findViewById(R.id.spinner_ssid);
	
				ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, android.R.id.text1);
	
				spinnerAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				WifiManager wifi = (WifiManager) getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);
				wifi.getWifiState();
				boolean wifiEnabled = wifi.isWifiEnabled();
				Toast tToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				int tries = 0;
				// Polls at most 50 times with 100 ms sleeps, so onCreate waits up to about five
				// seconds for Wi-Fi to come on.
				while (!wifiEnabled && tries++ < 50) {
					wifi.setWifiEnabled(true);
					tToast.setText("Turning on Wi-Fi.");
					tToast.show();
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					wifiEnabled = wifi.isWifiEnabled();
				}
				tToast.cancel();
				List<WifiConfiguration> configuredNetworks = wifi.getConfiguredNetworks();
	
				// getConfiguredNetworks may return null; the check in the loop condition then
				// leaves the spinner empty.
				for (int i = 0; configuredNetworks != null && i < configuredNetworks.size(); i++) {
					WifiConfiguration result = configuredNetworks.get(i);
					spinnerAdapter.add(result.SSID);
				}
	
				mSpinner.setAdapter(spinnerAdapter);
				spinnerAdapter.notifyDataSetChanged();
	
				save = (Button) findViewById(R.id.button1);
	
				// The listeners use btnBgColor, btnExample and btnTxtColor, which are assigned
				// further down; this works because onOk runs only after a button click has shown
				// the dialog.
				mBgDialog = new AmbilWarnaDialog(SettingsPage.this, widgetBgColor,
						new AmbilWarnaDialog.OnAmbilWarnaListener() {
							@Override
							public void onCancel(AmbilWarnaDialog dialog) {
	
							}
	
							@Override
							public void onOk(AmbilWarnaDialog dialog, int color) {
								btnBgColor.setBackgroundColor(color);
								btnExample.setBackgroundColor(color);
								widgetBgColor = color;
							}
						});
	
				mTxtDialog = new AmbilWarnaDialog(SettingsPage.this, widgetTxtColor,
						new AmbilWarnaDialog.OnAmbilWarnaListener() {
							@Override
							public void onCancel(AmbilWarnaDialog dialog) {
	
							}
	
							@Override
							public void onOk(AmbilWarnaDialog dialog, int color) {
								btnExample.setTextColor(color);
								btnTxtColor.setBackgroundColor(color);
								widgetTxtColor = color;
							}
						});
	
				btnExample = (Button) findViewById(R.id.widgetexample);
	
				btnBgColor = (Button) findViewById(R.id.pickbgcolor);
				btnBgColor.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mBgDialog.show();
					}
	
				});
	
				btnTxtColor = (Button) findViewById(R.id.picktxtcolor);
				btnTxtColor.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mTxtDialog.show();
					}
	
				});
	
				save.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Object selected = mSpinner.getSelectedItem();
						// updateWidget runs before the length check, so an empty selection still
						// redraws the widget with blank text and then returns RESULT_CANCELED.
						mSelectedNetwork = selected == null ? "" : selected.toString().trim();
						updateWidget();// update the newly created widget of
										// this config page
						if (mSelectedNetwork.length() > 0) {
							saveToPreferences("Widget" + thisWidgetId, mSpinner
									.getSelectedItem().toString().trim());
							saveToPreferences("Widget_txt_" + thisWidgetId,
									widgetTxtColor);
							saveToPreferences("Widget_bg_" + thisWidgetId,
									widgetBgColor);
							SharedPreferences myPrefs = getSharedPreferences("Data",
									Context.MODE_PRIVATE);
							// Each successful save adds one to WidgetCount, including saves that
							// update an existing widget; this is the value onCreate checks against
							// mMaxWidgetCount.
							int currentWidgetCnt = myPrefs.getInt("WidgetCount", 0);
							SharedPreferences.Editor prefsEditor = myPrefs.edit();
							prefsEditor.putInt("WidgetCount", ++currentWidgetCnt);
							prefsEditor.commit();
							setResultDataToWidget(RESULT_OK);
						} else {
							setResultDataToWidget(RESULT_CANCELED);
						}
					}
	
				});
	
				// Called after the views exist because it may relabel the save button.
				getIdOfCurrentWidget(savedInstanceState);
			}
		}
	}

	void getIdOfCurrentWidget(Bundle savedInstanceState) {
		// Set first so that leaving without saving tells the host to discard the new widget.
		setResult(RESULT_CANCELED);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			thisWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			// A stored SSID for this id means the widget is being reconfigured.
			if(getWidgetData("Widget" + thisWidgetId) != null)
			{
				save.setText("Update");
			}
		}
		Log.i("test", getIntent().getAction());
		// Without a valid widget id there is nothing to configure.
		if (thisWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
	}
	
	public boolean checkUpdateWifi(Bundle savedInstanceState){
	    Bundle extras = getIntent().getExtras();
	    boolean ans = false;
	    // A launch without extras always goes to configure mode, whatever its action.
	    if (extras != null && getIntent().getAction().equalsIgnoreCase(ACTION_WIDGET_WIFI_CONNECT)) {
	    	ans = true;
	    	thisWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
	    	
	    	Toast tToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	WifiManager wifi = (WifiManager) getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			wifi.getWifiState();
			boolean wifiEnabled = wifi.isWifiEnabled();
			int tries = 0;
			while (!wifiEnabled && tries++ < 50) {
				wifi.setWifiEnabled(true);
				tToast.setText("Turning on Wi-Fi.");
				tToast.show();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				wifiEnabled = wifi.isWifiEnabled();
			}
			tToast.cancel();
			List<WifiConfiguration> configuredNetworks = wifi.getConfiguredNetworks();
			// If nothing is stored, this is null, equalsIgnoreCase returns false for every entry,
			// and no connection is attempted.
			String thisWidgetSsid = getWidgetData("Widget" + thisWidgetId);
			for (int i = 0; configuredNetworks != null && i < configuredNetworks.size(); i++) {
				WifiConfiguration result = configuredNetworks.get(i);
				if(result.SSID.equalsIgnoreCase(thisWidgetSsid))
				{
					// Drops the current link, enables the matched network with disableOthers set,
					// and reconnects; each matching entry repeats this.
					wifi.disconnect();
		    		wifi.enableNetwork(result.networkId, true);
		    		wifi.reconnect();
		    		Toast.makeText(getApplicationContext(), "connecting to "+result.SSID, Toast.LENGTH_SHORT).show();
				}
			}
	    }
	    // True means tap mode, whether or not a network matched.
	    return ans;
	}

	void updateWidget() {
		AppWidgetManager appWidgetMan = AppWidgetManager.getInstance(this);
		RemoteViews views = new RemoteViews(this.getPackageName(),
				R.layout.widget_main);
		// Reuses the launching intent but changes its action, so a tap relaunches this activity
		// into checkUpdateWifi carrying the same widget id.
		Intent launchIntent = getIntent();
		launchIntent.setAction(ACTION_WIDGET_WIFI_CONNECT);
		views.setTextViewText(R.id.textView1, mSelectedNetwork);
		views.setInt(R.id.widget_root, "setBackgroundColor", widgetBgColor);
		views.setInt(R.id.textView1, "setTextColor", widgetTxtColor);

		launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, thisWidgetId);
		// Using the widget id as request code keeps the PendingIntents of different widgets
		// distinct, since intents differing only in extras would otherwise match.
		PendingIntent pIntent = PendingIntent.getActivity(this, thisWidgetId,
				launchIntent, 0);
		views.setOnClickPendingIntent(R.id.widget_root, pIntent);
		appWidgetMan.updateAppWidget(thisWidgetId, views); // update newly
															// created widget
															// with
															// getIntent().getExtras()
															// data
	}

	/**
	 * The host reads EXTRA_APPWIDGET_ID from the result; finishing ends configuration.
	 */
	void setResultDataToWidget(int result) {
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, thisWidgetId);
		setResult(result, resultValue);
		finish();
	}

	/**
	 * commit writes synchronously to the "Data" file, which holds all per-widget data, apart from
	 * the default preferences used by loadData and askRateApp.
	 */
	public void saveToPreferences(String key, String data) {
		SharedPreferences myPrefs = getSharedPreferences("Data",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putString(key, data);
		prefsEditor.commit();
	}

	public void saveToPreferences(String key, int data) {
		SharedPreferences myPrefs = getSharedPreferences("Data",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putInt(key, data);
		prefsEditor.commit();
	}

	/**
	 * Returns null for an absent key; callers treat null as "this widget has no network yet".
	 */
	public String getWidgetData(String key) {
		SharedPreferences myPrefs = getSharedPreferences("Data",
				Context.MODE_PRIVATE);
		return myPrefs.getString(key, null);
	}
	
	/**
	 * Returns the MAC address from the current Wi-Fi connection info; loadData uses it as the
	 * passphrase.
	 */
	String getUerEmail(){
	    WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	    WifiInfo wInfo = wifiManager.getConnectionInfo();
	    String mac=wInfo.getMacAddress();
	    return mac;
	}
	
	// The premium flag is stored encrypted with a key derived from the device MAC address.
	boolean loadData(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String stringArray = sp.getString("myByteArray", null);
		boolean returnvalue = false;
		if(stringArray != null){
		String cleartext="";
			// The stored value is parsed as a bracketed list of signed bytes separated by ", ",
			// e.g. "[12, -3, 7]" becomes the bytes 12, -3 and 7.
			String[] split = stringArray.substring(1, stringArray.length()-1).split(", ");
			byte[] array = new byte[split.length];
			for(int i=0;i<split.length;i++){
			    array[i] = Byte.parseByte(split[i]);
			}
			String passphrase = getUerEmail();
			try {
				// The key is the first 16 bytes of the SHA digest of the passphrase, used as an
				// AES-128 key in ECB mode with PKCS5 padding.
				MessageDigest digest = MessageDigest.getInstance("SHA");
				digest.update(passphrase.getBytes());
				SecretKeySpec key = new SecretKeySpec(digest.digest(), 0, 16, "AES");
			    Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");    
			    aes.init(Cipher.DECRYPT_MODE, key);
			    cleartext =  new String(aes.doFinal(array));

			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			}

			if(cleartext != null){
				// Premium only when the decrypted text equals the fixed string, ignoring case.
				returnvalue = cleartext.equalsIgnoreCase("my cleartext 4fhe84j");
			}
		}
	return returnvalue;
	}

	public void openStoreUrl(String openPackageName) {
        // Tries a store app's URI scheme first; if no activity handles it, the catch opens a web
        // page for the same package instead.
        Uri uri = Uri.parse("samsungapps://ProductDetail/" + openPackageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Uri appuri = Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId=" + openPackageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, appuri);
            startActivity(intent);
        }
    }
	
	public boolean askRateApp(){
		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean rated = prefs.getBoolean("userRated", false);
			SharedPreferences.Editor editor = prefs.edit();
			// Defaults to 1, so the first call stores 2; the dialog appears when the count is a
			// multiple of 30, first on the 29th tap-mode launch.
			int usedNum = prefs.getInt("usedNum", 1);
			usedNum+=1;
			editor.putInt("usedNum", usedNum);
			editor.commit();
			Log.d("bug", "usedNum:"+usedNum);
			boolean ans = false;
			// Returning true stops onCreate from finishing so the dialog stays visible; every
			// button finishes the activity itself.
			if (!rated && (usedNum%30==0)) {
				ans = true;
				AlertDialog rateDialog = new AlertDialog.Builder(this).create();
				rateDialog.setTitle("Rate this App");
				rateDialog.setMessage("If you enjoy using The App, would you mind taking a moment to rate it? It wouldn't take more than a minute. Thanks for your support!");
				rateDialog.setButton(DialogInterface.BUTTON_POSITIVE,"Rate it now",  
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Rate and No Thanks both set userRated, so the dialog never returns;
							// Remind me later leaves it false.
							editor.putBoolean("userRated", true);
							editor.commit(); 
							openStoreUrl(getPackageName());
							SettingsPage.this.finish();
							
						}
				});
				rateDialog.setButton(DialogInterface.BUTTON_NEUTRAL,"Remind me later",  
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							editor.commit(); 
							SettingsPage.this.finish();
						}
				});
				rateDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"No Thanks",  
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							editor.putBoolean("userRated", true);
							editor.commit(); 
							SettingsPage.this.finish();
						}
				});
				rateDialog.show();
			}
			return ans;
	}

	/**
	 * Sends ACTION_APPWIDGET_UPDATE with every id of MyAppWidgetProvider so that provider redraws
	 * all its widgets; on Honeycomb and later, collection views under android.R.id.list are also
	 * told their data changed.
	 */
	public static void  updateWidgets(Context context) {
		Intent intent = new Intent(context.getApplicationContext(),
				MyAppWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		int[] ids = widgetManager.getAppWidgetIds(new ComponentName(context,
				MyAppWidgetProvider.class));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			widgetManager
					.notifyAppWidgetViewDataChanged(ids, android.R.id.list);
		}
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		context.sendBroadcast(intent);
    }
	
	static WifiRecevier wifiRecevier = null;
	/**
	 * Acts only on NETWORK_STATE_CHANGED with a connected NetworkInfo; a BOOT_COMPLETED intent
	 * matches no branch here.
	 */
	public static class WifiRecevier extends BroadcastReceiver {		
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if(info!=null)
				{
					if (info.isConnected()){
						Log.i("ray", "setting_isConnected:"+action);
						updateWidgets(c.getApplicationContext());
					}
				}
			} 
		}
	}

	private BroadcastReceiver WifiStateChangedReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra is read as WIFI_STATE_UNKNOWN; the enabled and disabled cases take
			// no action.
			int extraWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
				switch(extraWifiState){
				case WifiManager.WIFI_STATE_ENABLED:
				break;
				case WifiManager.WIFI_STATE_DISABLED:
				break;
			}
		}}; 
}
