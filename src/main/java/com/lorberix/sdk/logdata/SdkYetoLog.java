/*
 * Forwards game log events to a log server as asynchronous HTTP POSTs. Log picks a handler by tag:
 * 11 parses a step JSON and 12 parses an error JSON. Each handler builds a parameter map and
 * passes it to httpPost, which adds the shared game, SDK, device and channel fields before
 * posting. The setters should run before logging, since the URL and these shared fields are read
 * only at send time. JSON parse failures are printed and the event is dropped.
 */
package com.lorberix.sdk.logdata;

import android.util.Log;

import anet.channel.util.StringUtils;

import com.lorberix.sdk.util.HttpListener;
import com.lorberix.sdk.util.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkYetoLog {
	private String logServerUrl = "";
	private String deviceId = "000";
	private String channel = "0";
	private int sdkId = 1000;
	private int gameId = 101;
	
	public void setLogServerUrl(String serverUrl) {
		logServerUrl = serverUrl;
	}

	public void setDeviceId(String id) {
		deviceId = id;
	}

	public void setSdkInfo(int gameid, int sdkid, String mychannel) {
		gameId = gameid;
		sdkId = sdkid;
		channel = mychannel;
	}

	/**
	 * Tags other than 11 and 12 are ignored silently.
	 */
	public void Log(int tag, String data) {
		switch(tag) {
			case 11:
				try {
		 			stepPoint(data);
				} catch(JSONException e) {
					e.printStackTrace();
				}
				break;
			case 12:
				try {
					error(data);
				} catch(JSONException e) { 
		  			e.printStackTrace();
		  		}
		  		break;
			default:
				break;
		}
	}

	private void stepPoint(String data) throws JSONException {
		JSONObject objData = new JSONObject(data);
		int step = objData.getInt("actId");
		// only steps up to 100 are reported
		if (step > 100) {
			return;
		}
		// A missing or null actState counts as 0, so {"actId":5} sends step 5 and state 0.
		int state = objData.isNull("actState") ? 0 : objData.getInt("actState");
		// state 2 is not reported
		if (state == 2) {
			return;
		}
		// Example: step 5, state 0 and device "000" hash the text "5,0,000", and only the last 10
		// characters of the result go out as sign.
		String sign = StringUtils.md5ToHex(step + "," + state + "," + deviceId);
		Map<String, String> params = new HashMap<String, String>();
		params.put("step", step + "");
		params.put("state", state + "");
		params.put("sign", sign.substring(sign.length() - 10));
		httpPost(logServerUrl + "?action=api.Point!stepStart", params);
	}

	private void error(String data) throws JSONException {
		JSONObject objData = new JSONObject(data);
		Map<String, String> params = new HashMap<String, String>();
		// getString throws if any of the three keys is missing, so the whole error report is
		// skipped.
		params.put("type", objData.getString("errorType"));
		params.put("error_code", objData.getString("errorCode"));
		params.put("content", objData.getString("errorContent"));
		httpPost(logServerUrl + "?action=api.Error!setError", params);
	}

	private void httpPost(String url, Map<String, String> params) {
		params.put("gid", gameId + "");
		params.put("sdkid", sdkId + "");
		params.put("deviceid", deviceId);
		params.put("channel", channel);
		HttpUtils.postAsync(url, params, logListener);
	}

	private HttpListener logListener = new HttpListener() {
		@Override
		public void onResponse(String resp) {
			Log.d("LorbeRixSdkBridge-logdata", resp);
		}

		@Override
		public void onCancelled() {
			Log.d("LorbeRixSdkBridge-logdata", "error!!!");
		}
	};
	
}
