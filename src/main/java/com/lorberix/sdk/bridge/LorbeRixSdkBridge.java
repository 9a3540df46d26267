/*
 * Holds one process-wide set of game SDK settings and passes login, logout, exit and configuration
 * messages between Android and Unity. initSdk must run first: it stores the context, builds the
 * NativeBridgeHandler that sdkSendHandleMessage needs, reads device identifiers and manifest
 * meta-data overrides, and seeds SdkYetoLog with the resulting ids and log URL. onCdn later sends
 * a parameter JSON and a launch URL to Unity. loginSccess posts the collected fields to the login
 * URL and returns the token and user id through unitySendMessage. Fields such as gameId, sdkId,
 * channel and openAccountId are shared mutable state read by each outgoing request.
 */
package com.lorberix.sdk.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.lorberix.sdk.gpush.TPushBridge;
import com.lorberix.sdk.logdata.SdkYetoLog;
import com.lorberix.sdk.upush.UPushBrdge;
import com.lorberix.sdk.util.HttpListener;
import com.lorberix.sdk.util.HttpUtils;
import com.lorberix.sdk.util.Unity3dHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LorbeRixSdkBridge {

	/**
	 * Default game id, kept when the manifest has no LORBERIX_GID entry or its meta-data cannot be
	 * read.
	 */
	private int gameId = 101;

	/**
	 * Default SDK id, kept when the manifest has no LORBERIX_SDKID entry.
	 */
	private int sdkId = 1000;

	private String	cdnUrl;
	private String	launchUrl;
	private String	serverListUrl;
	private String	loginUrl;
	private String	logDataServerUrl;

	private Context context;

	private String packetName = "";

	private String openAccountId = "";

	/**
	 * Channel id sent with the gameinfo URL and the login post; a null or empty value leaves the
	 * channel parameter out of both.
	 */
	private String			channel = "0";

	private String			appVersion = "0";

	/**
	 * Placeholders until initSdk reads the Wi-Fi MAC and the telephony device id; each stays "0"
	 * if its lookup throws.
	 */
	private String			mac = "0";
	private String			deviceId = "0";

	/**
	 * Lazily created singleton; getInstance builds it on the first call and does no locking.
	 */
	private static LorbeRixSdkBridge instance;

	private NativeBridgeHandler nativeBridgeHandler;

	private SdkYetoLog sdkYetoLog = new SdkYetoLog();

	/**
	 * Built-in endpoints, all but the CDN path set to one URL, which manifest meta-data in initSdk
	 * may replace.
	 */
	private LorbeRixSdkBridge() {
		this.cdnUrl = "cdn.game-sdk.example/Release/";
		this.launchUrl = "https://login.game-host.example/game.php";
		this.serverListUrl = "https://login.game-host.example/game.php";
		this.loginUrl = "https://login.game-host.example/game.php";
		this.logDataServerUrl = "https://login.game-host.example/game.php";
	}

	public static LorbeRixSdkBridge getInstance() {
		if (LorbeRixSdkBridge.instance == null) {
			LorbeRixSdkBridge.instance = new LorbeRixSdkBridge();
		}

		return LorbeRixSdkBridge.instance;
	}

	/**
	 * Must be called before sdkSendHandleMessage, which returns early while nativeBridgeHandler is
	 * null. The context is cast to Activity for Unity3dHelper, so passing a non-Activity context
	 * throws ClassCastException there.
	 */
	public void initSdk(SdkBridgeInterface sdkBridgeInterface, Context context) {
		this.context = context;
		this.packetName = context.getPackageName();

		this.nativeBridgeHandler = new NativeBridgeHandler();
		this.nativeBridgeHandler.setSdkBridgeInterface(sdkBridgeInterface);

		// The callback runs before device ids and manifest values are read, so getGameId called
		// from it still returns the default 101.
		if (sdkBridgeInterface != null) {
			sdkBridgeInterface.onInitSdk(context);
		}
		
		PackageManager pm = context.getPackageManager();
		
		// Each device lookup has its own try block, so a failure such as a missing permission
		// leaves only that field at "0".
		try {
			WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);  
	        WifiInfo winfo = wifi.getConnectionInfo();  
	        mac = winfo.getMacAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		    this.deviceId = telephonyManager.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Unity3dHelper.init((Activity)context);

		// If the manifest has no meta-data bundle, appInfo.metaData is null and the catch skips
		// every override below.
		try {
			ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			
			if (appInfo.metaData.containsKey("LORBERIX_GID")) {
				this.gameId = appInfo.metaData.getInt("LORBERIX_GID", this.gameId);
			} else {
				Log.w("LorbeRixSdkBridge", "can not find \"LORBERIX_GID\" in AndroidManifest.xml file!!");
			}
			
			if (appInfo.metaData.containsKey("LORBERIX_SDKID")) {
				this.sdkId = appInfo.metaData.getInt("LORBERIX_SDKID", this.sdkId);
			} else {
				Log.w("LorbeRixSdkBridge", "can not find \"LORBERIX_SDKID\" in AndroidManifest.xml file!!");
			}
			
			if (appInfo.metaData.containsKey("LORBERIX_CHANNEL_ID")) {
				this.channel = appInfo.metaData.get("LORBERIX_CHANNEL_ID").toString();
			}
						
			// LORBERIX_LOGIN_URL sets all four server URLs at once, and the three more specific
			// keys checked after it override only their own URL. For example, login URL A and
			// logdata URL B give launch, server list and login A and log data B.
			if (appInfo.metaData.containsKey("LORBERIX_LOGIN_URL")) {
				String loginUrl = appInfo.metaData.get("LORBERIX_LOGIN_URL").toString();
				this.loginUrl = loginUrl;
				this.launchUrl = loginUrl;
				this.serverListUrl = loginUrl;
				this.logDataServerUrl = loginUrl;
			}

			if (appInfo.metaData.containsKey("LORBERIX_SERVER_LIST_URL")) {
				this.serverListUrl = appInfo.metaData.get("LORBERIX_SERVER_LIST_URL").toString();
			}
			
			if (appInfo.metaData.containsKey("LORBERIX_LOGDATA_URL")) {
				this.logDataServerUrl = appInfo.metaData.get("LORBERIX_LOGDATA_URL").toString();
			}
			
			if (appInfo.metaData.containsKey("LORBERIX_LAUNCH_URL")) {
				this.launchUrl = appInfo.metaData.get("LORBERIX_LAUNCH_URL").toString();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			this.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// SdkYetoLog is set up last so it gets the device id, log URL and ids after all manifest
		// overrides.
		TPushBridge.getInstance().init(context);

		this.sdkYetoLog.setDeviceId(deviceId);
		this.sdkYetoLog.setLogServerUrl(this.logDataServerUrl);
		this.sdkYetoLog.setSdkInfo(gameId, sdkId, channel);
	}
	
	/**
	 * Only asks TPushBridge to register its local notification; no bridge state is released.
	 */
	public void onDestroy() {
		TPushBridge.getInstance().registerLocatNotification();
	}

	public int getGameId() {
		return this.gameId;
	}

	public int getSdkId() {
		return this.sdkId;
	}
	
	public String getOpenAccountId() {
		return this.openAccountId;
	}

	public void setCdn(String cdnUrl) {
		this.cdnUrl = cdnUrl;
	}

	/**
	 * Also refreshes SdkYetoLog so later log records carry the new channel.
	 */
	public void setChannel(String channel) {
		this.channel = channel;

		this.sdkYetoLog.setSdkInfo(gameId, sdkId, channel);
	}

	/**
	 * Overloads default messageId to 0 and the JSON to an empty string.
	 */
	public void sdkSendHandleMessage(int sdkBridgeId) {
		sdkSendHandleMessage(sdkBridgeId, 0, "");
	}

	public void sdkSendHandleMessage(int sdkBridgeId, String jsonStr) {
		sdkSendHandleMessage(sdkBridgeId, 0, jsonStr);
	}

	public void sdkSendHandleMessage(int sdkBridgeId, int messageId, String jsonStr) {
		if (this.nativeBridgeHandler == null) {
			Log.w("LorbeRixSdkBridge", "please init LorbeRixSdkBridge");
			return;
		}

		// LOG_DATA messages are first recorded by SdkYetoLog and then, like every other id, passed
		// on to the native handler.
		if (NativeBridgeHandler.LOG_DATA == sdkBridgeId) {
			// log statistics
			this.sdkYetoLog.Log(messageId, jsonStr);
		} 
		this.nativeBridgeHandler.sendHandleMessage(sdkBridgeId, messageId, jsonStr);

	}

	/**
	 * Sends OnOtherParams before OnCDN so Unity gets paths and ids first. With the defaults the
	 * URL reads
	 * launchUrl?mt=gameinfo&gid=101&sdkid=1000&cdn=cdn.game-sdk.example/Release/&appversion=...&channel=0&extra={device
	 * JSON}. Values are joined without URL encoding.
	 */
	public void onCdn() {
		onOtherParams();

		String url = this.launchUrl + "?mt=gameinfo&gid=" + this.gameId + "&sdkid=" + this.sdkId + "&cdn=" + this.cdnUrl + "&appversion=" + this.appVersion;
		
		if (this.channel != null && !this.channel.equals("")) {
			url = url + "&channel=" + this.channel;
		}
		
		url += "&extra=" + getDeviceInfo();
		
		unitySendMessage("OnCDN", url);
	}

	private void onOtherParams() {
		JSONObject jsonObject = new JSONObject();

		// Storage paths are added only when external storage is mounted; otherwise Unity gets the
		// JSON without persistentDataPath and sdcardPath.
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

		try {
			if (sdCardExist) {
				File sdDir = Environment.getExternalStorageDirectory();
				if (sdDir != null) {
					jsonObject.put("persistentDataPath", sdDir.toString() + "/Android/data/" + this.packetName + "/files");
					jsonObject.put("sdcardPath", sdDir.toString());
				}
			}

			jsonObject.put("packetName", this.packetName);
			jsonObject.put("gameId", this.gameId);
			jsonObject.put("sdkId", this.sdkId);
			jsonObject.put("channel", this.channel);
			jsonObject.put("appVersion", this.appVersion);
			jsonObject.put("sdkServerUrl", this.serverListUrl);
			jsonObject.put("extra", getDeviceInfo());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		unitySendMessage("OnOtherParams", jsonObject.toString());
	}

	/**
	 * Opens the downloadurl field in a viewing activity. Nothing happens before initSdk sets a
	 * context or when the key is missing, and malformed JSON is only printed.
	 */
	public void openDownloadUrl(String json) {
		if (this.context != null) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(json);
				if (jsonObject.has("downloadurl")) {
					String urlString = jsonObject.getString("downloadurl"); 
					Uri url = Uri.parse(urlString);
					Intent intent = new Intent(Intent.ACTION_VIEW, url);
					context.startActivity(intent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void logoutSuccess(String msg) {
		unitySendMessage("OnLogout", msg);
	}

	/**
	 * Wraps the token as the sdkx_token field and delegates to loginSccess.
	 */
	public void loginSuccess(String sdkxToken, String oId) {
		Map<String, String> map = new HashMap<String, String>();

		map.put("sdkx_token", sdkxToken);

		loginSccess(map, oId);
	}

	/**
	 * Fills the caller's map in place with mt, gid, sdkid, extra, push_key and, if set, channel,
	 * overwriting any keys of the same name, then posts it asynchronously to loginUrl.
	 * openAccountId is set to oId at once and replaced by the server uid on success.
	 */
	public void loginSccess(Map<String, String> map, String oId) {
		this.openAccountId = oId;
		TPushBridge.getInstance().register(this.openAccountId);
		TPushBridge.getInstance().clearLocalNotifications();

		map.put("mt", "connect");
		map.put("gid", this.gameId + "");
		map.put("sdkid", this.sdkId + "");
		
		map.put("extra", getDeviceInfo());

		String push_key = UPushBrdge.getInstance().getDeviceToken();
		map.put("push_key", push_key);
		
		if (this.channel != null && !this.channel.equals("")) {
			map.put("channel", this.channel);
		}

		HttpUtils.postAsync(this.loginUrl, map, new HttpListener() {

			@Override
			public void onResponse(String result) {
				// the response carries the access token, so it is not logged
				Log.d("LorbeRixSdkBridge", "login relust received");

				try {
					JSONObject jsonObj = new JSONObject(result);

					// Only a reply with both access_token and uid reaches Unity as OnLogin, and
					// its channel field carries sdkId, not the channel string. A reply with errMsg
					// shows that text in a toast; any other JSON is ignored.
					if (jsonObj.has("access_token") && jsonObj.has("uid")) {
						String accessToken = jsonObj.getString("access_token");
						String openAccountId = jsonObj.getString("uid");

						LorbeRixSdkBridge.this.openAccountId = openAccountId;
						JSONObject msgObj = new JSONObject();
						msgObj.put("channel", LorbeRixSdkBridge.this.sdkId);
						msgObj.put("access_token", accessToken);
						msgObj.put("userid", openAccountId);

						LorbeRixSdkBridge.this.unitySendMessage("OnLogin", msgObj.toString());
					} else if (jsonObj.has("errMsg")) {
						LorbeRixSdkBridge.this.showMakeText(jsonObj.getString("errMsg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();

					// Replies that are not JSON are shown raw in a toast.
					LorbeRixSdkBridge.this.showMakeText(result);
				}
			}

			// Cancellation is ignored, so Unity gets no login callback in that case.
			@Override
			public void onCancelled() {
			}
		});
	}

	public void exitSuccess(String msg) {
		unitySendMessage("OnExit", msg);
	}

	public void unitySendMessage(String method, String jsonStr) {
		NativeBridge.unitySendMessage(method, jsonStr);
	}

	/**
	 * Does nothing before initSdk has set a context.
	 */
	private void showMakeText(String msg) {
		if (this.context != null) {
			Toast.makeText(this.context, msg, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Gives {"deviceId":"0","mac":"0"} when both lookups failed; the result is the extra field of
	 * the CDN URL, the parameter JSON and the login post.
	 */
	private String getDeviceInfo() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("deviceId", deviceId);
			jsonObject.put("mac", mac);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}
		
}
