/*
 * Runs account calls to the server in the background: start packs an API type, token and app code
 * into an intent, and this IntentService's worker posts the matching request and answers with a
 * local broadcast. Intents are handled one after another on the service's worker thread. For both
 * calls the request body carries the app code, and the token goes in a "token" header. The
 * broadcast's "param_status" holds the server's status_code when a reply arrives, -1 when the
 * request itself does not succeed and -2 when anything throws, with "param_message" describing it.
 * A logout, or a token check that finds no token, removes the stored account.
 */
package com.syberen.moga.mogasdk.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.syberen.moga.mogasdk.configs.MogaConstant;
import com.syberen.moga.mogasdk.utils.AccountUtils;
import com.syberen.moga.mogasdk.utils.ConnectionUtils;
import com.syberen.moga.mogasdk.utils.ZaitunUtils;

import java.util.HashMap;

import org.json.JSONObject;

public final class MogaConnectionPoolService extends IntentService {

    /**
     * Public flags set to true when a logout or token check starts being handled, readable
     * directly or through the two accessors below.
     */
    public static boolean isMogaLogoutRunning = false;
    public static boolean isMogaValidateTokenRunning = false;

    public static final String PARAM_API_TYPE = "param_api_type";
    public static final String PARAM_API_APP_ID = "param_api_app_id";
    public static final String PARAM_API_TOKEN = "param_api_token";

    /**
     * API type values read from PARAM_API_TYPE; 0 is the default when the extra is absent, and it
     * matches no case in onHandleIntent, so such an intent sends no request and no broadcast.
     */
    public static final int PARAM_API_NO_HIT = 0;
    public static final int PARAM_API_LOGOUT = 1;
    public static final int PARAM_API_VALIDATE_TOKEN = 2;


    /**
     * Only queues the work: the request runs later on the service's worker thread, and its result
     * arrives as a local broadcast, not a return value. api_type should be PARAM_API_LOGOUT or
     * PARAM_API_VALIDATE_TOKEN for anything to happen.
     */
    public static void start(Context _context, int api_type, String token, String app_id) {
        Intent intent = new Intent(_context, MogaConnectionPoolService.class);
        intent.putExtra(PARAM_API_TYPE, api_type);
        intent.putExtra(PARAM_API_TOKEN, token);
        intent.putExtra(PARAM_API_APP_ID, app_id);
        _context.startService(intent);
    }

    public MogaConnectionPoolService() {
        super("MogaConnectionPoolService");
    }

    public static boolean isMogaLogoutRunning() {
        return isMogaLogoutRunning;
    }

    public static boolean isMogaValidateRunning() {
        return isMogaValidateTokenRunning;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Missing extras fall back to PARAM_API_NO_HIT and empty strings, so for a valid type the
        // request still goes out with an empty app code or token.
        int api_type = ZaitunUtils.getIntIntent(intent, PARAM_API_TYPE, PARAM_API_NO_HIT);
        String gameCode = ZaitunUtils.getStringIntent(intent, PARAM_API_APP_ID, "");
        String url;
        Intent callbackIntent;

        HashMap<String, String> postParam = new HashMap<>();
        postParam.put("app_code", gameCode);

        String token = ZaitunUtils.getStringIntent(intent, PARAM_API_TOKEN, "");
        HashMap<String, String> header = new HashMap<>();
        header.put("token", token);

        switch (api_type) {
            case PARAM_API_LOGOUT:
                // The flag is raised before the request, so it already reads true while the logout
                // is in progress.
                isMogaLogoutRunning = true;
                url = MogaConstant.getLogoutUrl();
                callbackIntent = new Intent("com.syberen.moga.mogasdk.intent.action.LOGOUT_RESULT");
                try {
                    String result;
                    JSONObject jObject;
                    int status;
                    String message;

                    // A reply that is not valid JSON, or that lacks status_code or status_message,
                    // throws into the catch below and yields status -2.
                    ConnectionUtils.HitResult hitResult = ConnectionUtils.sendPost(getBaseContext(), url, postParam, header);
                    if (hitResult.isSuccess()) {
                        result = hitResult.getResult();
                        jObject = new JSONObject(result);
                        status = jObject.getInt("status_code");
                        message = jObject.getString("status_message");

                        callbackIntent.putExtra("param_status", status);
                        callbackIntent.putExtra("param_message", message);

                        // Only status 1 clears the stored account; any other server status is just
                        // passed on in the broadcast.
                        switch (status) {
                            case 1:
                                // Logout ok
                                AccountUtils.removeExistingAccount(getBaseContext());
                                break;
                        }
                    } else {
                        // For example, an error text "timeout" with response code 500 gives the
                        // message "timeout[500]".
                        message = hitResult.getError() + "[" + hitResult.getResponseCode() + "]";
                        callbackIntent.putExtra("param_status", -1);
                        callbackIntent.putExtra("param_message", message);
                    }

                } catch (Exception e) {
                    // Catching here means the broadcast below is still sent, so listeners get an
                    // answer even on failure; -2 replaces any status already put.
                    callbackIntent.putExtra("param_status", -2);
                    callbackIntent.putExtra("param_message", e.getMessage());
                }

                // Send the broadcast request result
                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(callbackIntent);


                break;
            case PARAM_API_VALIDATE_TOKEN:
                isMogaValidateTokenRunning = true;
                url = MogaConstant.getValidateTokenUrl();
                callbackIntent = new Intent("com.syberen.moga.mogasdk.intent.action.VALIDATE_TOKEN_RESULT");

                try {
                    String result;
                    JSONObject jObject;
                    int status;
                    String message;

                    ConnectionUtils.HitResult hitResult = ConnectionUtils.sendPost(this, url, postParam, header);
                    if (hitResult.isSuccess()) {
                        result = hitResult.getResult();
                        jObject = new JSONObject(result);
                        status = jObject.getInt("status_code");
                        message = jObject.getString("status_message");

                        callbackIntent.putExtra("param_status", status);
                        callbackIntent.putExtra("param_message", message);

                        // On status 1 the reply must also carry user_id, token and token_expired;
                        // if one is missing, getString throws and the status already put becomes
                        // -2.
                        switch (status) {
                            case 1:
                                // Token found
                                String moga_id = jObject.getString("user_id");
                                String token_id = jObject.getString("token");
                                String expired_at = jObject.getString("token_expired");

                                callbackIntent.putExtra("param_user_id", moga_id);
                                callbackIntent.putExtra("param_token", token_id);
                                callbackIntent.putExtra("param_token_expired", expired_at);

                                // Store the returned token
                                AccountUtils.updateToken(getBaseContext(), moga_id, token_id, expired_at);
                            break;
                            // Status 0 clears the stored account; other statuses leave it as it
                            // is.
                            case 0:
                                // Token not found
                                AccountUtils.removeExistingAccount(getBaseContext());
                        }
                    } else {
                        message = hitResult.getError() + "[" + hitResult.getResponseCode() + "]";
                        callbackIntent.putExtra("param_status", -1);
                        callbackIntent.putExtra("param_message", message);
                    }

                } catch (Exception e) {
                    callbackIntent.putExtra("param_status", -2);
                    callbackIntent.putExtra("param_message", e.getMessage());
                }

                // Send the broadcast request result
                LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);


                break;
        }
    }
}
