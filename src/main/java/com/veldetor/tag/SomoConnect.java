/*
 * Sends one install/launch tag and any number of event tags to a remote tracking endpoint. A
 * constructor collects app and device details through getApplicationData, builds a query string in
 * urlParams, and starts a background task. That task sends the request through SomoURLConnection
 * and passes the reply to handleConnectResponse, which parses it as XML with buildDocument and
 * getNodeTrimValue. Both kinds of tag share the SharedPreferences file named by SOMO_PREFERENCE,
 * which holds the stop flag, a generated emulator device id and a stored referral string.
 */
package com.veldetor.tag;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class SomoConnect {

	/**
	 * The tag instance is created once per process and reused, while the event instance is
	 * replaced on every event call; finalize clears both references.
	 */
	private static SomoConnect somoConnectInstance = null;
	private static SomoConnect somoConnectEventInstance = null;
	
	private static SomoURLConnection somoURLConnection = null;
	
	private ConnectTask connectTask = null;
	private ConnectEventTask connectEventTask = null;
	
	private Context context = null;
	private String deviceID = "";
	private String deviceName = "";
	private String deviceType = "";
	private String deviceOSVersion = "";
	private String deviceCountryCode = "";
	private String deviceLanguage = "";
	private String appID = "";
	private String appVersion = "";
	private String libraryVersion = "";
	private String deviceScreenDensity = "";
	private String deviceScreenLayoutSize = "";
	private String tagVersion = "1.0";
	/**
	 * Filled once by a constructor before its task starts; the background tasks only read it,
	 * taking a local copy.
	 */
	private String urlParams = "";
	private String referralURL = "";
	
	/**
	 * Keys into the shared preferences file: SendTag holds "stop" once the server asks for that,
	 * and InstallReferral holds a referral string that gets appended to the tag request.
	 */
	private String SOMO_PREFERENCE = "SomoPrefrences";
	private String SEND_TAG = "SendTag";
	private String REFERRAL_URL = "InstallReferral";

	/**
	 * Fills the device and app fields from the manifest meta-data, Build, Locale and preferences.
	 * If APP_NAME is missing, or the meta-data or package can't be read, it returns early and
	 * leaves those fields at their "" defaults, so the caller still builds a query with empty
	 * values.
	 */
	private void getApplicationData(String UID) {
		PackageManager manager = context.getPackageManager();
		try {
			ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (info != null && info.metaData != null){
				String metaDataAppID = info.metaData.getString("APP_NAME");

				// If APP_NAME is null or empty, stop here.
				if (metaDataAppID == null || metaDataAppID.equals("")) {
					Log.e("SomoAppTracker", "APP_NAME can't be empty.");
					return;
				}

				// Otherwise, proceed to get other data.
				appID = metaDataAppID.trim();
				PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
				appVersion = packageInfo.versionName;
				deviceType = "android";
				deviceName = android.os.Build.MODEL;
				deviceOSVersion = android.os.Build.VERSION.RELEASE;
				deviceCountryCode = Locale.getDefault().getCountry();
				deviceLanguage = Locale.getDefault().getLanguage();
				libraryVersion = "1.0";
				SharedPreferences settings = context.getSharedPreferences(SOMO_PREFERENCE, 0);
				
				// Read device id from AndroidManifest.xml and If it is available use that.
				String metaDataDeviceID = info.metaData.getString("DEVICE_ID");
				if (metaDataDeviceID != null && !metaDataDeviceID.equals("")) {
					deviceID = metaDataDeviceID;
					Log.i("SomoAppTracker", "Using manifest device id = " + deviceID);
				} else {
					// Otherwise, continue with the production deviceID.
					try {
						// With no manifest override, the caller's UID is used; it is lowercased if
						// valid, otherwise replaced by a generated emulator id.
						deviceID = UID;
						Log.i("SomoAppTracker", "deviceID: " + deviceID);
						boolean emulator = false;
						if (deviceID == null) {
							Log.e("SomoAppTracker", "Device id is null.");
							emulator = true;
						} else if (deviceID.length() == 0 || deviceID.equals("000000000000000") || deviceID.equals("0")) {
							Log.e("SomoAppTracker", "Device id is empty or an emulator.");
							emulator = true;
						} else {
							deviceID = deviceID.toLowerCase();
						}

						if (emulator) {
							// Check preferences for emulatorDeviceId
							StringBuffer buff = new StringBuffer();
							buff.append("EMULATOR");
							// A previously generated id is reused, so an emulator keeps the same
							// udid across launches.
							String deviceId = settings.getString("emulatorDeviceId", null);
							if (deviceId != null && !deviceId.equals("")) {
								deviceID = deviceId;
							} else {
								// Build new string here..
								String constantChars = "1234567890abcdefghijklmnopqrstuvw";
								for (int i = 0; i < 32; i++) {
									// The index always falls in 0–29, for example Math.random()
									// 0.537 gives 53 % 30 = 23. The result is "EMULATOR" followed
									// by 32 such characters, lowercased to 40 characters, and
									// committed so later runs hit the branch above.
									int index = (int) (Math.random() * 100) % 30;
									buff.append(constantChars.charAt(index));
								}
								deviceID = buff.toString().toLowerCase();
								SharedPreferences.Editor editor = settings.edit(); 
								editor.putString("emulatorDeviceId", deviceID); 
								editor.commit();
							}
						}
					} catch (Exception e) {
						Log.e("SomoAppTracker", "Error getting deviceID. e: " + e.toString());
						deviceID = null;
					}
				}

				try {
					DisplayMetrics metrics = new DisplayMetrics();
					WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					windowManager.getDefaultDisplay().getMetrics(metrics);
				} catch (Exception e) {
					Log.e("SomoAppTracker", "Error getting screen density/dimensions/layout: " + e.toString());
				}

				// Only a non-empty stored referral replaces the "" default; ConnectTask then
				// appends it verbatim.
				String tempReferralURL = settings.getString(REFERRAL_URL, null);
				if (tempReferralURL != null && !tempReferralURL.equals(""))
				{
					referralURL = tempReferralURL;
				}

				Log.i("SomoAppTracker", "Metadata successfully loaded");
				Log.i("SomoAppTracker", "APP_ID = [" + appID + "]");
				Log.i("SomoAppTracker", "deviceID: [" + deviceID + "]");
				Log.i("SomoAppTracker", "deviceName: [" + deviceName + "]");
				Log.i("SomoAppTracker", "deviceType: [" + deviceType + "]");
				Log.i("SomoAppTracker", "libraryVersion: [" + libraryVersion + "]");
				Log.i("SomoAppTracker", "deviceOSVersion: [" + deviceOSVersion + "]");
				Log.i("SomoAppTracker", "COUNTRY_CODE: [" + deviceCountryCode + "]");
				Log.i("SomoAppTracker", "LANGUAGE_CODE: [" + deviceLanguage + "]");
				Log.i("SomoAppTracker", "density: ["+deviceScreenDensity + "]");
				Log.i("SomoAppTracker", "screen_layout: [" + deviceScreenLayoutSize + "]");
				Log.i("SomoAppTracker", "referralURL: [" + referralURL + "]");
			} else {
				Log.e("SomoAppTracker", "Add APP_ID to AndroidManifest.xml file. For more detail integration document.");
			}
		} catch(PackageManager.NameNotFoundException e) {
			Log.e("SomoAppTracker", "Add APP_ID to AndroidManifest.xml file. For more detail integration document.");
		}
	}

	/**
	 * If an earlier reply set SendTag to "stop", no data is gathered and no request is sent.
	 * Otherwise the query is built in a fixed order, for example
	 * "udid=abc&device_name=Pixel&device_type=android&...&tag_version=1.0", and ConnectTask runs
	 * it in the background.
	 */
	private SomoConnect(Context ctx, String UID) {
		// Get application data
		context = ctx;
		SharedPreferences settings = context.getSharedPreferences(SOMO_PREFERENCE, 0);
		String sendTag = settings.getString(SEND_TAG, null);
		if (sendTag != null && sendTag.equals("stop")) {
			Log.i("SomoAppTracker", "SendTag is set to stop ");
		} else {
			getApplicationData(UID);

			urlParams += "udid=" + deviceID + "&";
			urlParams += "device_name=" + deviceName + "&";
			urlParams += "device_type=" + deviceType + "&";
			urlParams += "os_version=" + deviceOSVersion + "&";
			urlParams += "country_code=" + deviceCountryCode + "&";
			urlParams += "language=" + deviceLanguage + "&";
			urlParams += "app_id=" + appID + "&";
			urlParams += "app_version=" + appVersion + "&";
			urlParams += "tag_version=" + tagVersion;

			if (deviceScreenDensity.length() > 0 && deviceScreenLayoutSize.length() > 0)
			{
				urlParams += "&";
				urlParams += "screen_density=" + deviceScreenDensity + "&";
				urlParams += "screen_layout_size=" + deviceScreenLayoutSize;
			}
			Log.i("SomoAppTracker", "URL parameters: " + urlParams);
			connectTask = new ConnectTask();
			connectTask.execute();
		}
	}
	
	/**
	 * Event variant: it does not check the SendTag stop flag, and it sends only udid and app_id
	 * plus the three event values. Those three are URL-encoded, so a data value of "a b&c" goes
	 * out as "a+b%26c".
	 */
	private SomoConnect(Context ctx, String UID, String event, String data, String currency) {
		// Get application data
		context = ctx;
		Log.i("SomoAppTracker", "In Constructor ");
		getApplicationData(UID);
		Log.i("SomoAppTracker", "Got Application Data ");
		urlParams += "udid=" + deviceID + "&";
		urlParams += "app_id=" + appID + "&";
		urlParams += "event=" + encodeParam(event) + "&";
		urlParams += "data=" + encodeParam(data) + "&";
		urlParams += "currency=" + encodeParam(currency);
		Log.i("SomoAppTracker", "URL parameters: " + urlParams);
		connectEventTask = new ConnectEventTask();
		connectEventTask.execute();
	}

	/**
	 * String.valueOf turns a null value into the text "null" before encoding, and if UTF-8 were
	 * unsupported the raw text would be returned.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	/**
	 * Only the first call creates the instance and so sends the tag; later calls ignore their
	 * arguments and return the same object.
	 */
	public static SomoConnect getSomoConnectInstance(Context context, String UID) {
		if(somoURLConnection == null)
			somoURLConnection = new SomoURLConnection();
		if(somoConnectInstance == null)
			somoConnectInstance = new SomoConnect(context, UID);
		return somoConnectInstance;
	}

	/**
	 * Every call builds a new instance, and each construction immediately starts its own
	 * ConnectEventTask.
	 */
	public static SomoConnect getSomoConnectEventInstance(Context context, String UID, String event, String data, String currency) {
		if(somoURLConnection == null)
			somoURLConnection = new SomoURLConnection();
		if(somoConnectEventInstance != null)
			somoConnectEventInstance = null;  
        somoConnectEventInstance = new SomoConnect(context, UID, event, data, currency);
		return 	somoConnectEventInstance ;
	}
	
	/**
	 * Returns true when the reply's first Success element reads "true" or "stop". "stop" also
	 * commits SendTag=stop, so later tag constructors skip sending. Any other value, a missing
	 * element, or unparseable XML returns false.
	 */
	private boolean handleConnectResponse(String response) {
		boolean status = false;
		Document doc = buildDocument(response);
		if (doc != null) {
			String success = getNodeTrimValue(doc.getElementsByTagName("Success"));
			if (success != null && success.equals("true")) {
				Log.i("SomoAppTracker", "Successfully connected to somo site.");
				status = true;
			} else if (success != null && success.equals("stop")) {
				Log.i("SomoAppTracker", "Successfully connected to somo site - stopping tags from now on.");
				SharedPreferences settings = context.getSharedPreferences(SOMO_PREFERENCE, 0);
				SharedPreferences.Editor editor = settings.edit(); 
				editor.putString(SEND_TAG, "stop"); 
				editor.commit();
				status = true;
				
			} else {
				Log.e("SomoAppTracker", "somo Connect call failed.");
			}
		}
		return status;
	}
	
	/**
	 * Returns null on any parse or encoding failure, which handleConnectResponse treats as a
	 * failed call.
	 */
	private Document buildDocument(String xml) {
		InputStream is = null;
		Document doc = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Refuse DOCTYPE declarations where the parser supports it, to keep external entities out.
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(is);    
		} catch (Exception e) {
			Log.e("SomoAppTracker", "buildDocument exception: " + e.toString());
		}
		return doc;
	}

	/**
	 * Concatenates the node values of the first matching element's children and trims them, so
	 * "<Success> true </Success>" yields "true". It returns null when there is no such element or
	 * when the joined text is empty.
	 */
	private String getNodeTrimValue(NodeList nlist) {
		String value = null;
		Element element = (Element)nlist.item(0);
		String sValue = "";
		if (element != null) {
			NodeList textList = element.getChildNodes();
			int nSize = textList.getLength();
			for (int index = 0; index < nSize; index++) {
				Node children = textList.item(index);
				if (children != null) {
					sValue += children.getNodeValue();
				}
			}
			if (sValue != null && !sValue.equals("")) {
				value = sValue.trim();
			}
		}
		return value;
	}
	
	/**
	 * Clears both static instance slots, so the next getter calls construct new objects.
	 */
	@Override
	public void finalize() {
		somoConnectInstance = null;
		somoConnectEventInstance = null;
		Log.i("Somo App Tracker", "Cleaning resources.");
	}

	// Private AsyncTask to run Connect as background task.
	private class ConnectTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Runs off the main thread. A null reply from connectToURL counts as failure without
		 * parsing.
		 */
		@Override
		protected Boolean doInBackground(Void... Objects) {
			String baseURL = "https://tracker.example/atrk/android?";
			// Appending the referral to a local copy leaves the field unchanged, so the referral
			// is added once per request.
			String urlParams = SomoConnect.this.urlParams;
			if (!referralURL.equals(""))
			{
				urlParams += "&" + referralURL;
			}
			String response = SomoURLConnection.connectToURL(baseURL, urlParams);
			boolean status = false;
			if (response != null) {
				status = handleConnectResponse(response);
			}
			return status;
		}
	}
	
	/**
	 * Same flow as ConnectTask, but against the event endpoint and with no referral appended.
	 */
	private class ConnectEventTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... Objects) {
			String baseURL = "https://tracker.example/API/androidevent.php?oursecret=YOUR_SECRET&";
			String urlParams = SomoConnect.this.urlParams;
			String response = SomoURLConnection.connectToURL(baseURL, urlParams);
			boolean status = false;
			if (response != null) {
				status = handleConnectResponse(response);
			}
			return status;
		}
		
		
	}

}
