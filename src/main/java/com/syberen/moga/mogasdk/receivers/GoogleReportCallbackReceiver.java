/*
 * Turns the result broadcast of a Google purchase report into the next step for that purchase. It
 * reads a status and the purchase fields from the intent extras. It then does one of three things:
 * marks the report done, resends the report through MogaGoogleReportPoolService, or, when the
 * status is 1, asks MogaGateWay to consume the purchase and decides from the consume outcome. The
 * receiver keeps no state of its own, and the values read here are all it passes on.
 */
package com.syberen.moga.mogasdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syberen.moga.mogasdk.callbacks.GoogleConsumeCallback;
import com.syberen.moga.mogasdk.core.MogaGateWay;
import com.syberen.moga.mogasdk.enumerations.MogaCommonEnum;
import com.syberen.moga.mogasdk.services.MogaGoogleReportPoolService;
import com.syberen.moga.mogasdk.utils.ZaitunUtils;

/**
 * Google Report callback
 * 
 */

public final class GoogleReportCallbackReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.syberen.moga.mogasdk.intent.action.GOOGLE_REPORT_RESULT";
	public static final String PARAM_STATUS = "param_status";
	public static final String PARAM_MESSAGE = "param_message";

	public GoogleReportCallbackReceiver() {

	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		// A missing status defaults to -3, which the switch handles like -2 by marking the report
		// done.
		int status = ZaitunUtils.getIntIntent(intent, PARAM_STATUS, -3);
		ZaitunUtils.getStringIntent(intent, PARAM_MESSAGE, "");

		// Each purchase field defaults to "" when its extra is absent. They are read once up front
		// and kept final so the anonymous consume callback below can use them.
		final String apiAppId = ZaitunUtils.getStringIntent(intent, "param_api_app_id", "");
		final String apiToken = ZaitunUtils.getStringIntent(intent, "param_api_token", "");
		final String apiSKU = ZaitunUtils.getStringIntent(intent, "param_api_sku", "");
		final String apiGoogleOrderId = ZaitunUtils.getStringIntent(intent, "param_api_google_order_id", "");
		final String apiPaymentData = ZaitunUtils.getStringIntent(intent, "param_api_payment_data", "");
		final String apiPaymentSignature = ZaitunUtils.getStringIntent(intent, "param_api_payment_signature", "");
		final String apiPaymentEmail = ZaitunUtils.getStringIntent(intent, "param_api_payment_email", "");
		final String apiPaymentName = ZaitunUtils.getStringIntent(intent, "param_api_payment_name", "");
		final String apiPaymentAmount = ZaitunUtils.getStringIntent(intent, "param_api_payment_amount", "");
		final String apiPaymentOrderId = ZaitunUtils.getStringIntent(intent, "param_api_payment_orderid", "");
		final String apiPaymentDescription = ZaitunUtils.getStringIntent(intent, "param_api_payment_description", "");
		final String apiVendorData = ZaitunUtils.getStringIntent(intent, "param_api_payment_vendor_data", "");
		// Statuses -3, -2 and any unlisted value end the report, -1 and 0 resend it unchanged, and
		// 1 consumes the item first.
		switch (status) {
		case -3 :
			MogaGoogleReportPoolService.googleReportDone(context, apiSKU, apiGoogleOrderId);
			break;
		case -2 : {
			MogaGoogleReportPoolService.googleReportDone(context, apiSKU, apiGoogleOrderId);
			break;
		}
		// For -1 the full report is resent with the same fields as received, exactly as for status
		// 0.
		case -1 : {
			MogaGoogleReportPoolService.reportGooglePurchase(context, MogaGoogleReportPoolService.PARAM_API_REPORT_GOOGLE_PAYMENT, 
					apiToken, apiAppId, apiSKU, apiGoogleOrderId, apiPaymentData, apiPaymentSignature, apiPaymentEmail, apiPaymentName, 
					apiPaymentAmount, apiPaymentOrderId, apiPaymentDescription, apiVendorData);
			break;
		}
		case 0 : {
			MogaGoogleReportPoolService.reportGooglePurchase(context, MogaGoogleReportPoolService.PARAM_API_REPORT_GOOGLE_PAYMENT, 
					apiToken, apiAppId, apiSKU, apiGoogleOrderId, apiPaymentData, apiPaymentSignature, apiPaymentEmail, apiPaymentName, 
					apiPaymentAmount, apiPaymentOrderId, apiPaymentDescription, apiVendorData);
			break;
		}
		case 1 : {
			// The consume outcome comes back through this callback, so the fate of the report is
			// decided there and not at the break that follows.
			MogaGateWay.getInstance().consumePurchase(context, apiSKU, new GoogleConsumeCallback() {
				
				@Override
				public void success(String message) {
					// A successful consume ends the report for this SKU and Google order id.
					MogaGoogleReportPoolService.googleReportDone(context, apiSKU, apiGoogleOrderId);
				}
				
				@Override
				public void error(int errorCode, String message) {
					// An item-not-owned error ends the report the same way as a success. Any other
					// consume error resends the full report with the original fields.
					switch (errorCode) {
					case MogaCommonEnum.ERRORCODE_IAB_CONSUME_FAILED_ITEM_NOT_OWNED :
						MogaGoogleReportPoolService.googleReportDone(context, apiSKU, apiGoogleOrderId);
						break;
					default:
						MogaGoogleReportPoolService.reportGooglePurchase(context, MogaGoogleReportPoolService.PARAM_API_REPORT_GOOGLE_PAYMENT,
								apiToken, apiAppId, apiSKU, apiGoogleOrderId, apiPaymentData, apiPaymentSignature, apiPaymentEmail, apiPaymentName,
								apiPaymentAmount, apiPaymentOrderId, apiPaymentDescription, apiVendorData);
						break;
					}
				}
			});
			break;
		}
		default:
			MogaGoogleReportPoolService.googleReportDone(context, apiSKU, apiGoogleOrderId);
			break;
		}
	}
}
