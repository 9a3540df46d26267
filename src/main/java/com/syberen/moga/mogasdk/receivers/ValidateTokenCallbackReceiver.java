/*
 * Passes the token validation result broadcast to the MogaValidateTokenCallback stored in
 * MogaGateWay. Status 0 asks for a new login, 1 reports success with the user id, and the
 * remaining statuses raise an error or exception. The stored callback and
 * MogaConnectionPoolService.isMogaValidateTokenRunning are cleared afterwards.
 */
package com.syberen.moga.mogasdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syberen.moga.mogasdk.R;
import com.syberen.moga.mogasdk.callbacks.MogaValidateTokenCallback;
import com.syberen.moga.mogasdk.core.MogaGateWay;
import com.syberen.moga.mogasdk.enumerations.MogaCommonEnum;
import com.syberen.moga.mogasdk.services.MogaConnectionPoolService;
import com.syberen.moga.mogasdk.utils.ZaitunUtils;

/**
 * Validate Token callback
 * 
 */

public final class ValidateTokenCallbackReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.syberen.moga.mogasdk.intent.action.VALIDATE_TOKEN_RESULT";
	
	public static final String PARAM_STATUS = "param_status";
	public static final String PARAM_MESSAGE = "param_message";
	public static final String PARAM_TOKEN = "param_token";
	public static final String PARAM_TOKEN_EXPIRED = "param_token_expired";
	public static final String PARAM_USER_ID = "param_user_id";

	public ValidateTokenCallbackReceiver() {
		// Required empty public constructor
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing status defaults to -3 and falls into the generic exception branch.
		int status = ZaitunUtils.getIntIntent(intent, PARAM_STATUS, -3);
		String msg = ZaitunUtils.getStringIntent(intent, PARAM_MESSAGE, "");
		
		MogaValidateTokenCallback validateTokenCallback = MogaGateWay.getInstance().getMogaValidateTokenCallback();
		
		if (validateTokenCallback != null) {
			switch (status) {
			case 0:
				// Status 0 is not an error: the callback hears through needlogin that the user
				// must log in again.
				validateTokenCallback.needlogin(msg);
				break;
			case 1: 
			{
				// The user id extra is read only on success. If it is absent, success receives "".
				String userId = ZaitunUtils.getStringIntent(intent, PARAM_USER_ID, "");
				validateTokenCallback.success(userId);
				break;
			}
			// Two calls follow: error with the localized connection-error text, then exception
			// with the raw message.
			case -1:
				validateTokenCallback.error(MogaCommonEnum.ERRORCODE_COMMUNICATION_FAILED, context.getString(R.string.mogasdk_connection_error));
				validateTokenCallback.exception(msg);
				break;
			case -2: {
				validateTokenCallback.exception(msg);
				break;
			}
			case -3: 
			default:
				validateTokenCallback.exception(context.getString(R.string.mogasdk_something_wrong_for_general));
				break;
			}
			
		}

		// Runs for every broadcast, even when no callback was set, so a late result never reaches
		// a stale callback.
		MogaGateWay.getInstance().setMogaValidateTokenCallback(null);
		MogaConnectionPoolService.isMogaValidateTokenRunning = false;
	}
}
